/*
 * Delivers a directions result to managed code: onRouteResult passes its Route and MIError
 * together, in that order, to a native method that the static block binds at class load. Neither
 * argument is checked here, so the receiver decides which one carries data. Direct instances
 * activate a managed peer in the constructor, and the reference list keeps objects reachable with
 * this peer.
 */
package mono.com.quadarix.mapssdk;

/**
 * Object for returning result of request related to directions.
 */


public class OnRouteResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnRouteResultListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature lists Route before MIError, which matches the parameter order of
		// n_onRouteResult.
		__md_methods = 
			"n_onRouteResult:(Lcom/quadarix/mapssdk/Route;Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnRouteResult_Lcom_quadarix_mapssdk_Route_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnRouteResultListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnRouteResultListenerImplementor, QuadaRixAndroid", OnRouteResultListenerImplementor.class, __md_methods);
	}


	public OnRouteResultListenerImplementor ()
	{
		if (getClass () == OnRouteResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnRouteResultListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onRouteResult (com.quadarix.mapssdk.Route route, com.quadarix.mapssdk.errors.MIError error)
	{
		n_onRouteResult (route, error);
	}

	private native void n_onRouteResult (com.quadarix.mapssdk.Route route, com.quadarix.mapssdk.errors.MIError error);

	private java.util.ArrayList refList;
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
}
