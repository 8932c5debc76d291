package com.briritra.tapkeywrapperlib;

/**
 * Progress of a firmware upgrade: the chunks the lock has taken, the share done (0 to 1), and
 * whether the lock has started to activate the new firmware.
 */
public class FirmwareUpgradeProgress {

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
