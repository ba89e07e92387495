/*
 * Forwards the running flag of each state change to managed code through a native method that the
 * static block binds on class load. Direct instances activate their managed peer in the
 * constructor, and the reference list keeps added objects alive with this peer.
 */
package mono.com.quadarix.mapssdk;

/**
 * State change listener for QuadaRix SDK.
 */


public class OnStateChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnStateChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// "(Z)V" marks a single boolean argument with a void result, which matches
		// n_onStateChanged(boolean).
		__md_methods = 
			"n_onStateChanged:(Z)V:GetOnStateChanged_ZHandler:QuadaRixAndroid.IOnStateChangedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnStateChangedListenerImplementor, QuadaRixAndroid", OnStateChangedListenerImplementor.class, __md_methods);
	}


	public OnStateChangedListenerImplementor ()
	{
		if (getClass () == OnStateChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnStateChangedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onStateChanged (boolean running)
	{
		n_onStateChanged (running);
	}

	private native void n_onStateChanged (boolean running);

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
