/*
 * Plain holder of three strings with no checks or defaults, so any field is null until its setter
 * runs.
 */
package com.bravelin.client.beans;

/**
 * An ad of the line list: the picture, its title and the page it opens.
 */
public class AdEntity {

    private String imgUrl;
    private String goUrl;
    private String title;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
