package tormevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.util.ArrayList;
import java.util.List;

import landevo.CustomButtonRenderer;
import mono.MonoPackageManager;
import mono.android.TypeManager;
import mono.android.app.ApplicationRegistration;
import valvovex.CarEventLogInfoFragment;
import valvovex.CarEventLogListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each generated wrapper hands itself to the Mono runtime with the managed name and signature it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratedWrappersTest {

	private static final String APP = ", WITTE.Digital.Briritra.Mobile.Droid.App";

	private static Object[] registration (Class<?> javaType)
	{
		for (Object[] r : new ArrayList<> (mono.android.Runtime.registrations))
			if (r[1] == javaType)
				return r;
		throw new AssertionError ("not registered: " + javaType);
	}

	private static Object[] activation (Object instance)
	{
		for (Object[] a : new ArrayList<> (TypeManager.activations))
			if (a[2] == instance)
				return a;
		throw new AssertionError ("not activated: " + instance);
	}

	@Test
	public void wrappersRegisterAndActivateWithTheirManagedNames ()
	{
		Context context = RuntimeEnvironment.getApplication ();

		MainApplication application = new MainApplication ();
		assertSame (application, MonoPackageManager.context);
		ApplicationRegistration.registerApplications ();
		assertEquals ("WITTE.Digital.Briritra.Mobile.Droid.App.MainApplication" + APP + ", Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				registration (MainApplication.class)[0]);
		assertTrue (((String) registration (MainApplication.class)[2]).startsWith ("n_onCreate:()V:GetOnCreateHandler\n"));
		registration (crc643d9730c803725ede.TapkeyServiceApplication.class);

		StartupActivity activity = new StartupActivity ();
		assertEquals ("WITTE.Digital.Briritra.Mobile.Droid.App.StartupActivity" + APP, registration (StartupActivity.class)[0]);
		assertEquals ("WITTE.Digital.Briritra.Mobile.Droid.App.StartupActivity" + APP, activation (activity)[0]);
		assertEquals ("", activation (activity)[1]);

		CarEventLogInfoFragment fragment = new CarEventLogInfoFragment (7);
		assertEquals ("System.Int32, mscorlib", activation (fragment)[1]);
		assertEquals (7, ((Object[]) activation (fragment)[3])[0]);
		assertTrue (((String) registration (CarEventLogInfoFragment.class)[2]).contains ("n_onMapReady:(Lcom/google/android/gms/maps/GoogleMap;)V"));

		CarEventLogListAdapter adapter = new CarEventLogListAdapter ();
		assertEquals ("WITTE.Digital.Briritra.Mobile.Droid.App.Spaces.Logbook.CarEventLogListAdapter" + APP, activation (adapter)[0]);

		CustomButtonRenderer renderer = new CustomButtonRenderer (context);
		assertEquals ("Android.Content.Context, Mono.Android", activation (renderer)[1]);
		assertSame (context, ((Object[]) activation (renderer)[3])[0]);

		// Only the exact class activates: the subclass constructors above activated no base peer.
		List<Object> activated = new ArrayList<> ();
		for (Object[] a : new ArrayList<> (TypeManager.activations))
			if (a[2] == activity || a[2] == fragment || a[2] == adapter || a[2] == renderer)
				activated.add (a[2]);
		assertEquals (4, activated.size ());
	}
}
