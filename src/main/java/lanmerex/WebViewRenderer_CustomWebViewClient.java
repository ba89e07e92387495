/*
 * Lets managed .NET code running under Mono decide WebView URL loading. The static block registers
 * the one native callback with the runtime, and the constructor creates the paired managed object.
 * shouldOverrideUrlLoading then forwards every call to that object, and refList keeps Java objects
 * reachable on its behalf.
 */
package lanmerex;

public class WebViewRenderer_CustomWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry, with colon-separated fields: the method name, its JNI signature (WebView and
		// String in, boolean out) and the handler getter; a newline ends the entry.
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"";
		mono.android.Runtime.register ("Wayfinder.Droid.WebViewRenderer+CustomWebViewClient, com.wvumedicine.wvumedicine", WebViewRenderer_CustomWebViewClient.class, __md_methods);
	}


	public WebViewRenderer_CustomWebViewClient ()
	{
		super ();
		// Only an object of exactly this class activates its managed peer here, with an empty
		// signature and no arguments; a subclass instance skips this call.
		if (getClass () == WebViewRenderer_CustomWebViewClient.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.WebViewRenderer+CustomWebViewClient, com.wvumedicine.wvumedicine", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Returning true keeps the WebView from loading url itself, and false lets it load; the
	 * managed handler alone makes the choice.
	 */
	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url)
	{
		return n_shouldOverrideUrlLoading (view, url);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so an object that never receives a reference allocates
		// nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Before any add this does nothing; otherwise it empties the list and keeps it for reuse.
		if (refList != null)
			refList.clear ();
	}
}
