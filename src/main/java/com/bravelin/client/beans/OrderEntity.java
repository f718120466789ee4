/*
 * Holds one order record as flat text fields: ids, status, total price and head count, start and
 * arrival points with coordinates, dates, times and creator data. Each instance field has one
 * plain getter and setter with no parsing or checks, so nothing is derived or validated here and
 * unset fields read null.
 */
package com.bravelin.client.beans;

import java.io.Serializable;

public class OrderEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderid;
	/**
	 * One String field; this class does no splitting of it into separate ids.
	 */
	private String lineids;
	private String status;
	/**
	 * Totals are strings, so parse before arithmetic: Integer.parseInt("3") gives 3, but parseInt
	 * throws NumberFormatException on null or non-numeric text.
	 */
	private String sumprice;
	private String sumperson;
	private String graptime;
	private String usertime;
	private String arrivedesc;
	/**
	 * These four coordinate strings and the combined latlon field are set separately; setStartlat,
	 * for example, leaves latlon unchanged.
	 */
	private String startlon;
	private String startlat;
	private String arrivelon;
	private String arrivelat;
	private String startprovinceid;
	private String startcityid;
	/**
	 * No check that enddate follows startdate; both are stored as given text.
	 */
	private String startdate;
	private String enddate;
	private String distance;
	private String createname;
	private String createpic;
	private String busconf;
	private String busperiod;
	private String allowday;
	private String allowperson;
	private String startstation;
	private String arrivestation;
	private String starttime;
	/**
	 * A String, not a boolean, so getIsAttention returns text that callers compare with equals;
	 * null until set.
	 */
	private String isAttention;
	private String latlon;
	private String startdesc; //上车点描述
	/**
	 * Same field name as in OrderDetailEntity, but the two classes are unrelated types, so values
	 * must be copied across by hand.
	 */
	private String departtype;

	public String getDeparttype() {
        return departtype;
    }
    public void setDeparttype(String departtype) {
        this.departtype = departtype;
    }
    public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getLineids() {
		return lineids;
	}
	public void setLineids(String lineids) {
		this.lineids = lineids;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSumprice() {
		return sumprice;
	}
	public void setSumprice(String sumprice) {
		this.sumprice = sumprice;
	}
	public String getSumperson() {
		return sumperson;
	}
	public void setSumperson(String sumperson) {
		this.sumperson = sumperson;
	}
	public String getGraptime() {
		return graptime;
	}
	public void setGraptime(String graptime) {
		this.graptime = graptime;
	}
	public String getUsertime() {
		return usertime;
	}
	public void setUsertime(String usertime) {
		this.usertime = usertime;
	}
	public String getArrivedesc() {
		return arrivedesc;
	}
	public void setArrivedesc(String arrivedesc) {
		this.arrivedesc = arrivedesc;
	}
	public String getStartlon() {
		return startlon;
	}
	public void setStartlon(String startlon) {
		this.startlon = startlon;
	}
	public String getStartlat() {
		return startlat;
	}
	public void setStartlat(String startlat) {
		this.startlat = startlat;
	}
	public String getArrivelon() {
		return arrivelon;
	}
	public void setArrivelon(String arrivelon) {
		this.arrivelon = arrivelon;
	}
	public String getArrivelat() {
		return arrivelat;
	}
	public void setArrivelat(String arrivelat) {
		this.arrivelat = arrivelat;
	}
	public String getStartprovinceid() {
		return startprovinceid;
	}
	public void setStartprovinceid(String startprovinceid) {
		this.startprovinceid = startprovinceid;
	}
	public String getStartcityid() {
		return startcityid;
	}
	public void setStartcityid(String startcityid) {
		this.startcityid = startcityid;
	}
	public String getStartdate() {
		return startdate;
	}
	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}
	public String getEnddate() {
		return enddate;
	}
	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getCreatename() {
		return createname;
	}
	public void setCreatename(String createname) {
		this.createname = createname;
	}
	public String getCreatepic() {
		return createpic;
	}
	public void setCreatepic(String createpic) {
		this.createpic = createpic;
	}
	public String getBusconf() {
		return busconf;
	}
	public void setBusconf(String busconf) {
		this.busconf = busconf;
	}
	public String getBusperiod() {
		return busperiod;
	}
	public void setBusperiod(String busperiod) {
		this.busperiod = busperiod;
	}
	public String getAllowday() {
		return allowday;
	}
	public void setAllowday(String allowday) {
		this.allowday = allowday;
	}
	public String getAllowperson() {
		return allowperson;
	}
	public void setAllowperson(String allowperson) {
		this.allowperson = allowperson;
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
	public String getStarttime() {
		return starttime;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getIsAttention() {
		return isAttention;
	}
	public void setIsAttention(String isAttention) {
		this.isAttention = isAttention;
	}
	/**
	 * Returns the combined field as stored; it is not rebuilt from startlat, startlon, arrivelat
	 * or arrivelon.
	 */
	public String getLatlon() {
		return latlon;
	}
	public void setLatlon(String latlon) {
		this.latlon = latlon;
	}
	public String getStartdesc() {
		return startdesc;
	}
	public void setStartdesc(String startdesc) {
		this.startdesc = startdesc;
	}
	
	
}
