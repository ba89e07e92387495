/*
 * Connects a Java last-modified listener to a managed .NET implementation through the Mono
 * runtime. The static block registers the native method table, the constructor activates the
 * paired managed object, and each callback is forwarded to a native method.
 */
package mono.com.quadarix.mapssdk;

public class UrlLoader_LastModifiedListenerImplementor
	extends Object
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.UrlLoader.LastModifiedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLastModifiedReady:(Ljava/lang/String;)V:GetOnLastModifiedReady_Ljava_lang_String_Handler:QuadaRixAndroid.UrlLoader/ILastModifiedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.UrlLoader+ILastModifiedListenerImplementor, QuadaRixAndroid", UrlLoader_LastModifiedListenerImplementor.class, __md_methods);
	}


	public UrlLoader_LastModifiedListenerImplementor ()
	{
		super ();
		// Activation runs only for an exact instance of this class, not for subclasses.
		if (getClass () == UrlLoader_LastModifiedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.UrlLoader+ILastModifiedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onLastModifiedReady (java.lang.String lastModified)
	{
		// Passes the string unchanged to the managed handler named in the registered method table.
		n_onLastModifiedReady (lastModified);
	}

	private native void n_onLastModifiedReady (java.lang.String lastModified);

	/**
	 * Created lazily on first add and only emptied, never released, by clear, so listed objects
	 * stay reachable from Java.
	 */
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
