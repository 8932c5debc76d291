/*
 * An Android Application subclass with no behavior of its own; it only implements IGCUserPeer, and
 * its method registration string is empty.
 */
package crc643d9730c803725ede;

public class TapkeyServiceApplication
	extends android.app.Application
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Registered by ApplicationRegistration, like every application type.
		__md_methods = 
			"";
	}


	public TapkeyServiceApplication ()
	{
		super ();
	}

	/**
	 * Created on the first monodroidAddReference call and keeps each added object strongly
	 * reachable until monodroidClearReferences empties the list, which stays allocated.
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
