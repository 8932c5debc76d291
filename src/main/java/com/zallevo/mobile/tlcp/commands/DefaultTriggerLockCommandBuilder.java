package com.zallevo.mobile.tlcp.commands;

import net.dalsalix.mc.tlcp.model.DefaultTriggerLockCommand;

/**
 * Builds the command that triggers (opens) a lock, optionally with custom data for the lock's
 * own handlers.
 */
public class DefaultTriggerLockCommandBuilder {

    private byte[] customCommandData;

    public DefaultTriggerLockCommandBuilder setCustomCommandData(byte[] customCommandData) {
        this.customCommandData = customCommandData;
        return this;
    }

    public DefaultTriggerLockCommand build() {
        return new DefaultTriggerLockCommand(customCommandData);
    }
}
