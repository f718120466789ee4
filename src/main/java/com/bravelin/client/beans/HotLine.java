/*
 * Carries one route between a start place and an arrival place, each with a key, caption and
 * county, plus a description and a hot marker, all held as plain text with no checks or parsing.
 */
package com.bravelin.client.beans;

import java.io.Serializable;

public class HotLine implements Serializable {

    /**
     * Fixed at 1 so Java serialization keeps accepting older streams after compatible field
     * changes; fields absent from a stream come back null.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * setHot accepts any string, not only these two constants; comparing as
     * HOT.equals(line.getHot()) gives false rather than an exception while hot is still null.
     */
    public static final String HOT = "1";
    public static final String NOT_HOT = "0";

    private String startKey;
    private String arriveCaption;
    private String arriveKey;
    private String arriveCounty;
    private String startCounty;
    private String startCaption;
    private String desc;
    private String hot;
    
    public String getStartKey() {
        return startKey;
    }
    public void setStartKey(String startKey) {
        this.startKey = startKey;
    }
    public String getArriveCaption() {
        return arriveCaption;
    }
    public void setArriveCaption(String arriveCaption) {
        this.arriveCaption = arriveCaption;
    }
    public String getArriveKey() {
        return arriveKey;
    }
    public void setArriveKey(String arriveKey) {
        this.arriveKey = arriveKey;
    }
    public String getArriveCounty() {
        return arriveCounty;
    }
    public void setArriveCounty(String arriveCounty) {
        this.arriveCounty = arriveCounty;
    }
    public String getStartCounty() {
        return startCounty;
    }
    public void setStartCounty(String startCounty) {
        this.startCounty = startCounty;
    }
    public String getStartCaption() {
        return startCaption;
    }
    public void setStartCaption(String startCaption) {
        this.startCaption = startCaption;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public String getHot() {
        return hot;
    }
    public void setHot(String hot) {
        this.hot = hot;
    }

}
