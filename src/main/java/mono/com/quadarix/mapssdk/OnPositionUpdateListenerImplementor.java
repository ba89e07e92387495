/*
 * Bridges the SDK's position callbacks from Java into managed code. Each of the three public
 * callbacks hands its argument unchanged to a native method, and the static block binds those
 * native methods when the class loads. The constructor attaches a managed peer only for direct
 * instances. The reference list keeps Java objects reachable on the peer's behalf.
 */
package mono.com.quadarix.mapssdk;

public class OnPositionUpdateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnPositionUpdateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives a native method name, its JNI signature, a handler
		// getter, and then the managed invoker type and assembly. For example,
		// "(Lcom/quadarix/mapssdk/PositionProvider;)V" means one PositionProvider argument and a
		// void result.
		__md_methods = 
			"n_onPositionFailed:(Lcom/quadarix/mapssdk/PositionProvider;)V:GetOnPositionFailed_Lcom_quadarix_mapssdk_PositionProvider_Handler:QuadaRixAndroid.IOnPositionUpdateListenerInvoker, QuadaRixAndroid\n" +
			"n_onPositionUpdate:(Lcom/quadarix/mapssdk/PositionResult;)V:GetOnPositionUpdate_Lcom_quadarix_mapssdk_PositionResult_Handler:QuadaRixAndroid.IOnPositionUpdateListenerInvoker, QuadaRixAndroid\n" +
			"n_onPositioningStarted:(Lcom/quadarix/mapssdk/PositionProvider;)V:GetOnPositioningStarted_Lcom_quadarix_mapssdk_PositionProvider_Handler:QuadaRixAndroid.IOnPositionUpdateListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnPositionUpdateListenerImplementor, QuadaRixAndroid", OnPositionUpdateListenerImplementor.class, __md_methods);
	}


	public OnPositionUpdateListenerImplementor ()
	{
		// A Java subclass fails this test and skips activation, so the managed type named here is
		// created only for exact instances.
		if (getClass () == OnPositionUpdateListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnPositionUpdateListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onPositionFailed (com.quadarix.mapssdk.PositionProvider provider)
	{
		n_onPositionFailed (provider);
	}

	private native void n_onPositionFailed (com.quadarix.mapssdk.PositionProvider provider);


	public void onPositionUpdate (com.quadarix.mapssdk.PositionResult position)
	{
		n_onPositionUpdate (position);
	}

	private native void n_onPositionUpdate (com.quadarix.mapssdk.PositionResult position);


	public void onPositioningStarted (com.quadarix.mapssdk.PositionProvider provider)
	{
		n_onPositioningStarted (provider);
	}

	private native void n_onPositioningStarted (com.quadarix.mapssdk.PositionProvider provider);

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
