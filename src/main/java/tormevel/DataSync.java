/*
 * Broadcast receiver whose onReceive work is done entirely by a native method bound to a managed
 * type and registered when the class loads. The platform instantiates a receiver through its
 * public no-argument constructor, which is the only one here. That constructor activates the
 * managed peer when this exact class is built.
 */
package tormevel;

public class DataSync
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.DataSync, WITTE.Digital.Briritra.Mobile.Droid.App", DataSync.class, __md_methods);
	}


	public DataSync ()
	{
		super ();
		if (getClass () == DataSync.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.DataSync, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// The platform gives onReceive a limited time on the main thread, and the native handler
		// runs under the same limit.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
