/*
 * Acts as a Java-side peer that receives map and positioning callbacks and forwards each one
 * unchanged to a managed object through a private native method. Loading the class registers every
 * native method against a handler named in __md_methods, and constructing an instance activates
 * the managed peer. The MapFragment constructor also passes the fragment to the managed
 * constructor. No Java state backs any callback, so each native call depends on both the static
 * registration and the activated peer.
 */
package soltenor;

public class MapsControlProvider
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.google.android.gms.maps.OnMapReadyCallback,
		com.quadarix.mapssdk.MPLocationSourceOnStatusChangedListener,
		com.quadarix.mapssdk.OnLoadingDataReadyListener,
		com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
		com.quadarix.mapssdk.OnPositionUpdateListener,
		com.quadarix.mapssdk.OnRouteResultListener,
		com.quadarix.mapssdk.OnFloorUpdateListener,
		com.quadarix.mapssdk.OnMapLongClickListener
{
	public static final String __md_methods;
	// Binds the native methods below to their managed handlers
	static {
		// Each entry is colon separated: the Java method name, its JNI signature, the handler
		// getter name, and the managed interface invoker with its assembly. Entries are split by
		// newlines, and the trailing empty string leaves the whole string ending in one.
		__md_methods = 
			"n_onMapReady:(Lcom/google/android/gms/maps/GoogleMap;)V:GetOnMapReady_Lcom_google_android_gms_maps_GoogleMap_Handler:Android.Gms.Maps.IOnMapReadyCallbackInvoker, Xamarin.GooglePlayServices.Maps\n" +
			"n_onStatusChanged:(Lcom/quadarix/mapssdk/MPLocationSourceStatus;I)V:GetOnStatusChanged_Lcom_quadarix_mapssdk_MPLocationSourceStatus_IHandler:QuadaRixAndroid.IMPLocationSourceOnStatusChangedListenerInvoker, QuadaRixAndroid\n" +
			"n_onLoadingDataReady:(Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnLoadingDataReady_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnLoadingDataReadyListenerInvoker, QuadaRixAndroid\n" +
			"n_onMarkerClick:(Lcom/google/android/gms/maps/model/Marker;)Z:GetOnMarkerClick_Lcom_google_android_gms_maps_model_Marker_Handler:Android.Gms.Maps.GoogleMap/IOnMarkerClickListenerInvoker, Xamarin.GooglePlayServices.Maps\n" +
			"n_onPositionFailed:(Lcom/quadarix/mapssdk/PositionProvider;)V:GetOnPositionFailed_Lcom_quadarix_mapssdk_PositionProvider_Handler:QuadaRixAndroid.IOnPositionUpdateListenerInvoker, QuadaRixAndroid\n" +
			"n_onPositionUpdate:(Lcom/quadarix/mapssdk/PositionResult;)V:GetOnPositionUpdate_Lcom_quadarix_mapssdk_PositionResult_Handler:QuadaRixAndroid.IOnPositionUpdateListenerInvoker, QuadaRixAndroid\n" +
			"n_onPositioningStarted:(Lcom/quadarix/mapssdk/PositionProvider;)V:GetOnPositioningStarted_Lcom_quadarix_mapssdk_PositionProvider_Handler:QuadaRixAndroid.IOnPositionUpdateListenerInvoker, QuadaRixAndroid\n" +
			"n_onRouteResult:(Lcom/quadarix/mapssdk/Route;Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnRouteResult_Lcom_quadarix_mapssdk_Route_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnRouteResultListenerInvoker, QuadaRixAndroid\n" +
			"n_onFloorUpdate:(Lcom/quadarix/mapssdk/Building;I)V:GetOnFloorUpdate_Lcom_quadarix_mapssdk_Building_IHandler:QuadaRixAndroid.IOnFloorUpdateListenerInvoker, QuadaRixAndroid\n" +
			"n_onMapLongClick:(Lcom/google/android/gms/maps/model/LatLng;)Z:GetOnMapLongClick_Lcom_google_android_gms_maps_model_LatLng_Handler:QuadaRixAndroid.IOnMapLongClickListenerInvoker, QuadaRixAndroid\n" +
			"";
		// The first argument is the assembly-qualified managed type that this Java class pairs
		// with, and the native methods resolve against that type.
		mono.android.Runtime.register ("Wayfinder.Droid.Provider.MapsControlProvider, com.wvumedicine.wvumedicine", MapsControlProvider.class, __md_methods);
	}


	public MapsControlProvider ()
	{
		super ();
		if (getClass () == MapsControlProvider.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.MapsControlProvider, com.wvumedicine.wvumedicine", "", this, new java.lang.Object[] {  });
	}

	public MapsControlProvider (com.google.android.gms.maps.MapFragment fragment)
	{
		super ();
		// The second string lists the managed parameter types of the constructor to run, matched
		// in order with the object array: here a single MapFragment.
		if (getClass () == MapsControlProvider.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.MapsControlProvider, com.wvumedicine.wvumedicine", "Android.Gms.Maps.MapFragment, Xamarin.GooglePlayServices.Maps", this, new java.lang.Object[] { fragment });
	}


	@Override
	public void onMapReady (com.google.android.gms.maps.GoogleMap map)
	{
		n_onMapReady (map);
	}

	private native void n_onMapReady (com.google.android.gms.maps.GoogleMap map);


	@Override
	public void onStatusChanged (com.quadarix.mapssdk.MPLocationSourceStatus status, int sourceId)
	{
		n_onStatusChanged (status, sourceId);
	}

	private native void n_onStatusChanged (com.quadarix.mapssdk.MPLocationSourceStatus status, int sourceId);


	@Override
	public void onLoadingDataReady (com.quadarix.mapssdk.errors.MIError error)
	{
		n_onLoadingDataReady (error);
	}

	private native void n_onLoadingDataReady (com.quadarix.mapssdk.errors.MIError error);


	/**
	 * Returns whatever the managed handler decides; in the Google Maps API, returning true
	 * consumes the click and skips the default marker behaviour such as showing the info window
	 * and moving the camera.
	 */
	@Override
	public boolean onMarkerClick (com.google.android.gms.maps.model.Marker marker)
	{
		return n_onMarkerClick (marker);
	}

	private native boolean n_onMarkerClick (com.google.android.gms.maps.model.Marker marker);


	@Override
	public void onPositionFailed (com.quadarix.mapssdk.PositionProvider provider)
	{
		n_onPositionFailed (provider);
	}

	private native void n_onPositionFailed (com.quadarix.mapssdk.PositionProvider provider);


	@Override
	public void onPositionUpdate (com.quadarix.mapssdk.PositionResult result)
	{
		n_onPositionUpdate (result);
	}

	private native void n_onPositionUpdate (com.quadarix.mapssdk.PositionResult result);


	@Override
	public void onPositioningStarted (com.quadarix.mapssdk.PositionProvider provider)
	{
		n_onPositioningStarted (provider);
	}

	private native void n_onPositioningStarted (com.quadarix.mapssdk.PositionProvider provider);


	/**
	 * Route and error are passed through as received, with neither checked for null, so the
	 * managed handler alone decides between success and failure.
	 */
	@Override
	public void onRouteResult (com.quadarix.mapssdk.Route route, com.quadarix.mapssdk.errors.MIError error)
	{
		n_onRouteResult (route, error);
	}

	private native void n_onRouteResult (com.quadarix.mapssdk.Route route, com.quadarix.mapssdk.errors.MIError error);


	@Override
	public void onFloorUpdate (com.quadarix.mapssdk.Building building, int floor)
	{
		n_onFloorUpdate (building, floor);
	}

	private native void n_onFloorUpdate (com.quadarix.mapssdk.Building building, int floor);


	/**
	 * Like onMarkerClick, the boolean comes back from the managed handler unchanged.
	 */
	@Override
	public boolean onMapLongClick (com.google.android.gms.maps.model.LatLng latLng)
	{
		return n_onMapLongClick (latLng);
	}

	private native boolean n_onMapLongClick (com.google.android.gms.maps.model.LatLng latLng);

	/**
	 * Holds strong Java references added by the runtime so those objects stay reachable while this
	 * peer is alive; it is created lazily on the first add.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated, and a call before any add does nothing
	 * because the list is still null.
	 */
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
