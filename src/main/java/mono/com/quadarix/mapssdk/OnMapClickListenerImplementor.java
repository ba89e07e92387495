/*
 * Carries map clicks to a managed handler. onMapClick sends the clicked Google Maps LatLng and a
 * raw List of locations to the native method bound at class load, and returns that method's
 * boolean.
 */
package mono.com.quadarix.mapssdk;

public class OnMapClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnMapClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMapClick:(Lcom/google/android/gms/maps/model/LatLng;Ljava/util/List;)Z:GetOnMapClick_Lcom_google_android_gms_maps_model_LatLng_Ljava_util_List_Handler:QuadaRixAndroid.IOnMapClickListenerInvoker, QuadaRixAndroid\n" +
			"";
		// Binds the one-entry method table to the managed implementor type named first; the
		// trailing empty string only ends the concatenation, and the table must list each native
		// method the class declares.
		mono.android.Runtime.register ("QuadaRixAndroid.IOnMapClickListenerImplementor, QuadaRixAndroid", OnMapClickListenerImplementor.class, __md_methods);
	}


	public OnMapClickListenerImplementor ()
	{
		super ();
		if (getClass () == OnMapClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnMapClickListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public boolean onMapClick (com.google.android.gms.maps.model.LatLng latLng, java.util.List locations)
	{
		return n_onMapClick (latLng, locations);
	}

	private native boolean n_onMapClick (com.google.android.gms.maps.model.LatLng latLng, java.util.List locations);


	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Objects added here stay reachable from this Java object until the list is cleared.
		refList.add (obj);
	}


	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}


	private java.util.ArrayList refList;
}
