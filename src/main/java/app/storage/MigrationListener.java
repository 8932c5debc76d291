package app.storage;

import java.util.List;
import java.util.Map;

/**
 * Receives the data that AppStorage.migrate deletes on the way to version 5, before it is
 * deleted.
 */
public interface MigrationListener
{
    /**
     * Settings per mobile id.
     */
    void onVersion5RemovingUserSettings(Map<String, Map<String, String>> userSettings);

    /**
     * The stored user records as JSON, and the refresh token per stored auth key.
     */
    void onVersion5RemovingAuthData(List<String> users, Map<String, String> refreshTokens);

    void onVersion5RemovingPreferences(Map<String, String> preferences);
}
