/*
 * Forwards a selected floor index from the maps SDK to managed code. The static block registers
 * the native method, and onFloorSelected passes the int on unchanged. The constructor activates
 * the managed peer, and refList keeps Java objects reachable for it.
 */
package mono.com.quadarix.mapssdk;

public class OnFloorSelectedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnFloorSelectedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry: name, signature (int in, void out), handler getter and invoker type.
		__md_methods = 
			"n_onFloorSelected:(I)V:GetOnFloorSelected_IHandler:QuadaRixAndroid.IOnFloorSelectedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnFloorSelectedListenerImplementor, QuadaRixAndroid", OnFloorSelectedListenerImplementor.class, __md_methods);
	}


	public OnFloorSelectedListenerImplementor ()
	{
		super ();
		// Only an exact instance activates the managed peer here.
		if (getClass () == OnFloorSelectedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnFloorSelectedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFloorSelected (int floorIndex)
	{
		// floorIndex is not range-checked here; negative or out-of-range values reach managed code
		// as they are.
		n_onFloorSelected (floorIndex);
	}

	private native void n_onFloorSelected (int floorIndex);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated on first add, and each add appends.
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
