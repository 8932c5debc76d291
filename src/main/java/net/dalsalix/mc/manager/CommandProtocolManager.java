/*
 * Defines the contract for building and running lock commands. Crypt artifact providers supply
 * per-user key material and push records for a lock, and message providers turn a session into
 * command message records and parse the lock's responses. A CommandTarget runs those providers for
 * one user. executeCommandAsync and syncLockAsync each take a target, a session and a list of
 * artifact providers, and the two create*CryptArtifactsProvider methods build such lists.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.utils.DynamicCommand;

import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public interface CommandProtocolManager {
    interface CryptArtifactsProvider {
        /**
         * Returns user and pending-result pairs for the given lock, lockSC and session, so callers
         * can wait on each user's artifacts separately.
         */
        List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long lockSC, Session session, CancellationToken cancellationToken);
        void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts);

        /**
         * Reading and confirming push records are separate calls, so records can be read without
         * being confirmed.
         */
        List<PushPackage> getPushRecords(byte[] lockId);
        void confirmPushRecords(byte[] lockId);
    }

    interface CommandNdefMessageProvider {
        /**
         * maxCommandRecordsSize is a boxed Integer, so callers may pass null. Implementations may
         * throw any checked exception.
         */
        List<byte[]> getCommandMessageRecords(Session session, Integer maxCommandRecordsSize) throws Exception;
        Object parseResponses(List<? extends Entity> responseMessageRecords);
        CertificateStore getCertificateStore();
        void confirmCommand();
    }

    interface CommandTarget {
        Promise<CommandResult.UserCommandResult> executeCommandAsync(
                Session session,
                InternalUser user,
                List<? extends CommandNdefMessageProvider> commandNdefMessageProviders,
                CancellationToken cancellationToken);
    }

    interface CryptArtifactsAndNdefMessages {
        CryptArtifacts getCryptArtifacts();
        List<CommandNdefMessageProvider> getNdefMessages();
    }

    interface CryptArtifactsAndUserCommandResult {
        CryptArtifacts getCryptArtifacts();
        CommandResult.UserCommandResult getUserCommandResult();
    }

    /**
     * Pairs a user with artifacts that resolve later. Both fields are set only by the constructor.
     */
    class UserCryptArtifacts {
        private InternalUser user;
        private Promise<CryptArtifactsResult> cryptArtifactsPromise;

        public UserCryptArtifacts(InternalUser user, Promise<CryptArtifactsResult> cryptArtifactsPromise) {
            this.user = user;
            this.cryptArtifactsPromise = cryptArtifactsPromise;
        }

        public Promise<CryptArtifactsResult> getCryptArtifactsPromise() {
            return cryptArtifactsPromise;
        }

        public InternalUser getUser() {
            return user;
        }

        /**
         * Immutable result that carries the artifacts together with the nothingNew flag.
         */
        public static class CryptArtifactsResult {
            private final CryptArtifacts cryptArtifacts;
            private final boolean nothingNew;

            public CryptArtifactsResult(CryptArtifacts cryptArtifacts, boolean nothingNew) {
                this.cryptArtifacts = cryptArtifacts;
                this.nothingNew = nothingNew;
            }

            public CryptArtifacts getCryptArtifacts() {
                return cryptArtifacts;
            }

            public boolean isNothingNew() {
                return nothingNew;
            }
        }
    }

    TapkeyRecord createSimpleCommandRecord(
            int sequenceNumber,
            Command command)
            throws ProtocolException;

    /**
     * forcePlaceholder is passed through to command construction, and failures surface as
     * CommandExecutionException.
     */
    CryptArtifactsAndNdefMessages createCommandNdef(
            PublicState publicState,
            Command command,
            InternalUser user,
            CryptArtifacts cryptArtifacts,
            boolean forcePlaceholder)
            throws CommandExecutionException;

    Promise<CommandResult> executeCommandAsync(
            CommandTarget commandTarget,
            Session session,
            DynamicCommand command,
            List<CryptArtifactsProvider> cryptArtifactsProviders,
            CancellationToken cancellationToken);

    Promise<Void> syncLockAsync(CommandTarget target, Session session, List<CryptArtifactsProvider> cryptArtifactsProviders, CancellationToken cancellationToken);

    List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider();

    List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(CryptArtifacts cryptArtifacts);
}
