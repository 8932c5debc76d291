/*
 * Gives a managed button renderer a Java peer that Android can construct. The static block
 * registers the class with the Mono runtime. Each constructor builds the inherited ButtonRenderer
 * view and then asks the runtime to create the matching managed object from the same arguments.
 * The refList field keeps Java objects reachable for the managed side until the runtime clears
 * them.
 */
package landevo;

public class CustomButtonRenderer
	extends crc643f46942d9dd1fff9.ButtonRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// No Java method is routed to managed code here, so the string is empty, but it still has
		// to be passed to registration.
		__md_methods = 
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomButtonRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", CustomButtonRenderer.class, __md_methods);
	}


	public CustomButtonRenderer (android.content.Context context)
	{
		super (context);
		// The exact-class check skips activation when this constructor runs for a subclass
		// instance.
		if (getClass () == CustomButtonRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomButtonRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

	public CustomButtonRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomButtonRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomButtonRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}

	public CustomButtonRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CustomButtonRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomButtonRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so a peer that never gets a reference allocates
		// nothing; clearing empties it but keeps it for later additions.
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
