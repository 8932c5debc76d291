package com.briritra.tapkeywrapperlib;

/**
 * Outcome of a lock command as the app sees it: code 0 means the lock executed it, the response
 * data the lock returned, and one result per user the command was sent for.
 */
public class CommandResult {

    private final int commandResultCode;
    private final Object responseData;
    private final UserCommandResult[] userCommandResults;

    public CommandResult(int commandResultCode, Object responseData, UserCommandResult[] userCommandResults) {
        this.commandResultCode = commandResultCode;
        this.responseData = responseData;
        this.userCommandResults = userCommandResults;
    }

    public int getCommandResultCode() {
        return commandResultCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public UserCommandResult[] getUserCommandResults() {
        return userCommandResults;
    }
}
