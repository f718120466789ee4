/*
 * Holds one trip with the fields the server sends, plus stopSell, which the app sets itself. It is
 * Serializable, so a trip can travel inside an Intent or a Bundle.
 */
package com.bravelin.client.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One trip (bus run) of a line on a day: departure time HH:mm:ss, tickets left, the temporary
 * close flag (1 = closed), the price in yuan and its tags (maps with "attr" and "id"). stopSell
 * is set by the app, not by the server.
 */
public class LineBcEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized trips readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private String lineBcId;
    private String time;
    /**
     * An int, so a missing value reads as 0.
     */
    private int tickets;
    private int tempClose;
    private double price;
    /**
     * Each tag is a map with "attr" and "id" keys. There is no default, so the list is null until
     * setTag is called.
     */
    private List<Map<String, String>> tag;
    private boolean stopSell;

    public String getLineBcId() {
        return lineBcId;
    }

    public void setLineBcId(String lineBcId) {
        this.lineBcId = lineBcId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTickets() {
        return tickets;
    }

    public void setTickets(int tickets) {
        this.tickets = tickets;
    }

    public int getTempClose() {
        return tempClose;
    }

    public void setTempClose(int tempClose) {
        this.tempClose = tempClose;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public List<Map<String, String>> getTag() {
        return tag;
    }

    public void setTag(List<Map<String, String>> tag) {
        this.tag = tag;
    }

    public boolean isStopSell() {
        return stopSell;
    }

    /**
     * The setter is setIsStopSell while the getter is isStopSell. A bean mapper pairs them by
     * property name, so it sees stopSell as read-only plus a separate write-only isStopSell; only
     * code that calls setIsStopSell directly changes this flag.
     */
    public void setIsStopSell(boolean stopSell) {
        this.stopSell = stopSell;
    }

}
