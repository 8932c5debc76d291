/*
 * Application class, derived from a service application base, that sends onCreate and onTrimMemory
 * to native methods. Unlike the other classes here, its static block only builds the method list
 * without calling Runtime.register. Its constructor sets the runtime context in place of
 * activating a peer.
 */
package tormevel;

public class MainApplication
	extends crc643d9730c803725ede.TapkeyServiceApplication
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"n_onTrimMemory:(I)V:GetOnTrimMemory_IHandler\n" +
			"";
	}


	public MainApplication ()
	{
		super ();
		// Hands this application to the managed runtime before it is started
		mono.MonoPackageManager.setContext (this);
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();


	@Override
	public void onTrimMemory (int level)
	{
		// level is the platform's trim-memory constant, passed through unchanged.
		n_onTrimMemory (level);
	}

	private native void n_onTrimMemory (int level);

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
