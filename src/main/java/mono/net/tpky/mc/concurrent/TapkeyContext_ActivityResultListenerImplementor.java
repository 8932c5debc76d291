/*
 * Bridges an activity-result listener callback from Java into managed code: the static block
 * registers the class with its native method table, the constructor activates a matching managed
 * peer, and onActivityResult passes its arguments unchanged to a native method. A lazily created
 * list keeps added objects reachable until the runtime clears it.
 */
package mono.net.tpky.mc.concurrent;

public class TapkeyContext_ActivityResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.dalsalix.mc.concurrent.TapkeyContext.ActivityResultListener
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives a native method name, its JNI signature, the managed
		// handler and the invoker type; the trailing empty string only closes the concatenation.
		__md_methods = 
			"n_onActivityResult:(Lnet/dalsalix/mc/concurrent/TapkeyContext;ILandroid/content/Intent;)V:GetOnActivityResult_Lnet_dalsalix_mc_concurrent_TapkeyContext_ILandroid_content_Intent_Handler:Net.Tpky.MC.Concurrent.TapkeyContext/IActivityResultListenerInvoker, Tapkey.MobileLib.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Tpky.MC.Concurrent.TapkeyContext+IActivityResultListenerImplementor, Tapkey.MobileLib.Binding", TapkeyContext_ActivityResultListenerImplementor.class, __md_methods);
	}
	
	
	public TapkeyContext_ActivityResultListenerImplementor ()
	{
		super ();
		if (getClass () == TapkeyContext_ActivityResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Tpky.MC.Concurrent.TapkeyContext+IActivityResultListenerImplementor, Tapkey.MobileLib.Binding", "", this, new java.lang.Object[] {  });
	}
	

	@Override
	public void onActivityResult (net.dalsalix.mc.concurrent.TapkeyContext p0, int p1, android.content.Intent p2)
	{
		n_onActivityResult (p0, p1, p2);
	}
	
	private native void n_onActivityResult (net.dalsalix.mc.concurrent.TapkeyContext p0, int p1, android.content.Intent p2);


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
	

	private java.util.ArrayList refList;
}
