/*
 * Wraps a Java timer task whose run body executes in managed code: constructing it activates a
 * paired managed object, and each timer tick calls run, which forwards to the native n_run bound
 * when the class loads. The reference list keeps Java objects reachable for as long as the managed
 * side needs them.
 */
package soltenor;

public class LocationProviderTimerTask
	extends java.util.TimerTask
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds the native methods below to their managed handlers
	static {
		__md_methods = 
			"n_run:()V:GetRunHandler\n" +
			"";
		mono.android.Runtime.register ("Wayfinder.Droid.Provider.LocationProviderTimerTask, com.wvumedicine.wvumedicine", LocationProviderTimerTask.class, __md_methods);
	}


	public LocationProviderTimerTask ()
	{
		super ();
		// Activation is skipped for subclasses, so that a subclass constructor can activate its
		// own matching managed type instead.
		if (getClass () == LocationProviderTimerTask.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.LocationProviderTimerTask, com.wvumedicine.wvumedicine", "", this, new java.lang.Object[] {  });
	}

	public LocationProviderTimerTask (soltenor.PositionProvider provider)
	{
		super ();
		if (getClass () == LocationProviderTimerTask.class)
			mono.android.TypeManager.Activate ("Wayfinder.Droid.Provider.LocationProviderTimerTask, com.wvumedicine.wvumedicine", "Wayfinder.Droid.Provider.PositionProvider, com.wvumedicine.wvumedicine", this, new java.lang.Object[] { provider });
	}


	@Override
	public void run ()
	{
		n_run ();
	}

	private native void n_run ();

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
