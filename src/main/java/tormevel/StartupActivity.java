/*
 * Activity on ViewModelFragmentActivity_1 that routes onCreate and onResume to its own native
 * methods and adds onNewIntent, all bound to its own managed type. Its constructors sit at the end
 * of a chain through ViewModelFragmentActivity_1 and ActivityBase down to AppCompatActivity. Every
 * superclass check fails for this class, so only its own check activates the managed peer.
 */
package tormevel;

public class StartupActivity
	extends braralix.ViewModelFragmentActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// onPause and onDestroy are absent from this list because the inherited overrides in
		// ViewModelFragmentActivity_1 still forward them.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.StartupActivity, WITTE.Digital.Briritra.Mobile.Droid.App", StartupActivity.class, __md_methods);
	}


	public StartupActivity ()
	{
		super ();
		if (getClass () == StartupActivity.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.StartupActivity, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}


	public StartupActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == StartupActivity.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.StartupActivity, WITTE.Digital.Briritra.Mobile.Droid.App", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onNewIntent (android.content.Intent intent)
	{
		// Called in place of onCreate when the running instance is brought forward with a new
		// intent. getIntent keeps returning the old intent unless it is replaced.
		n_onNewIntent (intent);
	}

	private native void n_onNewIntent (android.content.Intent intent);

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
