/*
 * Holds a Java-side peer for a managed class and registers no native methods. Construction
 * activates the managed object, and refList keeps Java objects reachable for it.
 */
package valmeto;

public class AndroidBluetoothPacketProvider
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The empty method list means no Java methods route into managed code.
		__md_methods = 
			"";
		mono.android.Runtime.register ("UniversalBeacon.Library.AndroidBluetoothPacketProvider, com.wvumedicine.wvumedicine", AndroidBluetoothPacketProvider.class, __md_methods);
	}


	public AndroidBluetoothPacketProvider ()
	{
		super ();
		// Only an exact instance activates the managed peer.
		if (getClass () == AndroidBluetoothPacketProvider.class)
			mono.android.TypeManager.Activate ("UniversalBeacon.Library.AndroidBluetoothPacketProvider, com.wvumedicine.wvumedicine", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list is created lazily, and each add appends.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
