/*
 * Acts as a Java listener object for floor updates and hands each call to a managed handler
 * through the Mono for Android runtime. When the class loads, it registers its native method
 * table. The constructor creates the managed peer, and onFloorUpdate forwards its Building and
 * floor number to the native method that the registration binds.
 */
package mono.com.quadarix.mapssdk;

public class OnFloorUpdateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnFloorUpdateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is name:JNI signature:handler. "(Lcom/quadarix/mapssdk/Building;I)V" takes
		// a Building and an int and returns void, and it must match n_onFloorUpdate.
		__md_methods = 
			"n_onFloorUpdate:(Lcom/quadarix/mapssdk/Building;I)V:GetOnFloorUpdate_Lcom_quadarix_mapssdk_Building_IHandler:QuadaRixAndroid.IOnFloorUpdateListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnFloorUpdateListenerImplementor, QuadaRixAndroid", OnFloorUpdateListenerImplementor.class, __md_methods);
	}


	public OnFloorUpdateListenerImplementor ()
	{
		super ();
		// Only an object of exactly this class activates a managed peer here, with no constructor
		// arguments; a subclass instance skips this step because the class test fails.
		if (getClass () == OnFloorUpdateListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnFloorUpdateListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onFloorUpdate (com.quadarix.mapssdk.Building building, int floor)
	{
		n_onFloorUpdate (building, floor);
	}

	private native void n_onFloorUpdate (com.quadarix.mapssdk.Building building, int floor);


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


	private java.util.ArrayList refList;
}
