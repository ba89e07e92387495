/*
 * Forwards the provider-changed callback from Java to managed code through one native method that
 * the static block registers on class load. Direct instances activate their managed peer in the
 * constructor. The lazily built reference list holds objects that are kept alive alongside this
 * peer.
 */
package mono.com.quadarix.mapssdk;

/**
 * Callback for position provider change
 */


public class OnProviderChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnProviderChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onProviderChanged:(Lcom/quadarix/mapssdk/PositionProvider;)V:GetOnProviderChanged_Lcom_quadarix_mapssdk_PositionProvider_Handler:QuadaRixAndroid.IOnProviderChangedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnProviderChangedListenerImplementor, QuadaRixAndroid", OnProviderChangedListenerImplementor.class, __md_methods);
	}


	public OnProviderChangedListenerImplementor ()
	{
		// The exact-class test stops a Java subclass from activating this managed type in its
		// place.
		if (getClass () == OnProviderChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnProviderChangedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onProviderChanged (com.quadarix.mapssdk.PositionProvider provider)
	{
		n_onProviderChanged (provider);
	}

	private native void n_onProviderChanged (com.quadarix.mapssdk.PositionProvider provider);

	private java.util.ArrayList refList;
	/**
	 * The list is created only on the first add, so clearing before that does nothing.
	 */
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
