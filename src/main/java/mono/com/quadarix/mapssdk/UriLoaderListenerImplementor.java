/*
 * Hands a loader's response text and integer status code to managed code through one native method
 * that the static block registers at class load. The constructor activates a managed peer only for
 * direct instances. The lazily created reference list keeps added objects reachable with the peer.
 */
package mono.com.quadarix.mapssdk;

/**
 * {@link android.net.Uri} loading listener
 */


public class UriLoaderListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.UriLoaderListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// "(Ljava/lang/String;I)V" means a String followed by an int, in the same order as
		// onResult's response and statusCode.
		__md_methods = 
			"n_onResult:(Ljava/lang/String;I)V:GetOnResult_Ljava_lang_String_IHandler:QuadaRixAndroid.IUriLoaderListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IUriLoaderListenerImplementor, QuadaRixAndroid", UriLoaderListenerImplementor.class, __md_methods);
	}


	public UriLoaderListenerImplementor ()
	{
		if (getClass () == UriLoaderListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IUriLoaderListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onResult (java.lang.String response, int statusCode)
	{
		n_onResult (response, statusCode);
	}

	private native void n_onResult (java.lang.String response, int statusCode);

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
