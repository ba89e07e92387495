/*
 * Delivers the locations-ready callback to managed code. onLocationsReady passes both the raw List
 * of locations and the MIError to the registered native method, unchanged and unchecked, so a null
 * in either is passed along as is.
 */
package mono.com.quadarix.mapssdk;

public class OnLocationsReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnLocationsReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLocationsReady:(Ljava/util/List;Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnLocationsReady_Ljava_util_List_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnLocationsReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnLocationsReadyListenerImplementor, QuadaRixAndroid", OnLocationsReadyListenerImplementor.class, __md_methods);
	}


	public OnLocationsReadyListenerImplementor ()
	{
		super ();
		if (getClass () == OnLocationsReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnLocationsReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onLocationsReady (java.util.List locations, com.quadarix.mapssdk.errors.MIError error)
	{
		n_onLocationsReady (locations, error);
	}

	private native void n_onLocationsReady (java.util.List locations, com.quadarix.mapssdk.errors.MIError error);


	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}


	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object allocated but empty; calling this before any reference
		// was added does nothing, since refList is still null.
		if (refList != null)
			refList.clear ();
	}


	private java.util.ArrayList refList;
}
