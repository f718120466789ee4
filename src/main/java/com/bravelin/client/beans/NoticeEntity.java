/*
 * Pairs the text of one notice with the url it leads to; both are plain strings with no check, and
 * each reads null until it is set.
 */
package com.bravelin.client.beans;

/**
 * A line of the rolling notice and the page it opens.
 */
public class NoticeEntity {

    private String notice;
    private String url;

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
