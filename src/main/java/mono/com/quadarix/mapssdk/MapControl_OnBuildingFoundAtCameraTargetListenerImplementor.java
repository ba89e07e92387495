/*
 * Passes the Building reported by the MapControl camera-target callback into managed code. The
 * static block registers one native method with the runtime, and the listener method forwards its
 * argument to it unchanged. The constructor activates the managed peer, and refList holds Java
 * objects that peer needs kept alive.
 */
package mono.com.quadarix.mapssdk;

public class MapControl_OnBuildingFoundAtCameraTargetListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.MapControl.OnBuildingFoundAtCameraTargetListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The method name, signature (Building in, void out), handler getter and the nested
		// invoker type, joined by colons.
		__md_methods = 
			"n_onBuildingFoundAtCameraTargetListener:(Lcom/quadarix/mapssdk/Building;)V:GetOnBuildingFoundAtCameraTargetListener_Lcom_quadarix_mapssdk_Building_Handler:QuadaRixAndroid.MapControl/IOnBuildingFoundAtCameraTargetListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.MapControl+IOnBuildingFoundAtCameraTargetListenerImplementor, QuadaRixAndroid", MapControl_OnBuildingFoundAtCameraTargetListenerImplementor.class, __md_methods);
	}


	public MapControl_OnBuildingFoundAtCameraTargetListenerImplementor ()
	{
		super ();
		// Runs only for an exact instance, so the managed peer is created once, with no
		// constructor arguments.
		if (getClass () == MapControl_OnBuildingFoundAtCameraTargetListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.MapControl+IOnBuildingFoundAtCameraTargetListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onBuildingFoundAtCameraTargetListener (com.quadarix.mapssdk.Building building)
	{
		// The building is forwarded as received, including null, with no filtering here.
		n_onBuildingFoundAtCameraTargetListener (building);
	}

	private native void n_onBuildingFoundAtCameraTargetListener (com.quadarix.mapssdk.Building building);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each added object stays strongly reachable from this instance until the list is cleared.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
