/*
 * Holds one bus ticket order as plain String fields, each with a getter and a setter. Every value,
 * including the amount, the date, the time and the status, is kept exactly as it was set; nothing
 * is parsed, checked or defaulted, so an unset field reads as null.
 */
package com.bravelin.client.beans;

/**
 * A bus ticket order in the order list.
 */
public class MyOrder {

    /**
     * This class keeps no rule about the form or uniqueness of the order id.
     */
    private String orderid;
    private String startcity;
    private String endcity;
    private String startstation;
    private String endstation;
    private String startdate;
    private String starttime;
    /**
     * Held as text, so any arithmetic or currency formatting is up to the reader, which must also
     * allow for null.
     */
    private String paymoney;
    private String status;
    /**
     * This is the only camel-case field. Its accessors are getSupplierId/setSupplierId, so a
     * property-name mapper sees it as supplierId while the other properties are all lower case.
     */
    private String supplierId;

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getStartcity() {
        return startcity;
    }

    public void setStartcity(String startcity) {
        this.startcity = startcity;
    }

    public String getEndcity() {
        return endcity;
    }

    public void setEndcity(String endcity) {
        this.endcity = endcity;
    }

    public String getStartstation() {
        return startstation;
    }

    public void setStartstation(String startstation) {
        this.startstation = startstation;
    }

    public String getEndstation() {
        return endstation;
    }

    public void setEndstation(String endstation) {
        this.endstation = endstation;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getPaymoney() {
        return paymoney;
    }

    public void setPaymoney(String paymoney) {
        this.paymoney = paymoney;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

}
