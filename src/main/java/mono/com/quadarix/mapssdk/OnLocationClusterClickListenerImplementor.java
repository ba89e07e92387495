/*
 * Turns cluster clicks on a map into calls on a managed handler. The class registers its native
 * method when loaded, and each instance activates its managed peer in the constructor.
 * onLocationClusterClick passes the clicked Google Maps Marker and the List of locations across
 * and returns the managed handler's boolean unchanged.
 */
package mono.com.quadarix.mapssdk;

public class OnLocationClusterClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnLocationClusterClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature takes a Marker and a List and returns Z, a boolean; the List is raw, so
		// element types are not checked on this side.
		__md_methods = 
			"n_onLocationClusterClick:(Lcom/google/android/gms/maps/model/Marker;Ljava/util/List;)Z:GetOnLocationClusterClick_Lcom_google_android_gms_maps_model_Marker_Ljava_util_List_Handler:QuadaRixAndroid.IOnLocationClusterClickListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnLocationClusterClickListenerImplementor, QuadaRixAndroid", OnLocationClusterClickListenerImplementor.class, __md_methods);
	}


	public OnLocationClusterClickListenerImplementor ()
	{
		super ();
		if (getClass () == OnLocationClusterClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnLocationClusterClickListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public boolean onLocationClusterClick (com.google.android.gms.maps.model.Marker marker, java.util.List locations)
	{
		return n_onLocationClusterClick (marker, locations);
	}

	private native boolean n_onLocationClusterClick (com.google.android.gms.maps.model.Marker marker, java.util.List locations);


	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}


	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}


	private java.util.ArrayList refList;
}
