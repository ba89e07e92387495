/*
 * Receives location-list results from the maps SDK and passes each callback, with its error
 * argument, straight into a native method bound to a managed type. The static block registers that
 * binding once when the class loads, and the constructor links each new instance to its managed
 * counterpart.
 */
package peltaria;

public class MapUIService
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnLocationsReadyListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLocationsReady:(Ljava/util/List;Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnLocationsReady_Ljava_util_List_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnLocationsReadyListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("Wayfinder.Droid.Services.MapUIService, com.examplehealth.examplehealth", MapUIService.class, __md_methods);
	}


	public MapUIService ()
	{
		super ();
		// Skipped for subclasses, whose getClass differs, so this activation runs only for a plain
		// MapUIService instance.
		if (getClass () == MapUIService.class) {
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Services.MapUIService, com.examplehealth.examplehealth", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onLocationsReady (java.util.List locations, com.quadarix.mapssdk.errors.MIError error)
	{
		n_onLocationsReady (locations, error);
	}

	private native void n_onLocationsReady (java.util.List locations, com.quadarix.mapssdk.errors.MIError error);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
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
