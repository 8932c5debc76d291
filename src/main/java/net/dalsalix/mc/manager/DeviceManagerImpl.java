/*
 * Reports facts about the Android device and the app: a ClientInfo built from package info and a
 * version resource, the secure Android id, a display name, a locale tag, OS build data and
 * keyguard state. Each method reads the context, Build or Locale again on every call, and nothing
 * is cached.
 */
package net.dalsalix.mc.manager;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.utils.Log;

/**
 * Manages device specific features
 */
public class DeviceManagerImpl implements DeviceManager {
    private static final String TAG = "DeviceManagerImpl";

    /**
     * Holds the Application rather than an Activity, so the context lives as long as the process.
     */
    private Context appContext;

    public DeviceManagerImpl(Application app) {
        appContext = app;
    }

    @Nullable
    private static String buildLocaleStr(@Nullable Locale locale) {
        if (locale == null)
            return null;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (country != null && !"".equals(locale.getCountry())) {
            language += "-" + country;
        }
        return language;
    }

    @NonNull
    @Override
    public ClientInfo getClientInfo() {

        // Both values stay null if the package lookup fails, and ClientInfo is still built with
        // them.
        String packageId = null;
        String clientVersion = null;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            packageId = info.packageName;
            // API 28 and later use getLongVersionCode, while older versions read the int
            // versionCode field. Either way the result is a decimal string.
            clientVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Long.toString(info.getLongVersionCode()) : Integer.toString(info.versionCode);
        } catch (Exception ignored) {
        }

        return new ClientInfo(
                "Android",
                Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT,
                packageId,
                Integer.parseInt(appContext.getString(R.string.tk_version_code)),
                clientVersion,
                "native"
        );
    }

    @Override
    public String getDeviceId() {
        try {
            // Any failure reading the setting returns null instead of throwing.
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: "Acme" with model "Acme X1" gives "Acme X1", while
        // model "X1" gives "Acme X1". The prefix check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Nullable
    @Override
    public String getLocale() {
        return buildLocaleStr(Locale.getDefault());
    }

    @Nullable
    @Override
    public String getOSBuildNumber() {
        return Build.FINGERPRINT;
    }

    @Nullable
    @Override
    public String getOsReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * checks if device is locked with a password, pin or pattern code
     *
     * @return true when the device is protected
     */
    @Override
    public boolean isDeviceProtected() {
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // API 23 and later ask isDeviceSecure directly. Older versions treat an enabled pattern
        // setting (value 1) as protected. Otherwise, or when the setting is missing, they fall
        // back to isKeyguardSecure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        } else {
            try {
                int pattern = Settings.Secure.getInt(appContext.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED);
                if (pattern == 1) {
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "failed check if device is protected", e);
            }
            return keyguardManager.isKeyguardSecure();
        }
    }

    /**
     * checks if the device currently shows the lock screen and restricts input.
     *
     * @return true when the user is in the lock screen, false otherwise
     */
    @Override
    public boolean isInLockScreen() {
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}
