/*
 * Hands the list of building and venue locations, once the SDK reports it ready, to managed code.
 * The static block binds one native method, and the listener method forwards to it. The
 * constructor activates the managed peer, and refList holds Java objects kept alive for that peer.
 */
package mono.com.quadarix.mapssdk;

public class OnBuildingAndVenueLocationsReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnBuildingAndVenueLocationsReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Name, signature (List in, void out), handler getter and invoker type, joined by colons
		// and ended by a newline.
		__md_methods = 
			"n_onBuildingAndVenueLocationsReady:(Ljava/util/List;)V:GetOnBuildingAndVenueLocationsReady_Ljava_util_List_Handler:QuadaRixAndroid.IOnBuildingAndVenueLocationsReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnBuildingAndVenueLocationsReadyListenerImplementor, QuadaRixAndroid", OnBuildingAndVenueLocationsReadyListenerImplementor.class, __md_methods);
	}


	public OnBuildingAndVenueLocationsReadyListenerImplementor ()
	{
		super ();
		// Activation uses an empty signature and no arguments, and happens only when the runtime
		// class is exactly this one.
		if (getClass () == OnBuildingAndVenueLocationsReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnBuildingAndVenueLocationsReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onBuildingAndVenueLocationsReady (java.util.List locations)
	{
		// The list is handed over unchanged, whether it is empty or null.
		n_onBuildingAndVenueLocationsReady (locations);
	}

	private native void n_onBuildingAndVenueLocationsReady (java.util.List locations);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first need; duplicates are kept, one entry per call.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Empties all held references in one call and does nothing if none were ever added.
		if (refList != null)
			refList.clear ();
	}
}
