/*
 * Passes an image-load outcome, a Bitmap and an MIError, from Java to managed code through one
 * native method that the static block registers when the class loads. Both arguments go through
 * untouched, whether null or not. The constructor attaches a managed peer only when this exact
 * class is instantiated. The reference list holds objects that must stay reachable while the peer
 * lives.
 */
package mono.com.quadarix.mapssdk;

public class OnSingleImageLoadedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.quadarix.mapssdk.OnSingleImageLoadedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResult:(Landroid/graphics/Bitmap;Lcom/quadarix/mapssdk/errors/MIError;)V:GetOnResult_Landroid_graphics_Bitmap_Lcom_quadarix_mapssdk_errors_MIError_Handler:QuadaRixAndroid.IOnSingleImageLoadedListenerInvoker, QuadaRixAndroid\n" +
			"";
		mono.android.Runtime.register ("QuadaRixAndroid.IOnSingleImageLoadedListenerImplementor, QuadaRixAndroid", OnSingleImageLoadedListenerImplementor.class, __md_methods);
	}


	public OnSingleImageLoadedListenerImplementor ()
	{
		if (getClass () == OnSingleImageLoadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("QuadaRixAndroid.IOnSingleImageLoadedListenerImplementor, QuadaRixAndroid", "", this, new java.lang.Object[] {  });
	}


	public void onResult (android.graphics.Bitmap bitmap, com.quadarix.mapssdk.errors.MIError error)
	{
		n_onResult (bitmap, error);
	}

	private native void n_onResult (android.graphics.Bitmap bitmap, com.quadarix.mapssdk.errors.MIError error);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// An object added twice is stored twice, since ArrayList keeps duplicates.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
