/*
 * Carries three location-source events from the maps SDK listener into managed code. Each
 * interface method passes its arguments unchanged to a matching native method. Runtime.register in
 * the static block binds those methods to the handlers listed in __md_methods, and must run before
 * any of them is called. The constructor activates the managed peer, and refList holds Java
 * references for that peer until they are cleared.
 */
package mono.com.quadarix.mapssdk;

public class LocationsUpdatedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.LocationsUpdatedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Three entries, one per native method, each made of name, JNI signature, handler getter
		// and invoker type joined by colons; the newline after each keeps the entries apart for
		// registration.
		__md_methods = 
			"n_onLocationsDeleted:(Ljava/util/List;I)V:GetOnLocationsDeleted_Ljava_util_List_IHandler:QuadaRixAndroid.ILocationsUpdatedListenerInvoker, QuadaRixAndroid\n" +
			"n_onLocationsUpdated:(Ljava/util/List;I)V:GetOnLocationsUpdated_Ljava_util_List_IHandler:QuadaRixAndroid.ILocationsUpdatedListenerInvoker, QuadaRixAndroid\n" +
			"n_onStatusChanged:(Lcom/quadarix/mapssdk/MPLocationSourceStatus;I)V:GetOnStatusChanged_Lcom_quadarix_mapssdk_MPLocationSourceStatus_IHandler:QuadaRixAndroid.ILocationsUpdatedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.ILocationsUpdatedListenerImplementor, QuadaRixAndroid", LocationsUpdatedListenerImplementor.class, __md_methods);
	}


	public LocationsUpdatedListenerImplementor ()
	{
		super ();
		// The class check means a subclass instance does not activate this managed type here.
		if (getClass () == LocationsUpdatedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.ILocationsUpdatedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onLocationsDeleted (java.util.List locations, int sourceId)
	{
		// The list and sourceId go across as given, and nothing here checks for null or range.
		n_onLocationsDeleted (locations, sourceId);
	}

	private native void n_onLocationsDeleted (java.util.List locations, int sourceId);


	@Override
	public void onLocationsUpdated (java.util.List locations, int sourceId)
	{
		n_onLocationsUpdated (locations, sourceId);
	}

	private native void n_onLocationsUpdated (java.util.List locations, int sourceId);


	@Override
	public void onStatusChanged (com.quadarix.mapssdk.MPLocationSourceStatus status, int sourceId)
	{
		n_onStatusChanged (status, sourceId);
	}

	private native void n_onStatusChanged (com.quadarix.mapssdk.MPLocationSourceStatus status, int sourceId);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// ArrayList allows duplicates, so adding the same object twice holds it twice until the
		// next clear.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing drops every held reference at once, whatever the count, and leaves the list
		// ready for later adds.
		if (refList != null)
			refList.clear ();
	}
}
