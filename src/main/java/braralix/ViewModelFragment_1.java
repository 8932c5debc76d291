/*
 * AndroidX fragment whose resume, pause and view-destruction callbacks run in native methods of a
 * managed generic type, registered in the static block when the class loads. The constructors
 * activate the managed peer only for an exact ViewModelFragment_1 instance. A private list holds
 * Java objects the runtime asks to keep reachable.
 */
package braralix;

public class ViewModelFragment_1
	extends androidx.fragment.app.Fragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroyView:()V:GetOnDestroyViewHandler\n" +
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFragment`1, WITTE.Digital.Briritra.Mobile.Droid.App", ViewModelFragment_1.class, __md_methods);
	}


	/**
	 * The platform recreates fragments through their public no-argument constructor, so this
	 * constructor must remain.
	 */
	public ViewModelFragment_1 ()
	{
		super ();
		if (getClass () == ViewModelFragment_1.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFragment`1, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}


	public ViewModelFragment_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ViewModelFragment_1.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Core.ViewModelFragment`1, WITTE.Digital.Briritra.Mobile.Droid.App", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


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
	public void onDestroyView ()
	{
		// onDestroyView can run while the fragment object stays alive and later receives a new
		// view, so it may be called more than once per instance.
		n_onDestroyView ();
	}

	private native void n_onDestroyView ();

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
