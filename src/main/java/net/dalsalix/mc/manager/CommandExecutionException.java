package net.dalsalix.mc.manager;

/**
 * A command could not be prepared or executed for a lock.
 */
public class CommandExecutionException extends Exception {

    public CommandExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
