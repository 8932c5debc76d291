package net.dalsalix.mc.tlcp.model;

/**
 * Triggers (opens) the lock. Custom command data, if any, goes to the lock's own handlers, whose
 * answer comes back as the command's response data.
 */
public class DefaultTriggerLockCommand extends Command
{
    public static final int COMMAND_ID = 1;

    private final byte[] customCommandData;

    public DefaultTriggerLockCommand(byte[] customCommandData)
    {
        this.customCommandData = customCommandData;
    }

    @Override
    public int getCommandId()
    {
        return COMMAND_ID;
    }

    @Override
    public byte[] getCommandData()
    {
        return customCommandData == null ? new byte[0] : customCommandData;
    }
}
