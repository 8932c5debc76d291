/*
 * Plain mutable bean for one firmware release: the manufacturer and firmware type it targets, a
 * numeric version code and a version name, the version it is compatible from, and its release
 * level, build string, release date and notes. Each getter returns the value last set; int fields
 * read 0 and object fields null until set. The Date is kept as the caller's object, not a copy, so
 * changing that Date later changes this info too.
 */
package com.briritra.tapkeywrapperlib;

import java.util.Date;

/**
 * Describes a firmware release: for which manufacturer and lock type, its version and release.
 */
public class FirmwareInfo {

    private int manufacturerId;
    private int fwType;
    /**
     * versionCode is numeric and versionName is text; nothing here ties one to the other or checks
     * them against compatibleFromVersion.
     */
    private int versionCode;
    private String versionName;
    private int compatibleFromVersion;
    private String releaseLevel;
    private String buildString;
    private Date releaseDate;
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
