/*
 * Concrete activity on ActivityBase that sends create, resume, pause and destroy callbacks to
 * native methods of a managed generic type, on top of the three callbacks ActivityBase already
 * forwards. StartupActivity extends it and overrides onCreate and onResume again, so for that
 * subclass these two Java overrides are replaced.
 */
package braralix;

public class ViewModelFragmentActivity_1
	extends braralix.ActivityBase
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFragmentActivity`1, WITTE.Digital.Briritra.Mobile.Droid.App", ViewModelFragmentActivity_1.class, __md_methods);
	}


	public ViewModelFragmentActivity_1 ()
	{
		super ();
		// When StartupActivity is built, this check fails and activation happens in
		// StartupActivity's constructor instead, with that class's own managed type name.
		if (getClass () == ViewModelFragmentActivity_1.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFragmentActivity`1, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}


	public ViewModelFragmentActivity_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ViewModelFragmentActivity_1.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFragmentActivity`1, WITTE.Digital.Briritra.Mobile.Droid.App", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// There is no super call, so the platform onCreate runs only if the managed handler
		// invokes it. The platform raises an error if it is never called.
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
