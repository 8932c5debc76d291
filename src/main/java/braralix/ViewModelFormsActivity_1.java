/*
 * Abstract activity on ActivityBase that adds post-create, resume, post-resume, pause, destroy and
 * new-intent callbacks, each passed to a native method of a managed generic type. It inherits
 * ActivityBase's forwarding of permission results, menu items and base context, so a subclass
 * instance routes both sets to native code. Its static block registers only the six methods listed
 * here. Java initialises ActivityBase first, so that class has already registered its own methods.
 */
package braralix;

public abstract class ViewModelFormsActivity_1
	extends braralix.ActivityBase
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPostCreate:(Landroid/os/Bundle;)V:GetOnPostCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPostResume:()V:GetOnPostResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFormsActivity`1, WITTE.Digital.Briritra.Mobile.Droid.App", ViewModelFormsActivity_1.class, __md_methods);
	}


	public ViewModelFormsActivity_1 ()
	{
		super ();
		if (getClass () == ViewModelFormsActivity_1.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFormsActivity`1, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * The layout id goes to AppCompatActivity, which inflates it as the content view. The managed
	 * constructor that takes one Int32 receives the same value.
	 */
	public ViewModelFormsActivity_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ViewModelFormsActivity_1.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFormsActivity`1, WITTE.Digital.Briritra.Mobile.Droid.App", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onPostCreate (android.os.Bundle savedInstanceState)
	{
		n_onPostCreate (savedInstanceState);
	}

	private native void n_onPostCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onPostResume ()
	{
		// onPostResume runs after onResume has completed, so native code sees the activity fully
		// resumed here.
		n_onPostResume ();
	}

	private native void n_onPostResume ();


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	@Override
	public void onNewIntent (android.content.Intent intent)
	{
		// Reached when an existing instance receives a new intent, in place of a new instance
		// being created.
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
