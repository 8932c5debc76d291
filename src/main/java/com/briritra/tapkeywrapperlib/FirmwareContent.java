/*
 * Mutable holder for a firmware release's payload: its info id, the chunk size used when sending,
 * a file descriptor and the firmware bytes. Each field stays null or zero until its setter runs,
 * and the byte arrays are stored and returned as given, without copies.
 */
package com.briritra.tapkeywrapperlib;

/**
 * The bytes of a firmware release and how they are sent to the lock.
 */
public class FirmwareContent {

    private String firmwareInfoId;
    private int chunkSize;
    private byte[] fileDescriptor;
    private byte[] firmwareData;

    public String getFirmwareInfoId() {
        return firmwareInfoId;
    }

    public void setFirmwareInfoId(String firmwareInfoId) {
        this.firmwareInfoId = firmwareInfoId;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }

    public void setFileDescriptor(byte[] fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
    }
}
