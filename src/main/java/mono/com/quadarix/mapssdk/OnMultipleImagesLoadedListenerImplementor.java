/*
 * Relays the result of loading several images to managed code. onResult passes a raw HashMap of
 * images and an MIError to the native method that is registered when the class loads.
 */
package mono.com.quadarix.mapssdk;

public class OnMultipleImagesLoadedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnMultipleImagesLoadedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// An entry has the form name:signature:handler:invoker type; here the signature takes a
		// HashMap and an MIError and returns void.
		__md_methods = 
			"n_onResult:(Ljava/util/HashMap;Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnResult_Ljava_util_HashMap_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnMultipleImagesLoadedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnMultipleImagesLoadedListenerImplementor, QuadaRixAndroid", OnMultipleImagesLoadedListenerImplementor.class, __md_methods);
	}


	public OnMultipleImagesLoadedListenerImplementor ()
	{
		super ();
		// Activation is skipped for subclasses, since the check compares the exact runtime class.
		if (getClass () == OnMultipleImagesLoadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnMultipleImagesLoadedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onResult (java.util.HashMap images, com.quadarix.mapssdk.errors.MIError error)
	{
		// The map is passed on as the same object reference; no copy is made on this side.
		n_onResult (images, error);
	}

	private native void n_onResult (java.util.HashMap images, com.quadarix.mapssdk.errors.MIError error);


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
