/*
 * Lets managed code receive the loading-data-ready callback. Registering the class at load time
 * binds n_onLoadingDataReady, and onLoadingDataReady hands the MIError argument to it without
 * inspecting it, so a null is passed along as null.
 */
package mono.com.quadarix.mapssdk;

public class OnLoadingDataReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnLoadingDataReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLoadingDataReady:(Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnLoadingDataReady_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnLoadingDataReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		// Runs once per class load and must finish before any native call, since
		// n_onLoadingDataReady has no Java body and is bound only by this registration.
		mono.android.Runtime.register ("QuadaRixAndroid.IOnLoadingDataReadyListenerImplementor, QuadaRixAndroid", OnLoadingDataReadyListenerImplementor.class, __md_methods);
	}


	public OnLoadingDataReadyListenerImplementor ()
	{
		super ();
		if (getClass () == OnLoadingDataReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnLoadingDataReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onLoadingDataReady (com.quadarix.mapssdk.errors.MIError error)
	{
		n_onLoadingDataReady (error);
	}

	private native void n_onLoadingDataReady (com.quadarix.mapssdk.errors.MIError error);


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
