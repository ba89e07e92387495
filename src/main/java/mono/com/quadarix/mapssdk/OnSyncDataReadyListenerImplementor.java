/*
 * Relays the sync-ready callback and its MIError to managed code through one native method that
 * the static block registers when the class loads. The constructor activates a managed peer for
 * direct instances only. The reference list is created on the first add and holds objects
 * reachable alongside this peer until it is cleared.
 */
package mono.com.quadarix.mapssdk;

public class OnSyncDataReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnSyncDataReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSyncReady:(Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnSyncReady_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnSyncDataReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnSyncDataReadyListenerImplementor, QuadaRixAndroid", OnSyncDataReadyListenerImplementor.class, __md_methods);
	}


	public OnSyncDataReadyListenerImplementor ()
	{
		// A Java subclass fails this exact-class test and does not activate this managed type.
		if (getClass () == OnSyncDataReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnSyncDataReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onSyncReady (com.quadarix.mapssdk.errors.MIError error)
	{
		n_onSyncReady (error);
	}

	private native void n_onSyncReady (com.quadarix.mapssdk.errors.MIError error);

	private java.util.ArrayList refList;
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
}
