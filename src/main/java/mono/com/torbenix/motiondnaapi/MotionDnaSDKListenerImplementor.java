/*
 * Routes listener callbacks from Java into managed .NET code. The static block registers both
 * native methods with the Mono runtime, the constructor creates the managed peer, and each public
 * callback hands its arguments unchanged to its native counterpart, which the managed handler then
 * serves.
 */
package mono.com.torbenix.motiondnaapi;

public class MotionDnaSDKListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.torbenix.motiondnaapi.MotionDnaSDKListener
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives a native method, its JNI signature, the managed handler
		// getter and the type holding it.
		__md_methods = 
			"n_receiveMotionDna:(Lcom/torbenix/motiondnaapi/MotionDna;)V:GetReceiveMotionDna_Lcom_torbenix_motiondnaapi_MotionDna_Handler:Com.Torbenix.Motiondnaapi.IMotionDnaSDKListenerInvoker, TorbenixBinding\n" +
			"n_reportStatus:(Lcom/torbenix/motiondnaapi/MotionDnaSDK$Status;Ljava/lang/String;)V:GetReportStatus_Lcom_torbenix_motiondnaapi_MotionDnaSDK_Status_Ljava_lang_String_Handler:Com.Torbenix.Motiondnaapi.IMotionDnaSDKListenerInvoker, TorbenixBinding\n" +
			"";
		// Binds the native callbacks to their managed handlers
		mono.android.Runtime.register ("Com.Torbenix.Motiondnaapi.IMotionDnaSDKListenerImplementor, TorbenixBinding", MotionDnaSDKListenerImplementor.class, __md_methods);
	}


	public MotionDnaSDKListenerImplementor ()
	{
		super ();
		// The class check means a subclass skips this activation and only a direct instance
		// creates its managed peer here.
		if (getClass () == MotionDnaSDKListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Torbenix.Motiondnaapi.IMotionDnaSDKListenerImplementor, TorbenixBinding", "", this, new java.lang.Object[] {  });
	}

	public void receiveMotionDna (com.torbenix.motiondnaapi.MotionDna dna)
	{
		n_receiveMotionDna (dna);
	}

	private native void n_receiveMotionDna (com.torbenix.motiondnaapi.MotionDna dna);


	public void reportStatus (com.torbenix.motiondnaapi.MotionDnaSDK.Status status, java.lang.String message)
	{
		n_reportStatus (status, message);
	}

	private native void n_reportStatus (com.torbenix.motiondnaapi.MotionDnaSDK.Status status, java.lang.String message);

	private java.util.ArrayList refList;
	/**
	 * Held objects stay reachable from Java until monodroidClearReferences empties the list.
	 */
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
