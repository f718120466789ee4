/*
 * Holds one car hire order with typed fields: the kinds and states as int codes, the start and end
 * as long epoch milliseconds, and the amount as a double in fen. This class does not interpret the
 * codes. To show yuan, divide the amount by 100; for example 12345 fen is 123.45 yuan.
 */
package com.bravelin.client.beans;

/**
 * A rent (car hire) order in the order list. orderAmount is in fen, the times are milliseconds.
 */
public class RentOrder {

    private String orderId;
    /**
     * The int codes default to 0, so this class alone cannot tell a code of 0 from one that was
     * never set.
     */
    private int orderType;
    private int carLevel;
    private int orderStatus;
    private int payStatus;
    private int passengerNum;
    /**
     * Epoch milliseconds, so new Date(startTime) gives the instant; an unset value is 0, which is
     * the epoch itself.
     */
    private long startTime;
    private long endTime;
    /**
     * Amount in fen: 2550.0 fen is 25.50 yuan. Dividing by 100.0 rather than 100 keeps the
     * fraction.
     */
    private double orderAmount;
    /**
     * The counties and POIs are free text kept as received, with no lookup or check.
     */
    private String startCounty;
    private String arriveCounty;
    private String startPoi;
    private String arrivePoi;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getCarLevel() {
        return carLevel;
    }

    public void setCarLevel(int carLevel) {
        this.carLevel = carLevel;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public int getPassengerNum() {
        return passengerNum;
    }

    public void setPassengerNum(int passengerNum) {
        this.passengerNum = passengerNum;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getStartCounty() {
        return startCounty;
    }

    public void setStartCounty(String startCounty) {
        this.startCounty = startCounty;
    }

    public String getArriveCounty() {
        return arriveCounty;
    }

    public void setArriveCounty(String arriveCounty) {
        this.arriveCounty = arriveCounty;
    }

    public String getStartPoi() {
        return startPoi;
    }

    public void setStartPoi(String startPoi) {
        this.startPoi = startPoi;
    }

    public String getArrivePoi() {
        return arrivePoi;
    }

    public void setArrivePoi(String arrivePoi) {
        this.arrivePoi = arrivePoi;
    }

}
