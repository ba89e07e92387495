/*
 * Forwards the argument-free onResult callback to managed code through a native method that the
 * static block binds when the class loads. Direct instances activate a managed peer in the
 * constructor. The reference list keeps objects reachable with that peer until it is cleared.
 */
package mono.com.quadarix.mapssdk;

/**
 * Blank ready listener.
 */


public class ReadyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.ReadyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// "()V" describes a call with no arguments and no return value.
		__md_methods = 
			"n_onResult:()V:GetOnResultHandler:QuadaRixAndroid.IReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IReadyListenerImplementor, QuadaRixAndroid", ReadyListenerImplementor.class, __md_methods);
	}


	public ReadyListenerImplementor ()
	{
		if (getClass () == ReadyListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IReadyListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onResult ()
	{
		n_onResult ();
	}

	private native void n_onResult ();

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
