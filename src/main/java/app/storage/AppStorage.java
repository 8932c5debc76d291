/*
 * Holds the app's persistent stores and brings stored data up to the current format. The
 * constructor builds a plain config store, derives a device-based secret, then puts each model
 * store in an encrypted, file-backed store behind a 100-entry cache. migrate reads the stored data
 * version, runs each upgrade step above it in ascending order, calls onMigrate on every store, and
 * records the current version. The upgrade steps move entries between old and new store files and
 * pass removed data to a MigrationListener when one is given.
 */
package app.storage;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

public class AppStorage implements StorageProvider
{
    private static final String VERSION_KEY = "dataVersion";
    /**
     * Every step in runUpgrades is guarded by a threshold at or below this value, so data already
     * at this version skips them all.
     */
    private static final int CURRENT_VERSION = 7;
    private final Context context;
    private final String secret;

    private final Store<String> configStore;
    private final Store<InternalUser> userStore;
    private final Store<CryptArtifacts> keyStore;
    private final Store<GrantDto> grantStore;
    private final Store<PushPackage.List> pushPackageStore;
    private final Store<AuthStorageData> authStore;

    /**
     * Lists every store so migrate can call onMigrate on each after an upgrade.
     */
    private final List<Store<?>> stores;

    public AppStorage(Context context)
    {
        this.context = context;
        configStore = new CachingStore<>(new PrefsStore<>(context, "config", String.class), 100);
        // Must run after configStore exists and before any EncryptedStore is built, since each
        // encrypted store derives its keys from this secret.
        secret = buildSecret(context, configStore);
        userStore = new CachingStore<>(new EncryptedStore<>(context, "userE", InternalUser.class, secret), 100);
        keyStore = new CachingStore<>(new EncryptedStore<>(context, "keyE", CryptArtifacts.class, secret), 100);
        grantStore = new CachingStore<>(new EncryptedStore<>(context, "userGrantsE", GrantDto.class, secret), 100);
        pushPackageStore = new CachingStore<>(new EncryptedStore<>(context, "pushPackageE", PushPackage.List.class, secret), 100);
        authStore = new CachingStore<>(new EncryptedStore<>(context, "authData", AuthStorageData.class, secret), 100);
        stores = Arrays.asList(configStore, userStore, keyStore, grantStore, pushPackageStore, authStore);
    }

    /**
     * Example: a stored "4" runs the <5, <6 and <7 steps, calls onMigrate(4) on each store, then
     * writes "7". A stored "7" runs nothing but rewrites the value, and "8" throws before anything
     * is written. A missing value counts as 0 and runs every step.
     */
    public void migrate(MigrationListener listener)
    {
        String dataVersionString = this.configStore.get("", VERSION_KEY);
        int dataVersion = dataVersionString == null ? 0 : Integer.parseInt(dataVersionString);

        if( dataVersion < CURRENT_VERSION )
        {
            runUpgrades(context, dataVersion, secret, listener);
            // The upgrade steps write through temporary store objects that share files with these
            // stores, so each CachingStore must drop its cache afterwards or it could return
            // entries from before the upgrade.
            for( Store<?> store : stores )
            {
                store.onMigrate(dataVersion);
            }
        }
        else if( dataVersion > CURRENT_VERSION )
        {
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }

        this.configStore.put("", VERSION_KEY, String.valueOf(CURRENT_VERSION));
    }


    /**
     * Moves only the listed keys under one id: each value is read, written to the target and
     * removed from the source. A null key set moves nothing.
     */
    private <T> void copyEntries(Store<T> source, Store<T> target, String id, Set<String> filter)
    {
        if(filter == null)
        {
            return;
        }
        for(String k : filter)
        {
            T v = source.get(id, k);
            target.put(id, k, v);
            source.remove(id, k);
        }
    }

    /**
     * Moves every key the source reports for the id, then clears the source's whole file for that
     * id. Both shown stores return a fresh set from getKeys, which lets copyEntries remove from
     * the source while iterating it.
     */
    private <T> void moveEntries(Store<T> source, Store<T> target, String id)
    {
        copyEntries(source, target, id, source.getKeys(id));
        source.clear(id);
    }

    /**
     * The blocks are checked in ascending order and do not return early, so version 0 data passes
     * through all of them. Each block sees the format the earlier ones leave behind.
     */
    private void runUpgrades(Context context, int dataVersion, String secret, MigrationListener listener)
    {
        // Drops every stored key under each user's mobile id, then all users.
        if(dataVersion < 2)
        {
            for(InternalUser user : userStore.getAll2(""))
            {
                keyStore.clear(user.getMobileId());
            }
            userStore.clear("");
        }
        if(dataVersion < 3)
        {
            // Version 3 moves plain JSON preference files into encrypted ones. Users move as
            // JsonObject, so their raw JSON is copied without binding it to InternalUser.
            Store<String> configStoreOld = new PrefsStore<>(context, "config", String.class);
            Store<JsonObject> userStoreOld = new PrefsStore<>(context, "user", JsonObject.class);
            Store<JsonObject> userStoreNew = new EncryptedStore<>(context, "userE", JsonObject.class, secret);

            Store<GrantDto> keyGrantStoreNew = new EncryptedStore<>(context, "keyGrantE", GrantDto.class, secret);
            Store<CryptArtifacts> keyStoreOld = new PrefsStore<>(context, "key", CryptArtifacts.class);

            Store<GrantDto> keyGrantStoreOld = new PrefsStore<>(context, "keyGrant", GrantDto.class);
            Store<PushPackage.List> pushPackageStoreOld = new PrefsStore<>(context, "pushPackage", PushPackage.List.class);

            Set<String> oldConfigKeys = new HashSet<>(configStoreOld.getKeys(""));
            oldConfigKeys.remove(VERSION_KEY);

            // Users move first because userStore reads the same "userE" file, so the loop below
            // already sees the moved users.
            moveEntries(userStoreOld, userStoreNew, "");
            moveEntries(keyStoreOld, keyStore, "");
            moveEntries(keyGrantStoreOld, keyGrantStoreNew, "");
            moveEntries(pushPackageStoreOld, pushPackageStore, "");

            // Key files are kept per mobile id and grant files per user id, so each user needs
            // both ids to move its remaining files.
            for(InternalUser user : userStore.getAll2(""))
            {
                moveEntries(keyStoreOld, keyStore, user.getMobileId());
                moveEntries(keyGrantStoreOld, keyGrantStoreNew, user.getId());
            }
        }
        // Version 5 removes cookies, per-user settings, old auth data and preferences, handing
        // what it removes to the listener where one is given.
        if(dataVersion < 5)
        {
            Store<String> userSettings = new EncryptedStore<>(context, "userSettingsE", String.class, secret);
            Store<String> cookieValues = new EncryptedStore<>(context, "cookieE", String.class, secret);
            Store<JsonObject> userValues = new EncryptedStore<>(context, "userE", JsonObject.class, secret);
            Store<JsonObject> authData = new EncryptedStore<>(context, "auth0E", JsonObject.class, secret);
            Store<String> prefValues = new EncryptedStore<>(context, "prefsE", String.class, secret);

            Map<String, Map<String, String>> removedUserSettings = new HashMap<>();

            // remove per-user settings and report them to the listener
            cookieValues.clear("");
            List<JsonObject> allUserData = userValues.getAll2("");
            for(JsonObject user : allUserData)
            {
                if(user == null)
                {
                    continue;
                }
                String mobileId = user.get("id").getAsString();
                if(mobileId == null)
                {
                    continue;
                }
                Map<String, String> currentSettings = new HashMap<>();
                for(String settingKey : userSettings.getKeys(mobileId))
                {
                    currentSettings.put(settingKey, userSettings.get(mobileId, settingKey));
                }
                // Users without settings are left out, and the listener is called only if some
                // user had settings. The auth and preference callbacks below run for any non-null
                // listener, even with nothing to report.
                if(!currentSettings.isEmpty())
                {
                    removedUserSettings.put(mobileId, currentSettings);
                }
                userSettings.clear(mobileId);
            }
            if(!removedUserSettings.isEmpty() && listener != null)
            {
                listener.onVersion5RemovingUserSettings(removedUserSettings);
            }

            // filter auth data
            List<String> authDataRemoved = new ArrayList<>();
            for(JsonObject user : allUserData)
            {
                if(user == null)
                {
                    continue;
                }
                String mobileId = user.get("id").getAsString();
                if(mobileId == null)
                {
                    continue;
                }

                // The string is captured after "email" is added but before "ipUserName" is
                // removed, so the listener sees both fields. For example,
                // {"id":"m1","ipUserName":"u"} is reported with both fields and stored as
                // {"id":"m1","email":"u"}.
                if(user.has("ipUserName"))
                {
                    user.add("email", user.get("ipUserName"));
                }
                authDataRemoved.add(user.toString());
                if(user.has("ipUserName"))
                {
                    user.remove("ipUserName");
                }

                userValues.put("", mobileId, user);

                // Each migrated user gets a new authStore entry under its mobile id holding this
                // placeholder value.
                AuthStorageData authStorageData = new AuthStorageData("invalid-needs-refresh");
                authStore.put("", mobileId, authStorageData);
            }

            Map<String, String> refreshTokens = new HashMap<>();
            // Collects the "refresh_token" string of every old auth entry, keyed by that entry's
            // key.
            for(String key : authData.getKeys(""))
            {
                JsonObject value = authData.get("", key);
                refreshTokens.put(key, value.get("refresh_token").getAsString());
            }
            if(listener != null)
            {
                listener.onVersion5RemovingAuthData(authDataRemoved, refreshTokens);
            }
            // The old auth file is cleared only after the listener has received the tokens.
            authData.clear("");

            // filter preferences
            HashMap<String, String> preferences = new HashMap<>();
            for(String key : prefValues.getKeys(""))
            {
                preferences.put(key, prefValues.get("", key));
            }
            if(listener != null)
            {
                listener.onVersion5RemovingPreferences(preferences);
            }
            prefValues.clear("");
        }
        if(dataVersion < 6)
        {
            Store<JsonObject> userStoreNew = new EncryptedStore<>(context, "userE", JsonObject.class, secret);
            for(JsonObject user: userStoreNew.getAll2(""))
            {
                if(user == null)
                {
                    continue;
                }
                String mobileId = user.get("id").getAsString();
                if(mobileId == null)
                {
                    continue;
                }
                // Renames "email" to "identifier" unless "identifier" already exists; a user with
                // both keeps both. After the version 5 step, this turns {"ipUserName":"u"} into
                // {"identifier":"u"}.
                if(!user.has("identifier") && user.has("email"))
                {
                    user.add("identifier", user.get("email"));
                    user.remove("email");
                }
                userStoreNew.put("", mobileId, user);
            }

        }
        // Version 7 embeds each key's grant in its CryptArtifacts, then moves the user's grants
        // from the "keyGrantE" file to grantStore.
        if(dataVersion < 7)
        {
            Store<GrantDto> keyGrantStoreNew = new EncryptedStore<>(context, "keyGrantE", GrantDto.class, secret);
            for(InternalUser user: userStore.getAll2(""))
            {
                String mobileId = user.getMobileId();
                String id = user.getId();
                for(CryptArtifacts artifacts : keyStore.getAll2(mobileId))
                {
                    if(artifacts.getGrant() != null)
                    {
                        continue;
                    }

                    String grantId = artifacts.getGrantId();
                    // A key without a grant id is treated like one whose grant is missing and is
                    // removed.
                    GrantDto grant = grantId == null ? null : keyGrantStoreNew.get(id, grantId);
                    if(grant == null)
                    {
                        // No stored grant for this key: remove the key.
                        getKeyStore().remove(mobileId, artifacts.getLockId());
                        continue;
                    }

                    // The key is rewritten under the same mobile id and lock id, now carrying its
                    // grant.
                    artifacts.setGrant(grant);
                    keyStore.put(mobileId, artifacts.getLockId(), artifacts);
                }

                // Grants are keyed by user id, not mobile id, which matches where the version 3
                // step put them.
                moveEntries(keyGrantStoreNew, grantStore, id);
                keyGrantStoreNew.clear(id);
            }

        }
    }

    /**
     * A different secret would give different keys and file names in EncryptedStore, so existing
     * encrypted entries could no longer be found.
     */
    private static String buildSecret(Context context, Store<String> configStore)
    {
        // The secret is derived from the device's ANDROID_ID.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return "pwd" + deviceId;
    }

    @Override
    public Store<AuthStorageData> getAuthStore()
    {
        return authStore;
    }

    @Override
    public Store<GrantDto> getGrantStore()
    {
        return grantStore;
    }

    @Override
    public Store<PushPackage.List> getPushPackageStore()
    {
        return pushPackageStore;
    }

    @Override
    public Store<InternalUser> getUserStore()
    {
        return userStore;
    }

    @Override
    public Store<CryptArtifacts> getKeyStore()
    {
        return keyStore;
    }
}
