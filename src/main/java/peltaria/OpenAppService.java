/*
 * An Activity whose Java side overrides nothing: the static block registers it with an empty
 * method list, and the constructor activates its managed peer only when the instance is exactly
 * this class.
 */
package peltaria;

public class OpenAppService
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wayfinder.Droid.Services.OpenAppService, com.examplehealth.examplehealth", OpenAppService.class, __md_methods);
	}


	public OpenAppService ()
	{
		super ();
		if (getClass () == OpenAppService.class) {
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Services.OpenAppService, com.examplehealth.examplehealth", "", this, new java.lang.Object[] {  });
		}
	}

	/**
	 * Created on the first add; clearing empties it but keeps the list object.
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
