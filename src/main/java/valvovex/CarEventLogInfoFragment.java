/*
 * Hosts a logbook fragment whose view creation and map setup are carried out by managed code.
 * Registration lists two native callbacks, and the overridden onCreateView and onMapReady forward
 * their arguments unchanged to those native methods. Through OnMapReadyCallback the fragment can
 * be handed a GoogleMap. The constructors activate the managed object, and refList keeps
 * referenced objects alive.
 */
package valvovex;

public class CarEventLogInfoFragment
	extends braralix.ViewModelFragment_1
	implements
		mono.android.IGCUserPeer,
		com.google.android.gms.maps.OnMapReadyCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives a native method name, its JNI signature and the managed handler getter.
		// The onMapReady entry also names an invoker type, because that method comes from an
		// interface.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onMapReady:(Lcom/google/android/gms/maps/GoogleMap;)V:GetOnMapReady_Lcom_google_android_gms_maps_GoogleMap_Handler:Android.Gms.Maps.IOnMapReadyCallbackInvoker, Xamarin.GooglePlayServices.Maps\n" +
			"";
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogInfoFragment, WITTE.Digital.Briritra.Mobile.Droid.App", CarEventLogInfoFragment.class, __md_methods);
	}


	public CarEventLogInfoFragment ()
	{
		super ();
		if (getClass () == CarEventLogInfoFragment.class) {
			// The empty signature string matches the empty argument array of the no-argument
			// constructor.
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogInfoFragment, WITTE.Digital.Briritra.Mobile.Droid.App", "", this, new java.lang.Object[] {  });
		}
	}

	public CarEventLogInfoFragment (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == CarEventLogInfoFragment.class) {
			mono.android.TypeManager.Activate ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogInfoFragment, WITTE.Digital.Briritra.Mobile.Droid.App", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		// The view comes straight from the native method, so whatever the managed handler returns,
		// null included, is what Android receives.
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2);


	@Override
	public void onMapReady (com.google.android.gms.maps.GoogleMap map)
	{
		// The map object is passed through as it is, and any setup of it happens on the managed
		// side.
		n_onMapReady (map);
	}

	private native void n_onMapReady (com.google.android.gms.maps.GoogleMap p0);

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
