/*
 * Serializable bean for one trip record. Every value is kept as the String it was set to, plus a
 * Date derived on demand. Setters store values without checks, and only getStartDateTime computes
 * anything. The fixed serialVersionUID keeps serialized objects readable while the fields stay
 * compatible, and startDateTime and isOutTime are serialized along with the strings.
 */
package com.bravelin.client.beans;

import com.bravelin.client.util2.DateFormatter;

import java.io.Serializable;
import java.util.Date;

public class QueryBcline implements Serializable {
    private static final long serialVersionUID = 1L;
    private String busNumber; //车牌号
    private String driverName; //司机名字

    private String tickettype;

    private String ticketstarttime;
    private String ticketendtime;
    private String ticketaddress; //购票地址
    private String startSaleMin;
    private String startdate; //出发日期

    private String linebcid; //车次id

    private String starttime; //发车时间

    private String startstation; //始发站名称

    private String arrivestation; //下车点名称

    private String endcity; //目的城市

    private String startcity; //始发城市

    /**
     * The price here and the seat counts below are plain strings, so callers must convert them to
     * numbers themselves.
     */
    private String sellprice; //票价

    private String isStartSaleTicket; //是否开启售票

    private String remainticket; //剩余座位

    private String busseat; //座位数

    /**
     * Cache filled by getStartDateTime from startdate and starttime; it keeps its value until
     * setStartDateTime replaces it.
     */
    private Date startDateTime;

    /**
     * Public, and also reachable through getIsbuy and setIsbuy, so it can be read or written
     * either way.
     */
    public String isbuy;

    public String getStartSaleMin() {
        return startSaleMin;
    }

    public void setStartSaleMin(String startSaleMin) {
        this.startSaleMin = startSaleMin;
    }

    public String getTicketstarttime() {
        return ticketstarttime;
    }

    public void setTicketstarttime(String ticketstarttime) {
        this.ticketstarttime = ticketstarttime;
    }

    public String getTicketendtime() {
        return ticketendtime;
    }

    public void setTicketendtime(String ticketendtime) {
        this.ticketendtime = ticketendtime;
    }

    public String getTicketaddress() {
        return ticketaddress;
    }

    public void setTicketaddress(String ticketaddress) {
        this.ticketaddress = ticketaddress;
    }

    public String getTickettype() {
        return tickettype;
    }

    public void setTickettype(String tickettype) {
        this.tickettype = tickettype;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(String busNumber) {
        this.busNumber = busNumber;
    }

    public String getIsbuy() {
        return isbuy;
    }

    public void setIsbuy(String isbuy) {
        this.isbuy = isbuy;
    }

    public String getIsStartSaleTicket() {
        return isStartSaleTicket;
    }

    public void setIsStartSaleTicket(String isStartSaleTicket) {
        this.isStartSaleTicket = isStartSaleTicket;
    }

    public String getRemainticket() {
        return remainticket;
    }

    public void setRemainticket(String remainticket) {
        this.remainticket = remainticket;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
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

    public String getLinebcid() {
        return linebcid;
    }

    public void setLinebcid(String linebcid) {
        this.linebcid = linebcid;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getStartstation() {
        return startstation;
    }

    public void setStartstation(String startstation) {
        this.startstation = startstation;
    }

    public String getArrivestation() {
        return arrivestation;
    }

    public void setArrivestation(String arrivestation) {
        this.arrivestation = arrivestation;
    }

    public String getBusseat() {
        return busseat;
    }

    public void setBusseat(String busseat) {
        this.busseat = busseat;
    }


    public String getSellprice() {
        return sellprice;
    }

    public void setSellprice(String sellprice) {
        this.sellprice = sellprice;
    }

    /**
     * On the first call it joins startdate and starttime with a space and parses the result with
     * the pattern yyyy-MM-dd HH:mm, so starttime must be hours and minutes such as 08:30. The
     * result is cached, so later changes to startdate or starttime are not seen. If either field
     * is null, the joined text contains "null". A null result leaves the cache empty, so the next
     * call parses again.
     */
    public Date getStartDateTime() {
        if (startDateTime == null) {
            startDateTime = DateFormatter.parseDate(this.startdate + " " + this.starttime, "yyyy-MM-dd HH:mm");
        }
        return startDateTime;
    }

    /**
     * Replaces the cached value; passing null makes the next getStartDateTime parse the strings
     * again.
     */
    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * Plain flag with no link to startDateTime; it changes only through setIsOutTime.
     */
    private boolean isOutTime;

    public boolean isOutTime() {
        return isOutTime;
    }

    public void setIsOutTime(boolean isOutTime) {
        this.isOutTime = isOutTime;
    }

}
