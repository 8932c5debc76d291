/*
 * Forwards permission-request results from Java to managed code: loading the class registers it
 * and its one native method with the Mono runtime, and each onRequestPermissionResult call passes
 * its int, string array and int array unchanged to that native method.
 */
package mono.net.tpky.mc.concurrent;

public class TapkeyContext_PermissionResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.dalsalix.mc.concurrent.TapkeyContext.PermissionResultListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRequestPermissionResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionResult_IarrayLjava_lang_String_arrayIHandler:Net.Tpky.MC.Concurrent.TapkeyContext/IPermissionResultListenerInvoker, Tapkey.MobileLib.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Tpky.MC.Concurrent.TapkeyContext+IPermissionResultListenerImplementor, Tapkey.MobileLib.Binding", TapkeyContext_PermissionResultListenerImplementor.class, __md_methods);
	}
	
	
	public TapkeyContext_PermissionResultListenerImplementor ()
	{
		super ();
		// The exact-class check means only direct instances activate this managed peer here; a
		// subclass constructor is left to activate its own type.
		if (getClass () == TapkeyContext_PermissionResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Tpky.MC.Concurrent.TapkeyContext+IPermissionResultListenerImplementor, Tapkey.MobileLib.Binding", "", this, new java.lang.Object[] {  });
	}
	

	@Override
	public void onRequestPermissionResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionResult (p0, p1, p2);
	}
	
	private native void n_onRequestPermissionResult (int p0, java.lang.String[] p1, int[] p2);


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
		// A null list means no reference was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
	

	private java.util.ArrayList refList;
}
