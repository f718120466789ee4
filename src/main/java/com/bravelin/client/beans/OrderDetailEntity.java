/*
 * Holds the full detail of one ticket order: ids, buyer and passenger list, route cities, stations
 * and coordinates, timing, status codes, refund and ticketing data, and money. Each instance field
 * has one plain getter and setter with no parsing, validation or cross-checks, so string fields
 * read null and int fields read 0 until set. Several amounts exist both as a string and as an int
 * in cents, and no setter derives one from the other, so whoever fills the object decides which
 * form is authoritative.
 */
package com.bravelin.client.beans;

import java.io.Serializable;
import java.util.List;

public class OrderDetailEntity implements Serializable {

    /**
     * Kept at 1 so serialized orders stay readable after compatible changes; serializing also
     * writes orderpersons and eTickets, so those lists and their elements must be serializable at
     * runtime or writeObject throws NotSerializableException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * orderid, payorderid and supOrderId are distinct ids stored side by side; each getter returns
     * only its own field.
     */
    private String orderid;
    private String paymoney;
    /**
     * Stored by reference: setOrderpersons keeps the caller's list and getOrderpersons hands back
     * that same list, so changes made through either are seen by both; null is kept as is.
     */
    private List<OrderPerson> orderpersons;
    private String buypersonname;
    private String buypersoncard;
    private String phone;
    private String linebcid;
    private String startcity;
    private String endcity;
    private String startstation;
    private String endstation;
    private String createtime;
    /**
     * Kept as a String, so the String codes in OrderStatus, for example PAY_SUCCESS with "3",
     * match it only through equals; == compares references and can fail for equal text.
     */
    private String status;
    private String paymethod;
    private String privilegestatus;
    private String payorderid;
    private String busperiod;
    private String departtype;
    /**
     * Counts are kept as strings; Integer.parseInt throws NumberFormatException on null, empty or
     * non-numeric text, so guard before converting.
     */
    private String surplusperson;
    private String buynum;
    /**
     * A separate field from createtime and never synced with it; its accessors keep the lower-case
     * c, getcTime and setcTime, matching the field spelling.
     */
    private String cTime;
    private String grabstatus;
    private String startdate;
    private String starttime;
    /**
     * Coordinates are strings and must be parsed, for example with Double.parseDouble, before any
     * distance or map work; parseDouble throws on null or non-numeric text.
     */
    private String arrivelat;
    /**
     * Spelled arrvielon, and getArrvielon and setArrvielon carry the same spelling, so search for
     * that name rather than arrivelon.
     */
    private String arrvielon;
    private String startlat;
    private String startlon;
    private String startdesc;
    /**
     * Kept as raw text with no date parsing here, so any comparison against the current time
     * requires the caller to parse them first.
     */
    private String stopbuytime;
    private String stoprefundtime;

    /**
     * canRefund and bcCanRefund are separate string fields with separate setters, so a check on
     * one says nothing about the other.
     */
    private String canRefund;
    private String refund;
    private String fee;
    private String supplierId;
    private String ticketseatnos;
    private String closetime;
    private String takingorderkey;
    private String ticketgatename;
    private String ticketstarttime;
    private String ticketendtime;
    private String ticketaddress;
    private String tickettype;
    /**
     * Spelled ticketfailresson, and its getter and setter repeat that spelling.
     */
    private String ticketfailresson;
    private String refundstatus;
    private String distance;
    private String isusedadapay;
    
    private String insuranceMoney;
    
    /**
     * Int cent amounts default to 0 when never set, which reads the same as a real zero; an int
     * holds at most 2147483647 cents, about 21.47 million in whole units.
     */
    private int insuranceCentFee;
    
    private String disCountMoney;
    
    /**
     * discountCentFee and discountFeeCent are two separate int fields with their own accessors;
     * setting one leaves the other unchanged, so callers must read the same one they write.
     */
    private int discountCentFee;
    
    private int discountFeeCent;//优惠价格,以分为单位
    
    private String bcCanRefund;
    
    /**
     * Stored by reference like orderpersons; the accessors geteTickets and seteTickets keep the
     * lower-case e to match the field name.
     */
    private List<String> eTickets;
    
    private String sellprice;
    
    /**
     * Stored as given, not computed from other cent fields: setting originalCentFee to 5000 and
     * discountFeeCent to 500 leaves payTotalCentFee at whatever was last set, or 0 if never set.
     */
    private int payTotalCentFee;
    
    private int originalCentFee;
    
    private String originalPrice;
    
    private String supOrderId;
    
    /**
     * privilegeprice, payprivilegeprice and privilegepriceCent are three separate fields; none is
     * derived from another.
     */
    private String privilegeprice;
    
    private int privilegepriceCent;
    
    private String payprivilegeprice;
    
    /**
     * Held as a string, so test its value with equals; it is independent of eTickets, which may be
     * null or filled whatever this says.
     */
    private String supportETicket; // 是否支持电子票
    
    private String desc;
    
    
    public String getSupplierId() {
    
        return supplierId;
    }
    
    public void setSupplierId(String supplierId) {
    
        this.supplierId = supplierId;
    }
    
    public String getSupOrderId() {
    
        return supOrderId;
    }
    
    public void setSupOrderId(String supOrderId) {
    
        this.supOrderId = supOrderId;
    }

    
    public String getFee() {
    
        return fee;
    }

    
    public void setFee(String fee) {
    
        this.fee = fee;
    }

    
    public String getRefund() {
    
        return refund;
    }

    
    public void setRefund(String refund) {
    
        this.refund = refund;
    }

    
    public String getCanRefund() {
    
        return canRefund;
    }

    
    public void setCanRefund(String canRefund) {
    
        this.canRefund = canRefund;
    }

    public String getTicketfailresson() {
        return ticketfailresson;
    }

    public void setTicketfailresson(String ticketfailresson) {
        this.ticketfailresson = ticketfailresson;
    }

    public String getClosetime() {
        return closetime;
    }

    public void setClosetime(String closetime) {
        this.closetime = closetime;
    }

    public String getTakingorderkey() {
        return takingorderkey;
    }

    public void setTakingorderkey(String takingorderkey) {
        this.takingorderkey = takingorderkey;
    }

    public String getTicketseatnos() {
        return ticketseatnos;
    }

    public void setTicketseatnos(String ticketseatnos) {
        this.ticketseatnos = ticketseatnos;
    }

    public String getTicketgatename() {
        return ticketgatename;
    }

    public void setTicketgatename(String ticketgatename) {
        this.ticketgatename = ticketgatename;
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

    public List<OrderPerson> getOrderpersons() {
        return orderpersons;
    }

    public void setOrderpersons(List<OrderPerson> orderpersons) {
        this.orderpersons = orderpersons;
    }

    public String getBuypersonname() {
        return buypersonname;
    }

    public void setBuypersonname(String buypersonname) {
        this.buypersonname = buypersonname;
    }

    public String getBuypersoncard() {
        return buypersoncard;
    }

    public void setBuypersoncard(String buypersoncard) {
        this.buypersoncard = buypersoncard;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getPaymoney() {
        return paymoney;
    }

    public void setPaymoney(String paymoney) {
        this.paymoney = paymoney;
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

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPaymethod() {
        return paymethod;
    }

    public void setPaymethod(String paymethod) {
        this.paymethod = paymethod;
    }

    public String getPrivilegestatus() {
        return privilegestatus;
    }

    public void setPrivilegestatus(String privilegestatus) {
        this.privilegestatus = privilegestatus;
    }

    public String getPayorderid() {
        return payorderid;
    }

    public void setPayorderid(String payorderid) {
        this.payorderid = payorderid;
    }

    public String getLinebcid() {
        return linebcid;
    }

    public void setLinebcid(String linebcid) {
        this.linebcid = linebcid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getcTime() {
        return cTime;
    }

    public void setcTime(String cTime) {
        this.cTime = cTime;
    }

    public String getGrabstatus() {
        return grabstatus;
    }

    public void setGrabstatus(String grabstatus) {
        this.grabstatus = grabstatus;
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

    public String getSurplusperson() {
        return surplusperson;
    }

    public void setSurplusperson(String surplusperson) {
        this.surplusperson = surplusperson;
    }

    public String getBusperiod() {
        return busperiod;
    }

    public void setBusperiod(String busperiod) {
        this.busperiod = busperiod;
    }

    public String getDeparttype() {
        return departtype;
    }

    public void setDeparttype(String departtype) {
        this.departtype = departtype;
    }

    public String getBuynum() {
        return buynum;
    }

    public void setBuynum(String buynum) {
        this.buynum = buynum;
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

    public String getArrvielon() {
        return arrvielon;
    }

    public void setArrvielon(String arrvielon) {
        this.arrvielon = arrvielon;
    }

    public String getArrivelat() {
        return arrivelat;
    }

    public void setArrivelat(String arrivelat) {
        this.arrivelat = arrivelat;
    }

    public String getStartdesc() {
        return startdesc;
    }

    public void setStartdesc(String startdesc) {
        this.startdesc = startdesc;
    }

    public String getStopbuytime() {
        return stopbuytime;
    }

    public void setStopbuytime(String stopbuytime) {
        this.stopbuytime = stopbuytime;
    }

    public String getStoprefundtime() {
        return stoprefundtime;
    }

    public void setStoprefundtime(String stoprefundtime) {
        this.stoprefundtime = stoprefundtime;
    }

    public String getRefundstatus() {
        return refundstatus;
    }

    public void setRefundstatus(String refundstatus) {
        this.refundstatus = refundstatus;
    }

    public String getDistance() {

        return distance;
    }

    public void setDistance(String distance) {

        this.distance = distance;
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

    
    public String getIsusedadapay() {
    
        return isusedadapay;
    }

    
    public void setIsusedadapay(String isusedadapay) {
    
        this.isusedadapay = isusedadapay;
    }

    
    public String getInsuranceMoney() {
    
        return insuranceMoney;
    }

    
    public void setInsuranceMoney(String insuranceMoney) {
    
        this.insuranceMoney = insuranceMoney;
    }

    
    public String getDisCountMoney() {
    
        return disCountMoney;
    }

    
    public void setDisCountMoney(String disCountMoney) {
    
        this.disCountMoney = disCountMoney;
    }
    
    
    public String getBcCanRefund() {
    
        return bcCanRefund;
    }
    
    
    public void setBcCanRefund(String bcCanRefund) {
    
        this.bcCanRefund = bcCanRefund;
    }

    
    public List<String> geteTickets() {
    
        return eTickets;
    }

    
    public void seteTickets(List<String> eTickets) {
    
        this.eTickets = eTickets;
    }

    
    public int getDiscountCentFee() {
    
        return discountCentFee;
    }

    
    public void setDiscountCentFee(int discountCentFee) {
    
        this.discountCentFee = discountCentFee;
    }

    
    public String getSellprice() {
    
        return sellprice;
    }

    
    public void setSellprice(String sellprice) {
    
        this.sellprice = sellprice;
    }

    
    public String getOriginalPrice() {
    
        return originalPrice;
    }

    
    public void setOriginalPrice(String originalPrice) {
    
        this.originalPrice = originalPrice;
    }

    
    public int getPayTotalCentFee() {
    
        return payTotalCentFee;
    }

    
    public void setPayTotalCentFee(int payTotalCentFee) {
    
        this.payTotalCentFee = payTotalCentFee;
    }

    
    public int getOriginalCentFee() {
    
        return originalCentFee;
    }

    
    public void setOriginalCentFee(int originalCentFee) {
    
        this.originalCentFee = originalCentFee;
    }

    
    public String getPrivilegeprice() {
    
        return privilegeprice;
    }

    
    public void setPrivilegeprice(String privilegeprice) {
    
        this.privilegeprice = privilegeprice;
    }

    
    
    public int getPrivilegepriceCent() {
    
        return privilegepriceCent;
    }

    
    public void setPrivilegepriceCent(int privilegepriceCent) {
    
        this.privilegepriceCent = privilegepriceCent;
    }

    public String getPayprivilegeprice() {
    
        return payprivilegeprice;
    }

    
    public void setPayprivilegeprice(String payprivilegeprice) {
    
        this.payprivilegeprice = payprivilegeprice;
    }

    
    public String getSupportETicket() {
    
        return supportETicket;
    }

    
    public void setSupportETicket(String supportETicket) {
    
        this.supportETicket = supportETicket;
    }

    
    /**
     * Returns the int field directly; pair it with getInsuranceMoney only when both were set from
     * the same data, since neither setter updates the other.
     */
    public int getInsuranceCentFee() {
    
        return insuranceCentFee;
    }

    
    public void setInsuranceCentFee(int insuranceCentFee) {
    
        this.insuranceCentFee = insuranceCentFee;
    }

    
    public int getDiscountFeeCent() {
    
        return discountFeeCent;
    }

    
    /**
     * Accepts any int, including negative values, with no range check.
     */
    public void setDiscountFeeCent(int discountFeeCent) {
    
        this.discountFeeCent = discountFeeCent;
    }
    
    
    public String getDesc() {
    
        return desc;
    }
    
    
    public void setDesc(String desc) {
    
        this.desc = desc;
    }
    
}
