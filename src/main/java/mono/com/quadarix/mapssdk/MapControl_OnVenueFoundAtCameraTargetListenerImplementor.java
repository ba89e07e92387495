/*
 * Passes the Venue reported by the MapControl camera-target callback into managed code.
 * Registration in the static block binds the one native method, and the listener forwards its
 * argument to it. Construction activates the managed peer, and refList keeps Java objects
 * reachable for that peer.
 */
package mono.com.quadarix.mapssdk;

public class MapControl_OnVenueFoundAtCameraTargetListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.MapControl.OnVenueFoundAtCameraTargetListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry: name, signature (Venue in, void out), handler getter and nested invoker type,
		// separated by colons.
		__md_methods = 
			"n_onVenueFoundAtCameraTargetListener:(Lcom/quadarix/mapssdk/Venue;)V:GetOnVenueFoundAtCameraTargetListener_Lcom_quadarix_mapssdk_Venue_Handler:QuadaRixAndroid.MapControl/IOnVenueFoundAtCameraTargetListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.MapControl+IOnVenueFoundAtCameraTargetListenerImplementor, QuadaRixAndroid", MapControl_OnVenueFoundAtCameraTargetListenerImplementor.class, __md_methods);
	}


	public MapControl_OnVenueFoundAtCameraTargetListenerImplementor ()
	{
		super ();
		// A subclass instance fails this class check and does not activate this managed type here.
		if (getClass () == MapControl_OnVenueFoundAtCameraTargetListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.MapControl+IOnVenueFoundAtCameraTargetListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onVenueFoundAtCameraTargetListener (com.quadarix.mapssdk.Venue venue)
	{
		// venue reaches managed code as received, null included.
		n_onVenueFoundAtCameraTargetListener (venue);
	}

	private native void n_onVenueFoundAtCameraTargetListener (com.quadarix.mapssdk.Venue venue);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the ArrayList itself, so the next add needs no new allocation.
		if (refList != null)
			refList.clear ();
	}
}
