/*
 * Forwards location-selection callbacks to managed code and returns the managed handler's boolean
 * as the listener's result. The class registers its native method at load time, and the
 * constructor creates the managed peer.
 */
package mono.com.quadarix.mapssdk;

public class OnLocationSelectedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnLocationSelectedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// "(Lcom/quadarix/mapssdk/MPLocation;)Z" takes one MPLocation and returns a boolean,
		// and it must match n_onLocationSelected.
		__md_methods = 
			"n_onLocationSelected:(Lcom/quadarix/mapssdk/MPLocation;)Z:GetOnLocationSelected_Lcom_quadarix_mapssdk_MPLocation_Handler:QuadaRixAndroid.IOnLocationSelectedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnLocationSelectedListenerImplementor, QuadaRixAndroid", OnLocationSelectedListenerImplementor.class, __md_methods);
	}


	public OnLocationSelectedListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array select the peer's parameterless
		// constructor; a subclass skips this call because the class test fails.
		if (getClass () == OnLocationSelectedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnLocationSelectedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public boolean onLocationSelected (com.quadarix.mapssdk.MPLocation location)
	{
		return n_onLocationSelected (location);
	}

	private native boolean n_onLocationSelected (com.quadarix.mapssdk.MPLocation location);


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


	/**
	 * Stays null until the first monodroidAddReference call.
	 */
	private java.util.ArrayList refList;
}
