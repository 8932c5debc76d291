/*
 * Holds the outcome of a command as an overall CommandResultCode, response data typed only as
 * Object, and a list of per-user results, each tagged with a user id. The constructors store every
 * argument as given, so the list is the caller's own list object and may be null. Nothing here
 * links the overall code to the per-user codes.
 */
package com.zallevo.mobile.model;

import java.util.List;

/**
 * Outcome of a command sent to a lock: an overall code, the lock's response data, and one result
 * per user the command was sent for.
 */
public class CommandResult {

    /**
     * Overall outcome codes, a set separate from the per-user codes below:
     * Unauthorized_NotYetValid and LockVersionTooOld exist only here.
     */
    public enum CommandResultCode {
        Ok,
        Unauthorized,
        Unauthorized_NotYetValid,
        ServerCommunicationError,
        UnknownTagType,
        LockDateTimeInvalid,
        WrongLockMode,
        LockVersionTooOld,
        LockVersionTooYoung,
        LockNotFullyAssembled,
        LockCommunicationError,
        UserSpecificError,
        TechnicalError
    }

    private final CommandResultCode commandResultCode;
    /**
     * Typed only as Object, so a caller must know which command was sent before casting it.
     */
    private final Object responseData;
    private final List<UserCommandResult> userCommandResults;

    public CommandResult(CommandResultCode commandResultCode, Object responseData, List<UserCommandResult> userCommandResults) {
        this.commandResultCode = commandResultCode;
        this.responseData = responseData;
        this.userCommandResults = userCommandResults;
    }

    public CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public List<UserCommandResult> getUserCommandResults() {
        return userCommandResults;
    }

    /**
     * The part of the outcome that concerns one user.
     */
    public static class UserCommandResult {

        /**
         * Per-user codes: ReauthenticationRequired, BindingError and UnauthorizedAtThisTime exist
         * only at this level, and Unauthorized_NotYetValid does not.
         */
        public enum UserCommandResultCode {
            Ok,
            Unauthorized,
            UnauthorizedAtThisTime,
            ServerCommunicationError,
            BindingError,
            LockNotFullyAssembled,
            ReauthenticationRequired,
            LockDateTimeInvalid,
            TechnicalError
        }

        private final UserCommandResultCode userCommandResultCode;
        private final Object responseData;
        /**
         * Identifies which user's key this part of the outcome concerns.
         */
        private final String userId;

        public UserCommandResult(UserCommandResultCode userCommandResultCode, Object responseData, String userId) {
            this.userCommandResultCode = userCommandResultCode;
            this.responseData = responseData;
            this.userId = userId;
        }

        public UserCommandResultCode getUserCommandResultCode() {
            return userCommandResultCode;
        }

        public Object getResponseData() {
            return responseData;
        }

        public String getUserId() {
            return userId;
        }
    }
}
