/*
 * Serializable record of one line's data: start and arrival stations, price and discount, seat
 * type, first and last bus times, a sale-start value, a distance tag, a refund flag, a bookable
 * status, remaining tickets and a bus count. It has only getters and setters, which store values
 * exactly as set with no range checks.
 */
package com.bravelin.client.entity;

import java.io.Serializable;

/**
 * 线路信息
 */
public class LineEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String startStation;
    private String arriveStation;
    /**
     * A double, so prices such as 0.1 are not exact; round before display or before comparing two
     * prices.
     */
    private double price;
    /**
     * Kept as text, not a number, so any rate must be parsed from it before use.
     */
    private String discount;
    private String seatType;
    private String firstBus;
    private String lastBus;
    /**
     * An int stored as given; no unit conversion or bounds check happens in this class.
     */
    private int startSaleMin;
    private String distanceTag;
    private boolean sellBackTicket;  //是否允许退票
    /**
     * Following the inline note, 0 means not bookable and 1 bookable; the setter accepts any int,
     * so other values pass through unchecked.
     */
    private int lineStatus;  //0表示不可预约 1表示可预约
    /**
     * No lower bound is enforced, so zero or a negative count is stored just as it is set.
     */
    private int remainTicket;
    /**
     * Defaults to 0 until set, and is not checked against the number of lines or tickets.
     */
    private int busCount;

    public String getStartStation() {
        return startStation;
    }
    public void setStartStation(String startStation) {
        this.startStation = startStation;
    }
    public String getArriveStation() {
        return arriveStation;
    }
    public void setArriveStation(String arriveStation) {
        this.arriveStation = arriveStation;
    }
    public String getFirstBus() {
        return firstBus;
    }
    public void setFirstBus(String firstBus) {
        this.firstBus = firstBus;
    }
    public String getSeatType() {
        return seatType;
    }
    public void setSeatType(String seatType) {
        this.seatType = seatType;
    }
    public String getLastBus() {
        return lastBus;
    }
    public void setLastBus(String lastBus) {
        this.lastBus = lastBus;
    }

    public String getDiscount() {
        return discount;
    }
    public void setDiscount(String discount) {
        this.discount = discount;
    }
    public int getStartSaleMin() {
        return startSaleMin;
    }

    public void setStartSaleMin(int startSaleMin) {
        this.startSaleMin = startSaleMin;
    }
    public boolean isSellBackTicket() {
        return sellBackTicket;
    }
    public void setSellBackTicket(boolean sellBackTicket) {
        this.sellBackTicket = sellBackTicket;
    }

    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    public int getLineStatus() {
        return lineStatus;
    }
    public void setLineStatus(int lineStatus) {
        this.lineStatus = lineStatus;
    }
    public int getRemainTicket() {
        return remainTicket;
    }
    public void setRemainTicket(int remainTicket) {
        this.remainTicket = remainTicket;
    }
    public String getDistanceTag() {
        return distanceTag;
    }
    public void setDistanceTag(String distanceTag) {
        this.distanceTag = distanceTag;
    }
    public int getBusCount() {
        return busCount;
    }
    public void setBusCount(int busCount) {
        this.busCount = busCount;
    }
    
}
