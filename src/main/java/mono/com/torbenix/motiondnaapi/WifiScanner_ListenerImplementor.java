/*
 * Passes Wi-Fi scan results from Java to managed .NET code. The static block registers the one
 * native method, and onScanResult forwards the raw list to it.
 */
package mono.com.torbenix.motiondnaapi;

public class WifiScanner_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.torbenix.motiondnaapi.WifiScanner.Listener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onScanResult:(Ljava/util/List;)V:GetOnScanResult_Ljava_util_List_Handler:Com.Torbenix.Motiondnaapi.WifiScanner/IListenerInvoker, TorbenixBinding\n" +
			"";
		// Binds the native callback to its managed handler
		mono.android.Runtime.register ("Com.Torbenix.Motiondnaapi.WifiScanner+IListenerImplementor, TorbenixBinding", WifiScanner_ListenerImplementor.class, __md_methods);
	}


	public WifiScanner_ListenerImplementor ()
	{
		super ();
		// A subclass skips this step, so only a direct instance activates its managed peer.
		if (getClass () == WifiScanner_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Torbenix.Motiondnaapi.WifiScanner+IListenerImplementor, TorbenixBinding", "", this, new java.lang.Object[] {  });
	}

	public void onScanResult (java.util.List scanResults)
	{
		n_onScanResult (scanResults);
	}

	private native void n_onScanResult (java.util.List scanResults);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on first use and keeps each added object reachable.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A list that was never created is left null, so clearing it does nothing.
		if (refList != null)
			refList.clear ();
	}
}
