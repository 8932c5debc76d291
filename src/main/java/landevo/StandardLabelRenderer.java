/*
 * Gives a managed label renderer a Java peer that extends LabelRenderer. Loading the class
 * registers it with the Mono runtime. A constructor call runs the view constructor first and then
 * activates the managed object, so that object sees an already-built view. Objects passed to
 * monodroidAddReference stay strongly held until monodroidClearReferences empties the list.
 */
package landevo;

public class StandardLabelRenderer
	extends crc64ee486da937c010f4.LabelRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// With an empty method table, every view behaviour comes from the inherited LabelRenderer.
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.StandardLabelRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", StandardLabelRenderer.class, __md_methods);
	}


	public StandardLabelRenderer (android.content.Context context)
	{
		super (context);
		// A subclass instance fails this class comparison, so the constructor does not activate
		// this managed type for it.
		if (getClass () == StandardLabelRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.StandardLabelRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

	public StandardLabelRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == StandardLabelRenderer.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.StandardLabelRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}

	public StandardLabelRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == StandardLabelRenderer.class) {
			// The int argument is boxed into the array, and its parameter type is listed as
			// System.Int32 to match.
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Renderers.StandardLabelRenderer, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}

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
		// Calling clear before any reference was added does nothing, because the null check skips
		// it.
		if (refList != null)
			refList.clear ();
	}
}
