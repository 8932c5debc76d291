package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.FirmwarePackage;

/**
 * Fetches lock firmware from the backend.
 */
public interface FirmwareManager {

    /**
     * Resolves with the firmware the backend offers for the manufacturer and lock type, of at
     * least the given version (null for any), with its content.
     */
    Promise<FirmwarePackage> downloadFirmwareContentAsync(String manufacturerId, String type, String requiredMinVersion, CancellationToken cancellationToken);
}
