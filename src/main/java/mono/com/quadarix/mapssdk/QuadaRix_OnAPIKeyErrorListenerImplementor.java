/*
 * Signals an API key error from the SDK to managed code. The single callback carries no data. The
 * static block registers it, and onAPIKeyError forwards each call to the native method. The
 * constructor activates the managed peer, and refList holds Java objects for it.
 */
package mono.com.quadarix.mapssdk;

public class QuadaRix_OnAPIKeyErrorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.QuadaRix.OnAPIKeyErrorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature ()V means no arguments and no result; the other fields are the handler
		// getter and invoker type.
		__md_methods = 
			"n_onAPIKeyError:()V:GetOnAPIKeyErrorHandler:QuadaRixAndroid.QuadaRix/IOnAPIKeyErrorListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.QuadaRix+IOnAPIKeyErrorListenerImplementor, QuadaRixAndroid", QuadaRix_OnAPIKeyErrorListenerImplementor.class, __md_methods);
	}


	public QuadaRix_OnAPIKeyErrorListenerImplementor ()
	{
		super ();
		// Activation occurs only for an exact instance, with no arguments.
		if (getClass () == QuadaRix_OnAPIKeyErrorListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.QuadaRix+IOnAPIKeyErrorListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onAPIKeyError ()
	{
		// Every call is forwarded, with no deduplication of repeated errors.
		n_onAPIKeyError ();
	}

	private native void n_onAPIKeyError ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Allocated when the first reference arrives.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
