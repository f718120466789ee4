/*
 * Plain holder of two strings with no logic; both stay null until set, and nothing checks their
 * form.
 */
package com.bravelin.client.beans;

/**
 * A home banner: the picture and the page it opens.
 */
public class BannerEntity {

    private String imgUrl;
    private String goUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getGoUrl() {
        return goUrl;
    }

    public void setGoUrl(String goUrl) {
        this.goUrl = goUrl;
    }

}
