/*
 * Implements the SDK's position result interface with every getter and setter forwarded to a
 * managed object, so no Java field holds accuracy, bearing, floor, point, Android location or
 * provider. Class loading registers the fourteen native methods listed in __md_methods, and a
 * constructor then activates the managed peer, optionally passing the provider that produced the
 * position. hasAccuracy, hasBearing and hasFloor are separate native calls, so managed code
 * decides whether a value is present, not any Java state.
 */
package soltenor;

public class Position
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.PositionResult
{
	public static final String __md_methods;
	// Binds the native methods below to their managed handlers
	static {
		__md_methods = 
			"n_getAccuracy:()F:GetGetAccuracyHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_setAccuracy:(F)V:GetSetAccuracy_FHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_getAndroidLocation:()Landroid/location/Location;:GetGetAndroidLocationHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_setAndroidLocation:(Landroid/location/Location;)V:GetSetAndroidLocation_Landroid_location_Location_Handler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_getBearing:()F:GetGetBearingHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_setBearing:(F)V:GetSetBearing_FHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_getFloor:()I:GetGetFloorHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_setFloor:(I)V:GetSetFloor_IHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_hasAccuracy:()Z:GetHasAccuracyHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_hasBearing:()Z:GetHasBearingHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_hasFloor:()Z:GetHasFloorHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_getPoint:()Lcom/quadarix/mapssdk/Point;:GetGetPointHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_getProvider:()Lcom/quadarix/mapssdk/PositionProvider;:GetGetProviderHandler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"n_setProvider:(Lcom/quadarix/mapssdk/PositionProvider;)V:GetSetProvider_Lcom_quadarix_mapssdk_PositionProvider_Handler:QuadaRixAndroid.IPositionResultInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("Wayfinder.Droid.Provider.Position, com.wvumedicine.wvumedicine", Position.class, __md_methods);
	}


	public Position ()
	{
		super ();
		if (getClass () == Position.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.Position, com.wvumedicine.wvumedicine", "", this, new java.lang.Object[] {  });
	}

	public Position (com.quadarix.mapssdk.PositionProvider provider)
	{
		super ();
		// The activation signature names the managed provider interface as the single constructor
		// parameter type, and the provider fills that slot in the object array.
		if (getClass () == Position.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.Position, com.wvumedicine.wvumedicine", "QuadaRixAndroid.IPositionProvider, QuadaRixAndroid", this, new java.lang.Object[] { provider });
	}


	/**
	 * The float comes straight from managed code, with no default here, so what a position without
	 * accuracy returns depends on the managed getter.
	 */
	@Override
	public float getAccuracy ()
	{
		return n_getAccuracy ();
	}

	private native float n_getAccuracy ();


	@Override
	public void setAccuracy (float accuracy)
	{
		n_setAccuracy (accuracy);
	}

	private native void n_setAccuracy (float accuracy);


	@Override
	public android.location.Location getAndroidLocation ()
	{
		return n_getAndroidLocation ();
	}

	private native android.location.Location n_getAndroidLocation ();


	@Override
	public void setAndroidLocation (android.location.Location location)
	{
		n_setAndroidLocation (location);
	}

	private native void n_setAndroidLocation (android.location.Location location);


	@Override
	public float getBearing ()
	{
		return n_getBearing ();
	}

	private native float n_getBearing ();


	@Override
	public void setBearing (float bearing)
	{
		n_setBearing (bearing);
	}

	private native void n_setBearing (float bearing);


	@Override
	public int getFloor ()
	{
		return n_getFloor ();
	}

	private native int n_getFloor ();


	@Override
	public void setFloor (int floor)
	{
		n_setFloor (floor);
	}

	private native void n_setFloor (int floor);


	@Override
	public boolean hasAccuracy ()
	{
		return n_hasAccuracy ();
	}

	private native boolean n_hasAccuracy ();


	@Override
	public boolean hasBearing ()
	{
		return n_hasBearing ();
	}

	private native boolean n_hasBearing ();


	@Override
	public boolean hasFloor ()
	{
		return n_hasFloor ();
	}

	private native boolean n_hasFloor ();


	/**
	 * This class offers no matching setter for the point, unlike accuracy, bearing, floor,
	 * location and provider.
	 */
	@Override
	public com.quadarix.mapssdk.Point getPoint ()
	{
		return n_getPoint ();
	}

	private native com.quadarix.mapssdk.Point n_getPoint ();


	@Override
	public com.quadarix.mapssdk.PositionProvider getProvider ()
	{
		return n_getProvider ();
	}

	private native com.quadarix.mapssdk.PositionProvider n_getProvider ();


	@Override
	public void setProvider (com.quadarix.mapssdk.PositionProvider provider)
	{
		n_setProvider (provider);
	}

	private native void n_setProvider (com.quadarix.mapssdk.PositionProvider provider);

	/**
	 * The same lazily created reference list: entries keep Java objects reachable until
	 * monodroidClearReferences empties it.
	 */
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
