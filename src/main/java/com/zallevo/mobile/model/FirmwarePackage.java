/*
 * Holds a firmware release as the backend delivers it: FirmwareInfo describes the release and
 * FirmwareContent carries the bytes sent to a lock. Both are plain beans built without arguments
 * and filled through setters, so each field keeps its default of null or 0 until set. The getters
 * return arrays and dates by reference, without copying. FirmwareInfo is static, but
 * FirmwareContent is an inner class, so each content object keeps a reference to the package it
 * was created from, even after it is set on a different package.
 */
package com.zallevo.mobile.model;

import java.util.Date;

/**
 * A firmware release as the backend delivers it: its description and its content.
 */
public class FirmwarePackage {

    /**
     * Null until setInfo is called; nothing here requires info and content to belong to the same
     * release.
     */
    private FirmwareInfo info;
    private FirmwareContent content;

    public FirmwareInfo getInfo() {
        return info;
    }

    public void setInfo(FirmwareInfo info) {
        this.info = info;
    }

    public FirmwareContent getContent() {
        return content;
    }

    public void setContent(FirmwareContent content) {
        this.content = content;
    }

    public static class FirmwareInfo {
        /**
         * The ids and versions are ints here, while FirmwareManager takes the manufacturer id and
         * the minimum version as Strings, so a caller must convert between the two forms.
         */
        private int manufacturerId;
        private int fwType;
        private int versionCode;
        private String versionName;
        private int compatibleFromVersion;
        private String releaseLevel;
        private String buildString;
        private Date releaseDate;
        /**
         * Mutable bean fields: anyone holding the FirmwareInfo can change them after download.
         */
        private String releaseNotes;

        public int getManufacturerId() {
            return manufacturerId;
        }

        public void setManufacturerId(int manufacturerId) {
            this.manufacturerId = manufacturerId;
        }

        public int getFwType() {
            return fwType;
        }

        public void setFwType(int fwType) {
            this.fwType = fwType;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getCompatibleFromVersion() {
            return compatibleFromVersion;
        }

        public void setCompatibleFromVersion(int compatibleFromVersion) {
            this.compatibleFromVersion = compatibleFromVersion;
        }

        public String getReleaseLevel() {
            return releaseLevel;
        }

        public void setReleaseLevel(String releaseLevel) {
            this.releaseLevel = releaseLevel;
        }

        public String getBuildString() {
            return buildString;
        }

        public void setBuildString(String buildString) {
            this.buildString = buildString;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }

        public void setReleaseDate(Date releaseDate) {
            this.releaseDate = releaseDate;
        }

        public String getReleaseNotes() {
            return releaseNotes;
        }

        public void setReleaseNotes(String releaseNotes) {
            this.releaseNotes = releaseNotes;
        }
    }

    /**
     * Made from its package (packageSdk.new FirmwareContent()).
     */
    public class FirmwareContent {
        private String firmwareInfoId;
        /**
         * The number of bytes per chunk when the firmware is sent to a lock; it stays 0 until set.
         */
        private int chunkSize;
        private byte[] fileDescriptor;
        /**
         * The firmware image. The setter keeps the array itself, so later writes to the caller's
         * array change this content.
         */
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
}
