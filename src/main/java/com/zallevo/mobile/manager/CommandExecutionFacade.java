package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;

/**
 * Runs the lock protocol over a connection to a lock that the caller has opened.
 */
public interface CommandExecutionFacade {

    /**
     * Reads the lock's public state; no keys are needed. The session holds it.
     */
    Promise<Session> queryPublicStateAsync(AsyncDataConnection connection, CancellationToken cancellationToken);

    /**
     * Sends the command under the key of each signed-in user who holds one for this lock.
     */
    Promise<CommandResult> executeStandardCommandAsync(AsyncDataConnection connection, Command command, CancellationToken cancellationToken);

    /**
     * Sends the firmware in chunks of the package's chunk size, with at most maxParallelUpgrades
     * chunks unanswered, reporting progress after each chunk; then has the lock activate it.
     */
    Promise<Void> upgradeFirmware(AsyncDataConnection connection, FirmwarePackage firmwarePackage, int maxParallelUpgrades,
                                  Action1<FirmwareUpgradeProgress, RuntimeException> onProgress, CancellationToken cancellationToken);

    class FirmwareUpgradeProgress {
        private final int nofChunksCompleted;
        private final float progress;
        private final boolean activationStarted;

        public FirmwareUpgradeProgress(int nofChunksCompleted, float progress, boolean activationStarted) {
            this.nofChunksCompleted = nofChunksCompleted;
            this.progress = progress;
            this.activationStarted = activationStarted;
        }

        public int getNofChunksCompleted() {
            return nofChunksCompleted;
        }

        public float getProgress() {
            return progress;
        }

        public boolean hasActivationStarted() {
            return activationStarted;
        }
    }
}
