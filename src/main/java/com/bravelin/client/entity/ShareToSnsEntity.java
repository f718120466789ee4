/*
 * Carries what a share shows, as plain fields with a getter and setter each, and is Serializable
 * so it can travel in an Intent or a Bundle. There are separate title and url fields for QQ
 * friends and WeChat next to the general ones; the class never falls back from one to the other.
 */
package com.bravelin.client.entity;

import java.io.Serializable;

/**
 * What a share shows: titles, text, links and the picture (by url, or shareImgLoc as a drawable id).
 */
public class ShareToSnsEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized share data readable while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private String shareTitle;
    private String shareQQFriTitle;
    private String shareContent;
    private String shareUrl;
    private String shareWxUrl;
    /**
     * Independent of shareImgLoc; this class does not decide which of the two picture sources is
     * used.
     */
    private String shareImgUrl;
    /**
     * An Android drawable resource id. The int default is 0, and 0 is never a valid resource id.
     */
    private int shareImgLoc;

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareQQFriTitle() {
        return shareQQFriTitle;
    }

    public void setShareQQFriTitle(String shareQQFriTitle) {
        this.shareQQFriTitle = shareQQFriTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareWxUrl() {
        return shareWxUrl;
    }

    public void setShareWxUrl(String shareWxUrl) {
        this.shareWxUrl = shareWxUrl;
    }

    public String getShareImgUrl() {
        return shareImgUrl;
    }

    public void setShareImgUrl(String shareImgUrl) {
        this.shareImgUrl = shareImgUrl;
    }

    public int getShareImgLoc() {
        return shareImgLoc;
    }

    public void setShareImgLoc(int shareImgLoc) {
        this.shareImgLoc = shareImgLoc;
    }

}
