package com.briritra.tapkeywrapperlib;

/**
 * A firmware release as the app holds it: what it is and its content.
 */
public class FirmwarePackage {

    private final FirmwareInfo info;
    private final FirmwareContent content;

    public FirmwarePackage(FirmwareInfo info, FirmwareContent content) {
        this.info = info;
        this.content = content;
    }

    public FirmwareInfo getInfo() {
        return info;
    }

    public FirmwareContent getContent() {
        return content;
    }
}
