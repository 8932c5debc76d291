package valvovex;

/**
 * Gives a managed list adapter a Java peer through a no-argument constructor. Registration with
 * the Mono runtime happens on class load, and construction then activates the managed adapter with
 * no arguments. No Java method is redirected, so the adapter behaviour is whatever ListAdapter_2
 * supplies.
 */
public class CarEventLogListAdapter
	extends crc64fc6626242feaf6f0.ListAdapter_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogListAdapter, WITTE.Digital.Briritra.Mobile.Droid.App", CarEventLogListAdapter.class, __md_methods);
	}


	public CarEventLogListAdapter ()
	{
		super ();
		if (getClass () == CarEventLogListAdapter.class) {
			// Both the signature string and the argument array are empty, matching this
			// no-argument constructor.
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogListAdapter, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}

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
