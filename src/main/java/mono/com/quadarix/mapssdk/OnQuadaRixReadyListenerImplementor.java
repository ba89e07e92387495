/*
 * Passes a callback with no arguments and no result to managed code. Class loading registers the
 * native method, the constructor creates the managed peer, and onQuadaRixReady only invokes
 * n_onQuadaRixReady.
 */
package mono.com.quadarix.mapssdk;

public class OnQuadaRixReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnQuadaRixReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// "()V" takes no arguments and returns void, and it must match n_onQuadaRixReady.
		__md_methods = 
			"n_onQuadaRixReady:()V:GetOnQuadaRixReadyHandler:QuadaRixAndroid.IOnQuadaRixReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnQuadaRixReadyListenerImplementor, QuadaRixAndroid", OnQuadaRixReadyListenerImplementor.class, __md_methods);
	}


	public OnQuadaRixReadyListenerImplementor ()
	{
		super ();
		if (getClass () == OnQuadaRixReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnQuadaRixReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onQuadaRixReady ()
	{
		n_onQuadaRixReady ();
	}

	private native void n_onQuadaRixReady ();


	public void monodroidAddReference (java.lang.Object obj)
	{
		// Because the list is created lazily, an instance that never receives a reference never
		// allocates it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}


	public void monodroidClearReferences ()
	{
		// The null check covers instances that never had a reference added.
		if (refList != null)
			refList.clear ();
	}


	private java.util.ArrayList refList;
}
