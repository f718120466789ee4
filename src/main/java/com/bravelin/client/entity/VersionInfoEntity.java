/*
 * Holds the update offer as four strings kept as received: the download url, the new version, the
 * upgrade status and the description text. The class compares nothing, so deciding whether
 * newversion is newer, or which upgradestatus value forces the update, happens elsewhere.
 */
package com.bravelin.client.entity;

/**
 * The newest app version the server offers, where to download it and whether the update is forced.
 */
public class VersionInfoEntity {

    private String downloadurl;
    private String newversion;
    private String upgradestatus;
    private String versioncontent;

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getNewversion() {
        return newversion;
    }

    public void setNewversion(String newversion) {
        this.newversion = newversion;
    }

    public String getUpgradestatus() {
        return upgradestatus;
    }

    public void setUpgradestatus(String upgradestatus) {
        this.upgradestatus = upgradestatus;
    }

    public String getVersioncontent() {
        return versioncontent;
    }

    public void setVersioncontent(String versioncontent) {
        this.versioncontent = versioncontent;
    }

}
