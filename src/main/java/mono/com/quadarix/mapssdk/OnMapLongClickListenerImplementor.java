/*
 * Passes map long-clicks to managed code through a single native method; unlike the plain map
 * click listener, onMapLongClick sends only the LatLng, with no location list.
 */
package mono.com.quadarix.mapssdk;

public class OnMapLongClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnMapLongClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature (LatLng)Z must keep matching n_onMapLongClick; changing a parameter type
		// here without changing the native declaration breaks the binding.
		__md_methods = 
			"n_onMapLongClick:(Lcom/google/android/gms/maps/model/LatLng;)Z:GetOnMapLongClick_Lcom_google_android_gms_maps_model_LatLng_Handler:QuadaRixAndroid.IOnMapLongClickListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnMapLongClickListenerImplementor, QuadaRixAndroid", OnMapLongClickListenerImplementor.class, __md_methods);
	}


	public OnMapLongClickListenerImplementor ()
	{
		super ();
		if (getClass () == OnMapLongClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnMapLongClickListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public boolean onMapLongClick (com.google.android.gms.maps.model.LatLng latLng)
	{
		// Whatever boolean the managed handler returns is the listener's result; the Java side
		// supplies no default.
		return n_onMapLongClick (latLng);
	}

	private native boolean n_onMapLongClick (com.google.android.gms.maps.model.LatLng latLng);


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
