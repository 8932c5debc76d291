/*
 * Gives a managed map renderer a Java peer built on the inherited MapRenderer view. The class is
 * registered with the Mono runtime once, when it loads. Each constructor then activates the
 * managed counterpart with the same arguments. refList holds objects the runtime asks this peer to
 * keep alive.
 */
package landevo;

public class CustomMapRenderer
	extends crc648aad9efe354a1d8f.MapRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registration binds this Java class to the managed type named in the string. The empty
		// method table means no callbacks are redirected.
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomMapRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", CustomMapRenderer.class, __md_methods);
	}


	public CustomMapRenderer (android.content.Context context)
	{
		super (context);
		// The activation happens only when the object's runtime class is exactly this one, not a
		// subclass.
		if (getClass () == CustomMapRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomMapRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

	public CustomMapRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomMapRenderer.class) {
			// The second string lists the managed parameter types, separated by colons, in the
			// same order as the argument array.
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomMapRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}

	public CustomMapRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CustomMapRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.CustomMapRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation means the field stays null until the first reference arrives, which is why
		// the clear method tests for null.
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
