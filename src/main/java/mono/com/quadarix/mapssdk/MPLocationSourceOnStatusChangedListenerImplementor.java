/*
 * Sends location-source status changes into managed code. onStatusChanged hands status and
 * sourceId to a native method, which the static block binds through the single __md_methods entry.
 * The constructor creates the managed peer, and refList keeps Java objects reachable for it.
 */
package mono.com.quadarix.mapssdk;

public class MPLocationSourceOnStatusChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.MPLocationSourceOnStatusChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Fields joined by colons: name, signature (status object and int, returning void),
		// handler getter and invoker type.
		__md_methods = 
			"n_onStatusChanged:(Lcom/quadarix/mapssdk/MPLocationSourceStatus;I)V:GetOnStatusChanged_Lcom_quadarix_mapssdk_MPLocationSourceStatus_IHandler:QuadaRixAndroid.IMPLocationSourceOnStatusChangedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IMPLocationSourceOnStatusChangedListenerImplementor, QuadaRixAndroid", MPLocationSourceOnStatusChangedListenerImplementor.class, __md_methods);
	}


	public MPLocationSourceOnStatusChangedListenerImplementor ()
	{
		super ();
		// Activation passes an empty signature and an empty argument array, which matches this
		// no-argument constructor; a subclass instance skips it.
		if (getClass () == MPLocationSourceOnStatusChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IMPLocationSourceOnStatusChangedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onStatusChanged (com.quadarix.mapssdk.MPLocationSourceStatus status, int sourceId)
	{
		// status may be null and sourceId any int; both are forwarded without checks.
		n_onStatusChanged (status, sourceId);
	}

	private native void n_onStatusChanged (com.quadarix.mapssdk.MPLocationSourceStatus status, int sourceId);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Allocated lazily; each call appends, so references pile up until
		// monodroidClearReferences runs.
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
