/*
 * Carries four argument-free permission and location-service callbacks from Java to managed code.
 * Each public method calls its own native counterpart, and the static block binds all four from
 * the table when the class loads. A native method without a table entry would stay unbound. The
 * constructor activates the managed peer only for direct instances, and the reference list keeps
 * added objects reachable with it.
 */
package mono.com.quadarix.mapssdk;

/**
 * Permission callback listener
 */


public class PermissionsAndPSListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.PermissionsAndPSListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Every entry has the signature "()V", meaning no arguments and a void result, so the four
		// differ only by name and handler getter.
		__md_methods = 
			"n_onGPSPermissionAndServiceEnabled:()V:GetOnGPSPermissionAndServiceEnabledHandler:QuadaRixAndroid.IPermissionsAndPSListenerInvoker, QuadaRixAndroid\n" +
			"n_onPermissionDenied:()V:GetOnPermissionDeniedHandler:QuadaRixAndroid.IPermissionsAndPSListenerInvoker, QuadaRixAndroid\n" +
			"n_onPermissionGranted:()V:GetOnPermissionGrantedHandler:QuadaRixAndroid.IPermissionsAndPSListenerInvoker, QuadaRixAndroid\n" +
			"n_onPermissionRequestError:()V:GetOnPermissionRequestErrorHandler:QuadaRixAndroid.IPermissionsAndPSListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IPermissionsAndPSListenerImplementor, QuadaRixAndroid", PermissionsAndPSListenerImplementor.class, __md_methods);
	}


	public PermissionsAndPSListenerImplementor ()
	{
		if (getClass () == PermissionsAndPSListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IPermissionsAndPSListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Nothing is checked here, so the caller decides the order in which these four callbacks fire.
	 */
	public void onGPSPermissionAndServiceEnabled ()
	{
		n_onGPSPermissionAndServiceEnabled ();
	}

	private native void n_onGPSPermissionAndServiceEnabled ();


	public void onPermissionDenied ()
	{
		n_onPermissionDenied ();
	}

	private native void n_onPermissionDenied ();


	public void onPermissionGranted ()
	{
		n_onPermissionGranted ();
	}

	private native void n_onPermissionGranted ();


	public void onPermissionRequestError ()
	{
		n_onPermissionRequestError ();
	}

	private native void n_onPermissionRequestError ();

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
