/*
 * Implements the maps SDK position provider by forwarding every interface method, arguments and
 * results unchanged, to a private native counterpart bound to a managed type, so positioning state
 * and behaviour live on that side. The static block registers fifteen native bindings when the
 * class loads, and the constructor activates the managed peer for exact instances. Listeners for
 * position updates and state changes are passed through untouched, and refList holds objects added
 * through monodroidAddReference until they are cleared.
 */
package soltenor;

public class PositionProvider
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.PositionProvider
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry is colon-separated: native method name, JNI signature, handler
		// name, then invoker type and assembly. For example, the startPositioningAfter signature
		// (ILjava/lang/String;)V reads as an int and a String in, void out. Entries pair one to
		// one with the native declarations below.
		__md_methods = 
			"n_isPSEnabled:()Z:GetIsPSEnabledHandler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_isRunning:()Z:GetIsRunningHandler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_getLatestPosition:()Lcom/quadarix/mapssdk/PositionResult;:GetGetLatestPositionHandler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_getProviderId:()Ljava/lang/String;:GetGetProviderIdHandler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_setProviderId:(Ljava/lang/String;)V:GetSetProviderId_Ljava_lang_String_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_addOnPositionUpdateListener:(Lcom/quadarix/mapssdk/OnPositionUpdateListener;)V:GetAddOnPositionUpdateListener_Lcom_quadarix_mapssdk_OnPositionUpdateListener_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_addOnStateChangedListener:(Lcom/quadarix/mapssdk/OnStateChangedListener;)V:GetAddOnStateChangedListener_Lcom_quadarix_mapssdk_OnStateChangedListener_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_checkPermissionsAndPSEnabled:(Lcom/quadarix/mapssdk/PermissionsAndPSListener;)V:GetCheckPermissionsAndPSEnabled_Lcom_quadarix_mapssdk_PermissionsAndPSListener_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_getRequiredPermissions:()[Ljava/lang/String;:GetGetRequiredPermissionsHandler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_removeOnPositionUpdateListener:(Lcom/quadarix/mapssdk/OnPositionUpdateListener;)V:GetRemoveOnPositionUpdateListener_Lcom_quadarix_mapssdk_OnPositionUpdateListener_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_removeOnStateChangedListener:(Lcom/quadarix/mapssdk/OnStateChangedListener;)V:GetRemoveOnStateChangedListener_Lcom_quadarix_mapssdk_OnStateChangedListener_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_startPositioning:(Ljava/lang/String;)V:GetStartPositioning_Ljava_lang_String_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_startPositioningAfter:(ILjava/lang/String;)V:GetStartPositioningAfter_ILjava_lang_String_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_stopPositioning:(Ljava/lang/String;)V:GetStopPositioning_Ljava_lang_String_Handler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"n_terminate:()V:GetTerminateHandler:QuadaRixAndroid.IPositionProviderInvoker, QuadaRixAndroid\n" +
			"";
		// Runs once per class load, before any instance exists, binding the listed natives to the
		// managed provider type.
		mono.android.Runtime.register ("Wayfinder.Droid.Provider.PositionProvider, com.examplehealth.examplehealth", PositionProvider.class, __md_methods);
	}


	public PositionProvider ()
	{
		super ();
		// A subclass fails this exact-class test, so the activation with this type name runs only
		// for plain PositionProvider instances.
		if (getClass () == PositionProvider.class) {
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.PositionProvider, com.examplehealth.examplehealth", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public boolean isPSEnabled ()
	{
		return n_isPSEnabled ();
	}

	private native boolean n_isPSEnabled ();


	@Override
	public boolean isRunning ()
	{
		return n_isRunning ();
	}

	private native boolean n_isRunning ();


	/**
	 * Nothing is cached on the Java side, so each call crosses into the native method and returns
	 * whatever it yields.
	 */
	@Override
	public com.quadarix.mapssdk.PositionResult getLatestPosition ()
	{
		return n_getLatestPosition ();
	}

	private native com.quadarix.mapssdk.PositionResult n_getLatestPosition ();


	@Override
	public java.lang.String getProviderId ()
	{
		return n_getProviderId ();
	}

	private native java.lang.String n_getProviderId ();


	@Override
	public void setProviderId (java.lang.String providerId)
	{
		n_setProviderId (providerId);
	}

	private native void n_setProviderId (java.lang.String providerId);


	/**
	 * The listener reference is handed over as-is; this class keeps no list of listeners itself.
	 */
	@Override
	public void addOnPositionUpdateListener (com.quadarix.mapssdk.OnPositionUpdateListener listener)
	{
		n_addOnPositionUpdateListener (listener);
	}

	private native void n_addOnPositionUpdateListener (com.quadarix.mapssdk.OnPositionUpdateListener listener);


	@Override
	public void addOnStateChangedListener (com.quadarix.mapssdk.OnStateChangedListener listener)
	{
		n_addOnStateChangedListener (listener);
	}

	private native void n_addOnStateChangedListener (com.quadarix.mapssdk.OnStateChangedListener listener);


	@Override
	public void checkPermissionsAndPSEnabled (com.quadarix.mapssdk.PermissionsAndPSListener listener)
	{
		n_checkPermissionsAndPSEnabled (listener);
	}

	private native void n_checkPermissionsAndPSEnabled (com.quadarix.mapssdk.PermissionsAndPSListener listener);


	/**
	 * The array comes straight from the native call and is not copied here, so callers see the
	 * same array object it returned.
	 */
	@Override
	public java.lang.String[] getRequiredPermissions ()
	{
		return n_getRequiredPermissions ();
	}

	private native java.lang.String[] n_getRequiredPermissions ();


	@Override
	public void removeOnPositionUpdateListener (com.quadarix.mapssdk.OnPositionUpdateListener listener)
	{
		n_removeOnPositionUpdateListener (listener);
	}

	private native void n_removeOnPositionUpdateListener (com.quadarix.mapssdk.OnPositionUpdateListener listener);


	@Override
	public void removeOnStateChangedListener (com.quadarix.mapssdk.OnStateChangedListener listener)
	{
		n_removeOnStateChangedListener (listener);
	}

	private native void n_removeOnStateChangedListener (com.quadarix.mapssdk.OnStateChangedListener listener);


	@Override
	public void startPositioning (java.lang.String arg)
	{
		n_startPositioning (arg);
	}

	private native void n_startPositioning (java.lang.String arg);


	/**
	 * The delay goes through without any range check or unit conversion on this side.
	 */
	@Override
	public void startPositioningAfter (int delay, java.lang.String arg)
	{
		n_startPositioningAfter (delay, arg);
	}

	private native void n_startPositioningAfter (int delay, java.lang.String arg);


	@Override
	public void stopPositioning (java.lang.String arg)
	{
		n_stopPositioning (arg);
	}

	private native void n_stopPositioning (java.lang.String arg);


	/**
	 * The Java side holds no positioning state to release here; refList is left as it is.
	 */
	@Override
	public void terminate ()
	{
		n_terminate ();
	}

	private native void n_terminate ();

	/**
	 * Starts null and is created lazily on the first added reference.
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
		// Guarded because the list may never have been created; clear keeps the list for later
		// adds.
		if (refList != null)
			refList.clear ();
	}
}
