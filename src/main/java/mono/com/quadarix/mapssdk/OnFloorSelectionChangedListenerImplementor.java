/*
 * Delivers the newly selected Floor object to managed code. The static block binds one native
 * method through Runtime.register, and onFloorSelectionChanged forwards its argument to it. The
 * constructor activates the paired managed object, and refList holds references that object needs
 * kept alive.
 */
package mono.com.quadarix.mapssdk;

public class OnFloorSelectionChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnFloorSelectionChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Colon-separated fields: name, signature (Floor in, void out), handler getter and invoker
		// type.
		__md_methods = 
			"n_onFloorSelectionChanged:(Lcom/quadarix/mapssdk/Floor;)V:GetOnFloorSelectionChanged_Lcom_quadarix_mapssdk_Floor_Handler:QuadaRixAndroid.IOnFloorSelectionChangedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnFloorSelectionChangedListenerImplementor, QuadaRixAndroid", OnFloorSelectionChangedListenerImplementor.class, __md_methods);
	}


	public OnFloorSelectionChangedListenerImplementor ()
	{
		super ();
		// A subclass instance skips this activation because the class check fails.
		if (getClass () == OnFloorSelectionChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnFloorSelectionChangedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFloorSelectionChanged (com.quadarix.mapssdk.Floor floor)
	{
		// floor is passed through as received, null included.
		n_onFloorSelectionChanged (floor);
	}

	private native void n_onFloorSelectionChanged (com.quadarix.mapssdk.Floor floor);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazily created; repeated adds of one object store it repeatedly.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Drops every held reference and keeps the list for reuse.
		if (refList != null)
			refList.clear ();
	}
}
