/*
 * Registers two Java application classes with the Mono runtime, pairing each managed type name
 * with its Java class and native method table so that calls on those classes can reach managed
 * code.
 */
package mono.android.app;

public class ApplicationRegistration {
	public static void registerApplications ()
	{
		
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.App.MainApplication, WITTE.Digital.Briritra.Mobile.Droid.App, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", tormevel.MainApplication.class, tormevel.MainApplication.__md_methods);
		mono.android.Runtime.register ("WITTE.Digital.Briritra.Mobile.Droid.Core.Tk.TapkeyServiceApplication, WITTE.Digital.Briritra.Mobile.Droid.Core.Tk, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", crc643d9730c803725ede.TapkeyServiceApplication.class, crc643d9730c803725ede.TapkeyServiceApplication.__md_methods);
	}
}
