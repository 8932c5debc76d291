package tormevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;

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
 * Each generated wrapper hands itself to the Mono runtime: registered when its class loads, activated
 * with its constructor's arguments when it is built.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratedWrappersTest {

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
	public void wrappersRegisterAndActivate ()
	{
		Context context = RuntimeEnvironment.getApplication ();

		MainApplication application = new MainApplication ();
		assertSame (application, MonoPackageManager.context);
		ApplicationRegistration.registerApplications ();
		registration (MainApplication.class);
		registration (crc643d9730c803725ede.TapkeyServiceApplication.class);

		activation (new StartupActivity ());
		assertEquals (7, ((Object[]) activation (new CarEventLogInfoFragment (7))[3])[0]);
		activation (new CarEventLogListAdapter ());
		assertSame (context, ((Object[]) activation (new CustomButtonRenderer (context))[3])[0]);
	}
}
