package net.dalsalix.mc.tlcp.model;

/**
 * A command for a lock: the id by which the lock tells commands apart, and the command's
 * parameters as the lock reads them.
 */
public abstract class Command
{
    public abstract int getCommandId();

    /**
     * The parameter bytes; empty if the command takes none.
     */
    public abstract byte[] getCommandData();
}
