/*
 * Checks AppStorage against real shared-preference files under Robolectric. One test checks that
 * its stores persist across new AppStorage instances, keep entries of different first keys apart,
 * and write neither values nor ids readably into any file. Another seeds the old stores of data
 * version 2 through raw PrefsStore instances and runs migrate, then checks the moved user, key and
 * grant entries, the users reported to the listener and the saved version. A third checks that a
 * stored version newer than the supported one is refused and left unchanged.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    /**
     * Robolectric gives each test a fresh application, so preferences written by one test do not
     * reach the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static CryptArtifacts key(String keyId, String lockId, String grantId) {
        // Builds a key for lockId with the given key and grant ids; the other fields are constant
        // or null.
        return new CryptArtifacts(keyId, new byte[]{1, 2}, new byte[]{3, 4}, lockId, null, grantId, null);
    }

    @Test
    public void entriesSurviveAFreshStorageStayApartByIdAndAreNotStoredInPlain() throws Exception {
        AppStorage storage = new AppStorage(context);
        storage.getUserStore().put("", "mobile-1", new InternalUser("mobile-1", "user-1", "alice@example.org"));
        storage.getKeyStore().put("mobile-1", "lock-A", key("key-one", "lock-A", "grant-1"));
        storage.getKeyStore().put("mobile-2", "lock-A", key("key-two", "lock-A", "grant-2"));

        // A second instance can only read what the first persisted, so these checks cover storage
        // rather than in-memory state.
        AppStorage fresh = new AppStorage(context);
        assertEquals("user-1", fresh.getUserStore().get("", "mobile-1").getId());
        assertEquals("key-one", fresh.getKeyStore().get("mobile-1", "lock-A").getKeyId());
        assertEquals("key-two", fresh.getKeyStore().get("mobile-2", "lock-A").getKeyId());
        // getAll2 is scoped by its argument, so the key of mobile-1 at the same lock must not
        // count.
        assertEquals(1, fresh.getKeyStore().getAll2("mobile-2").size());
        // Clearing one scope must leave the other scope's key in place, read here through yet
        // another new instance.
        fresh.getKeyStore().clear("mobile-2");
        assertEquals("key-one", new AppStorage(context).getKeyStore().get("mobile-1", "lock-A").getKeyId());

        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        assertTrue(files != null && files.length > 0);
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Every value and id written above must appear neither in file contents nor in file
            // names.
            for (String plain : new String[]{"alice@example.org", "mobile-1", "user-1", "lock-A", "key-one", "grant-1"}) {
                assertFalse(file.getName() + " holds " + plain, text.contains(plain) || file.getName().contains(plain));
            }
        }
    }

    @Test
    public void migrateMovesOldEntriesReportsAndSavesVersion7() {
        PrefsStore<String> config = new PrefsStore<>(context, "config", String.class);
        // Marks the seeded stores as data version 2, so migrate must carry them to version 7.
        config.put("", "dataVersion", "2");
        JsonObject oldUser = new JsonObject();
        oldUser.addProperty("id", "mobile-1");
        oldUser.addProperty("userId", "user-1");
        // Old users keep the name under ipUserName; after migration it must appear as identifier.
        oldUser.addProperty("ipUserName", "alice@example.org");
        new PrefsStore<>(context, "user", JsonObject.class).put("", "mobile-1", oldUser);
        PrefsStore<CryptArtifacts> oldKeys = new PrefsStore<>(context, "key", CryptArtifacts.class);
        oldKeys.put("mobile-1", "lock-A", key("key-one", "lock-A", "grant-1"));
        // This key's grant is never seeded, so the migration must drop the key rather than move
        // it.
        oldKeys.put("mobile-1", "lock-B", key("key-two", "lock-B", "grant-missing"));
        new PrefsStore<>(context, "keyGrant", GrantDto.class)
                .put("user-1", "grant-1", new GrantDto("grant-1", null, null, "lock-A", "Door", "Owner"));

        List<String> reportedUsers = new ArrayList<>();
        new AppStorage(context).migrate(new MigrationListener() {
            @Override
            public void onVersion5RemovingUserSettings(Map<String, Map<String, String>> userSettings) {
            }

            @Override
            public void onVersion5RemovingAuthData(List<String> users, Map<String, String> refreshTokens) {
                // The version 5 step reports the users whose auth data is removed; the checks
                // below expect one entry containing the old ipUserName value.
                reportedUsers.addAll(users);
            }

            @Override
            public void onVersion5RemovingPreferences(Map<String, String> preferences) {
            }
        });

        assertEquals(1, reportedUsers.size());
        assertTrue(reportedUsers.get(0).contains("alice@example.org"));
        assertEquals("7", config.get("", "dataVersion"));
        // The old key entries must be gone once they have been moved.
        assertTrue(oldKeys.getKeys("mobile-1").isEmpty());

        AppStorage storage = new AppStorage(context);
        InternalUser user = storage.getUserStore().get("", "mobile-1");
        assertEquals("alice@example.org", new Gson().toJsonTree(user).getAsJsonObject().get("identifier").getAsString());
        assertEquals("user-1", user.getId());
        assertEquals("grant-1", storage.getKeyStore().get("mobile-1", "lock-A").getGrant().getId());
        assertNull(storage.getKeyStore().get("mobile-1", "lock-B"));
        assertEquals("Door", storage.getGrantStore().get("user-1", "grant-1").getBoundLockTitle());
        // Migration must also leave an auth entry under the migrated user's id.
        assertTrue(storage.getAuthStore().getKeys("").contains("mobile-1"));
    }

    @Test
    public void migrateRefusesANewerStoredVersion() {
        PrefsStore<String> config = new PrefsStore<>(context, "config", String.class);
        config.put("", "dataVersion", "8");
        try {
            // Version 8 is newer than the 7 that migrate writes, so migrate must throw
            // UnsupportedOperationException.
            new AppStorage(context).migrate(null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // The stored version must stay 8 and must not be lowered.
        assertEquals("8", config.get("", "dataVersion"));
    }
}
