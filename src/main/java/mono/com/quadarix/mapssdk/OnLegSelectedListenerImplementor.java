/*
 * Passes leg-selection callbacks from Java to a managed handler. The static block registers the
 * class and its one native method with the runtime, and onLegSelected passes the int index
 * straight through.
 */
package mono.com.quadarix.mapssdk;

public class OnLegSelectedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnLegSelectedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLegSelected:(I)V:GetOnLegSelected_IHandler:QuadaRixAndroid.IOnLegSelectedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnLegSelectedListenerImplementor, QuadaRixAndroid", OnLegSelectedListenerImplementor.class, __md_methods);
	}


	public OnLegSelectedListenerImplementor ()
	{
		super ();
		if (getClass () == OnLegSelectedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnLegSelectedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onLegSelected (int legIndex)
	{
		n_onLegSelected (legIndex);
	}

	private native void n_onLegSelected (int legIndex);


	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created when the first reference is added and keeps every object added,
		// duplicates included, until monodroidClearReferences empties it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}


	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}


	private java.util.ArrayList refList;
}
