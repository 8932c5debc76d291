/*
 * Gives access to the five typed stores the app uses: auth data, keys, push packages, users and
 * grants.
 */
package app.storage;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

public interface StorageProvider
{
    Store<AuthStorageData> getAuthStore();

    Store<CryptArtifacts> getKeyStore();
    Store<PushPackage.List> getPushPackageStore();
    Store<InternalUser> getUserStore();

    Store<GrantDto> getGrantStore();
}
