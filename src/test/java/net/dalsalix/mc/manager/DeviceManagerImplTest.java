/*
 * Checks that DeviceManagerImpl builds its ClientInfo from the running build and app, and reports
 * the locale set by the Robolectric qualifiers.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import net.dalsalix.mc.model.ClientInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The qualifier sets the language and region, which the manager must report as the tag "de-AT".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rAT")
public class DeviceManagerImplTest {

    @Test
    public void reportsBuildLocaleAndVersionCode() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManagerImpl deviceManager = new DeviceManagerImpl(app);

        ClientInfo info = deviceManager.getClientInfo();
        // The platform version is the release string and the SDK level joined with a comma and a
        // space.
        assertEquals(Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT, info.getPlatformVersion());
        assertEquals(app.getPackageName(), info.getPackageId());
        assertEquals(1, info.getSdkVersionCode());
        assertEquals("de-AT", deviceManager.getLocale());
    }
}
