/*
 * Relays the result-ready callback, which carries only an MIError, to managed code. The argument,
 * null included, passes straight through to the native method that the static block binds. The
 * constructor activates a managed peer for direct instances only, and the reference list keeps
 * added objects reachable until it is cleared.
 */
package mono.com.quadarix.mapssdk;

public class OnResultReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnResultReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The (Lcom/quadarix/mapssdk/errors/MIError;)V signature must match n_onResultReady
		// exactly, or registration cannot bind it.
		__md_methods = 
			"n_onResultReady:(Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnResultReady_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnResultReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnResultReadyListenerImplementor, QuadaRixAndroid", OnResultReadyListenerImplementor.class, __md_methods);
	}


	public OnResultReadyListenerImplementor ()
	{
		if (getClass () == OnResultReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnResultReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onResultReady (com.quadarix.mapssdk.errors.MIError error)
	{
		n_onResultReady (error);
	}

	private native void n_onResultReady (com.quadarix.mapssdk.errors.MIError error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, and with no earlier add it does nothing.
		if (refList != null)
			refList.clear ();
	}
}
