/*
 * Relays WebSocket listener events from Java to managed code: the static block registers four
 * callbacks with the Mono runtime, the constructor activates the managed peer, and onConnect,
 * onDisconnect, onError and onMessage each hand their arguments straight to a matching native
 * method. Nothing here switches threads, so each callback reaches managed code on the caller's
 * thread.
 */
package mono.net.tpky.mc.relay;

public class WebSocket_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.dalsalix.mc.relay.WebSocket.Listener
{
	public static final String __md_methods;
	static {
		// There is one entry per callback, in the same name, signature, handler and invoker form;
		// each native method name here must match a private native declaration below for the
		// runtime to bind it.
		__md_methods = 
			"n_onConnect:()V:GetOnConnectHandler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.MobileLib.Binding\n" +
			"n_onDisconnect:(ILjava/lang/String;)V:GetOnDisconnect_ILjava_lang_String_Handler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.MobileLib.Binding\n" +
			"n_onError:(Lnet/dalsalix/mc/model/ValidityError;)V:GetOnError_Lnet_dalsalix_mc_model_ValidityError_Handler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.MobileLib.Binding\n" +
			"n_onMessage:(Ljava/lang/String;)V:GetOnMessage_Ljava_lang_String_Handler:Net.Tpky.MC.Relay.IWebSocketListenerInvoker, Tapkey.MobileLib.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Tpky.MC.Relay.IWebSocketListenerImplementor, Tapkey.MobileLib.Binding", WebSocket_ListenerImplementor.class, __md_methods);
	}
	
	
	public WebSocket_ListenerImplementor ()
	{
		super ();
		if (getClass () == WebSocket_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Tpky.MC.Relay.IWebSocketListenerImplementor, Tapkey.MobileLib.Binding", "", this, new java.lang.Object[] {  });
	}
	

	@Override
	public void onConnect ()
	{
		n_onConnect ();
	}
	
	private native void n_onConnect ();


	@Override
	public void onDisconnect (int p0, java.lang.String p1)
	{
		n_onDisconnect (p0, p1);
	}
	
	private native void n_onDisconnect (int p0, java.lang.String p1);


	@Override
	public void onError (net.dalsalix.mc.model.ValidityError p0)
	{
		n_onError (p0);
	}
	
	private native void n_onError (net.dalsalix.mc.model.ValidityError p0);


	@Override
	public void onMessage (java.lang.String p0)
	{
		n_onMessage (p0);
	}
	
	private native void n_onMessage (java.lang.String p0);


	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Added objects stay strongly referenced from this instance, and so stay reachable by the
		// Java collector, until monodroidClearReferences empties the list.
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
