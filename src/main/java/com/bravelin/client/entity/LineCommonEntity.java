/*
 * Serializable bundle of route data shared across lines: start and arrival city, start date, a
 * flag for whether the city is open for sale, and the start and end of a temporary closure. Every
 * value except the flag is a String stored unparsed, so the date and time format is whatever the
 * filling code supplies, and accessors do no checks.
 */
package com.bravelin.client.entity;

import java.io.Serializable;

/**
 * 线路信息公共属性
 *
 */
public class LineCommonEntity implements Serializable {
	private static final long serialVersionUID = 1L;
    private String startCity;
    private String arriveCity;
    private String startDate;
    /**
     * Defaults to false, so an instance that is never filled from data reads as not open for sale.
     */
    private boolean cityOpenSale;
    private String tempCloseStart;
    private String tempCloseEnd;
    public String getTempCloseEnd() {
        return tempCloseEnd;
    }
    public void setTempCloseEnd(String tempCloseEnd) {
        this.tempCloseEnd = tempCloseEnd;
    }
    public String getTempCloseStart() {
        return tempCloseStart;
    }
    public void setTempCloseStart(String tempCloseStart) {
        this.tempCloseStart = tempCloseStart;
    }
    public boolean isCityOpenSale() {
        return cityOpenSale;
    }
    public void setCityOpenSale(boolean cityOpenSale) {
        this.cityOpenSale = cityOpenSale;
    }
    public String getStartCity() {
        return startCity;
    }
    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }
    public String getStartDate() {
        return startDate;
    }
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    public String getArriveCity() {
        return arriveCity;
    }
    public void setArriveCity(String arriveCity) {
        this.arriveCity = arriveCity;
    }
}
