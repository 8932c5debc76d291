package valvovex;

/**
 * Gives a managed list-item view holder a Java peer that wraps a single item View. Registration
 * runs when the class loads. The constructor passes the view to the inherited ViewHolder and then
 * activates the managed object with it. refList keeps objects reachable for the runtime.
 */
public class CarEventLogItemViewHolder
	extends crc64fc6626242feaf6f0.ViewHolder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogItemViewHolder, WITTE.Digital.Briritra.Mobile.Droid.App", CarEventLogItemViewHolder.class, __md_methods);
	}


	public CarEventLogItemViewHolder (android.view.View view)
	{
		super (view);
		// Only an instance whose class is exactly this one triggers activation here.
		if (getClass () == CarEventLogItemViewHolder.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogItemViewHolder, WITTE.Digital.Briritra.Mobile.Droid.App", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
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
		if (refList != null)
			refList.clear ();
	}
}
