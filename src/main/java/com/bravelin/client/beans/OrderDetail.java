/*
 * Holds one order's full details, including its list of passengers, as parsed from an XML
 * response. parseXmlToEntity looks up response/body/order and returns null when that element is
 * absent. Otherwise it copies each child's text into the string field for that tag through
 * XmlNodeUtils.childText, then builds the passenger list with OrderPerson.parseXmlToList. Because
 * the class is Serializable, an instance can be put into an Intent or Bundle and rebuilt on the
 * other side. The getters and setters only read and write the fields.
 */
package com.bravelin.client.beans;

import com.bravelin.client.util2.XmlNodeUtils;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class OrderDetail implements Serializable {
	/**
	 * Kept fixed, so a serialized instance carries the same version id from build to build and the
	 * field layout alone decides compatibility.
	 */
	private static final long serialVersionUID = 1L;
	private String orderid;// 订单号
	private String paymoney;// 实付款
	private String startstation;// 出发站
	private String endstation;// 到达站
	private String createtime;// 创建时间
	private String status;// 状态
	private String paymethod;// 支付方式
	private String privilegestatus;// 优惠政策
	private String payorderid;// 支付订单号
	private String linebcid;// 车次批次号
	private String phone;// 手机号
	/**
	 * Filled from the "cTime" tag; its accessors are getcTime and setcTime, which keep the
	 * lower-case c.
	 */
	private String cTime;
	private String grabstatus;
	private String busperiod;
	private String startdate;// 出发日期
	private String starttime;// 出发时间
	private String closetime;// 关闭时间
	private String surplusperson; // 剩余座位数
	private String isusedadapay;
	/**
	 * Kept as the text the server sends; this class does no unit conversion or parsing on it.
	 */
	private String distance;
	private String ticketgatename;
	private String ticketstarttime;
	private String ticketendtime;
	private String ticketaddress;
	private String tickettype;

	/**
	 * Read from a tag spelled exactly as this field is, so the tag string in parseXmlToEntity must
	 * keep that spelling.
	 */
	private String ticketfailresson;
	private String ticketseatnos;
	private String takingorderkey;
	private String departtype;
	/**
	 * The coordinate fields are kept as text, so anyone placing them on a map must parse them to
	 * numbers first.
	 */
	private String startlon;
	private String startlat;
	private String arrivelat;
	private String arrvielon;
	private String startdesc;
	private String stopbuytime;
	private String refundstatus;
	private String stoprefundtime;
	private String bcCanRefund;
	private String buypersonname;
	private String buypersoncard;
	private String canRefund;
	/**
	 * insuranceMoney, like paymoney, fee, refund and disCountMoney, is stored as text, and no sum
	 * or comparison of amounts is done here.
	 */
	private String insuranceMoney;
	private String buynum;
	private String startcity;
	private String endcity;

	/**
	 * Read from camel-case tags such as "supOrderId", unlike the lower-case tags of most other
	 * fields.
	 */
	private String supOrderId;
	private String fee;
	private String refund;
	private String supplierId;

	private String disCountMoney;// 优惠金额
	/** 乘车人信息 */
	private List<OrderPerson> orderpersons;

	/**
	 * Returns null rather than an empty object when the order element is missing, so callers must
	 * check the result before using it. Each setter below writes a different field from its own
	 * tag lookup, so the order of the calls does not affect the result.
	 */
	public static OrderDetail parseXmlToEntity(Document document) {
		OrderDetail orderdetail = null;
		Node bodyNode = document.selectSingleNode("response/body/order");
		// A response without response/body/order ends here and yields null.
		if (bodyNode == null) {
			orderdetail = null;
		} else {
			orderdetail = new OrderDetail();
			// The ticket, city and refund-flag fields are read first; every remaining field
			// follows, one tag per field.
			orderdetail.setTicketfailresson(XmlNodeUtils.childText(bodyNode, "ticketfailresson"));
			orderdetail.setClosetime(XmlNodeUtils.childText(bodyNode, "closetime"));
			orderdetail.setTakingorderkey(XmlNodeUtils.childText(bodyNode, "takingorderkey"));
			orderdetail.setTicketseatnos(XmlNodeUtils.childText(bodyNode, "ticketseatnos"));
			orderdetail.setTicketgatename(XmlNodeUtils.childText(bodyNode, "ticketgatename"));
			orderdetail.setTicketstarttime(XmlNodeUtils.childText(bodyNode, "ticketstarttime"));
			orderdetail.setTicketendtime(XmlNodeUtils.childText(bodyNode, "ticketendtime"));
			orderdetail.setTicketaddress(XmlNodeUtils.childText(bodyNode, "ticketaddress"));
			orderdetail.setTickettype(XmlNodeUtils.childText(bodyNode, "tickettype"));
			orderdetail.setInsuranceMoney(XmlNodeUtils.childText(bodyNode, "insuranceMoney"));
			orderdetail.setStartcity(XmlNodeUtils.childText(bodyNode, "startcity"));
			orderdetail.setEndcity(XmlNodeUtils.childText(bodyNode, "endcity"));
			orderdetail.setBcCanRefund(XmlNodeUtils.childText(bodyNode, "bcCanRefund"));

			orderdetail.setOrderid(XmlNodeUtils.childText(bodyNode, "orderid"));
			orderdetail.setPaymoney(XmlNodeUtils.childText(bodyNode, "paymoney"));
			orderdetail.setStartstation(XmlNodeUtils.childText(bodyNode, "startstation"));
			orderdetail.setEndstation(XmlNodeUtils.childText(bodyNode, "endstation"));
			orderdetail.setCreatetime(XmlNodeUtils.childText(bodyNode, "createtime"));
			orderdetail.setStatus(XmlNodeUtils.childText(bodyNode, "status"));
			orderdetail.setPaymethod(XmlNodeUtils.childText(bodyNode, "paymethod"));
			orderdetail.setPrivilegestatus(XmlNodeUtils.childText(bodyNode, "privilegestatus"));
			orderdetail.setPayorderid(XmlNodeUtils.childText(bodyNode, "payorderid"));
			orderdetail.setLinebcid(XmlNodeUtils.childText(bodyNode, "linebcid"));
			orderdetail.setPhone(XmlNodeUtils.childText(bodyNode, "phone"));
			orderdetail.setcTime(XmlNodeUtils.childText(bodyNode, "cTime"));
			orderdetail.setGrabstatus(XmlNodeUtils.childText(bodyNode, "grabstatus"));
			orderdetail.setStartdate(XmlNodeUtils.childText(bodyNode, "startdate"));
			orderdetail.setStarttime(XmlNodeUtils.childText(bodyNode, "starttime"));
			orderdetail.setSurplusperson(XmlNodeUtils.childText(bodyNode, "surplusperson"));
			orderdetail.setBusperiod(XmlNodeUtils.childText(bodyNode, "busperiod"));
			orderdetail.setDeparttype(XmlNodeUtils.childText(bodyNode, "departtype"));
			orderdetail.setBuynum(XmlNodeUtils.childText(bodyNode, "buynum"));

			orderdetail.setStartlon(XmlNodeUtils.childText(bodyNode, "startlon"));
			orderdetail.setStartlat(XmlNodeUtils.childText(bodyNode, "startlat"));
			orderdetail.setArrivelat(XmlNodeUtils.childText(bodyNode, "arrivelat"));
			// The tag strings must match the server's spelling exactly, as "arrvielon" does here.
			orderdetail.setArrvielon(XmlNodeUtils.childText(bodyNode, "arrvielon"));
			orderdetail.setStartdesc(XmlNodeUtils.childText(bodyNode, "startdesc"));
			orderdetail.setStopbuytime(XmlNodeUtils.childText(bodyNode, "stopbuytime"));
			orderdetail.setBuypersonname(XmlNodeUtils.childText(bodyNode, "buypersonname"));
			orderdetail.setBuypersoncard(XmlNodeUtils.childText(bodyNode, "buypersoncard"));
			orderdetail.setStoprefundtime(XmlNodeUtils.childText(bodyNode, "stoprefundtime"));
			orderdetail.setRefundstatus(XmlNodeUtils.childText(bodyNode, "refundstatus"));
			orderdetail.setCanRefund(XmlNodeUtils.childText(bodyNode, "canRefund"));
			orderdetail.setDistance(XmlNodeUtils.childText(bodyNode, "distance"));
			orderdetail.setSupOrderId(XmlNodeUtils.childText(bodyNode, "supOrderId"));
			orderdetail.setFee(XmlNodeUtils.childText(bodyNode, "fee"));
			orderdetail.setRefund(XmlNodeUtils.childText(bodyNode, "refund"));
			orderdetail.setSupplierId(XmlNodeUtils.childText(bodyNode, "supplierId"));
			// disCountMoney and isusedadapay also keep their exact tag spellings, including the
			// upper-case C.
			orderdetail.setDisCountMoney(XmlNodeUtils.childText(bodyNode, "disCountMoney"));
			orderdetail.setIsusedadapay(XmlNodeUtils.childText(bodyNode, "isusedadapay"));

			// The XPath is relative to the order node, so only this order's orderperson entries
			// are collected; selectNodes hands over an empty list when there are none.
			orderdetail.setOrderpersons(OrderPerson.parseXmlToList(bodyNode.selectNodes("orderpersons/orderperson")));
		}
		// Either null or an instance on which every setter above has been called once.
		return orderdetail;
	}

	/**
	 * Getters return the stored strings as text; money, count and time values such as paymoney,
	 * buynum and starttime are not parsed here.
	 */
	public String getArrivelat() {
		return arrivelat;
	}

	public String getArrvielon() {
		return arrvielon;
	}

	public String getBcCanRefund() {
		return bcCanRefund;
	}

	public String getBusperiod() {
		return busperiod;
	}

	public String getBuynum() {
		return buynum;
	}

	public String getBuypersoncard() {
		return buypersoncard;
	}

	public String getBuypersonname() {
		return buypersonname;
	}

	public String getCanRefund() {
		return canRefund;
	}

	public String getClosetime() {
		return closetime;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getDeparttype() {
		return departtype;
	}

	public String getDisCountMoney() {
		return disCountMoney;
	}

	public String getDistance() {
		return distance;
	}

	public String getEndcity() {
		return endcity;
	}

	public String getEndstation() {
		return endstation;
	}

	public String getFee() {
		return fee;
	}

	public String getGrabstatus() {
		return grabstatus;
	}

	public String getInsuranceMoney() {
		return insuranceMoney;
	}

	public String getIsusedadapay() {
		return isusedadapay;
	}

	public String getLinebcid() {
		return linebcid;
	}

	public String getOrderid() {
		return orderid;
	}

	/**
	 * Returns the stored list itself, so any change made through it changes this order's passenger
	 * list.
	 */
	public List<OrderPerson> getOrderpersons() {
		return orderpersons;
	}

	public String getPaymethod() {
		return paymethod;
	}

	public String getPaymoney() {
		return paymoney;
	}

	public String getPayorderid() {
		return payorderid;
	}

	public String getPhone() {
		return phone;
	}

	public String getPrivilegestatus() {
		return privilegestatus;
	}

	public String getRefund() {
		return refund;
	}

	public String getRefundstatus() {
		return refundstatus;
	}

	public String getStartcity() {
		return startcity;
	}

	public String getStartdate() {
		return startdate;
	}

	public String getStartdesc() {
		return startdesc;
	}

	public String getStartlat() {
		return startlat;
	}

	public String getStartlon() {
		return startlon;
	}

	public String getStartstation() {
		return startstation;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getStatus() {
		return status;
	}

	public String getStopbuytime() {
		return stopbuytime;
	}

	public String getStoprefundtime() {
		return stoprefundtime;
	}

	public String getSupOrderId() {
		return supOrderId;
	}

	public String getSupplierId() {
		return supplierId;
	}

	public String getSurplusperson() {
		return surplusperson;
	}

	public String getTakingorderkey() {
		return takingorderkey;
	}

	public String getTicketaddress() {
		return ticketaddress;
	}

	public String getTicketendtime() {
		return ticketendtime;
	}

	public String getTicketfailresson() {
		return ticketfailresson;
	}

	public String getTicketgatename() {
		return ticketgatename;
	}

	public String getTicketseatnos() {
		return ticketseatnos;
	}

	public String getTicketstarttime() {
		return ticketstarttime;
	}

	public String getTickettype() {
		return tickettype;
	}

	/**
	 * Paired with setcTime; both keep the lower-case c of the cTime field.
	 */
	public String getcTime() {
		return cTime;
	}

	/**
	 * Setters store values as given, with no checks, and parseXmlToEntity calls each one once per
	 * parsed order.
	 */
	public void setArrivelat(String arrivelat) {
		this.arrivelat = arrivelat;
	}

	public void setArrvielon(String arrvielon) {
		this.arrvielon = arrvielon;
	}

	public void setBcCanRefund(String bcCanRefund) {
		this.bcCanRefund = bcCanRefund;
	}

	public void setBusperiod(String busperiod) {
		this.busperiod = busperiod;
	}

	public void setBuynum(String buynum) {
		this.buynum = buynum;
	}

	public void setBuypersoncard(String buypersoncard) {
		this.buypersoncard = buypersoncard;
	}

	public void setBuypersonname(String buypersonname) {
		this.buypersonname = buypersonname;
	}

	public void setCanRefund(String canRefund) {
		this.canRefund = canRefund;
	}

	public void setClosetime(String closetime) {
		this.closetime = closetime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public void setDeparttype(String departtype) {
		this.departtype = departtype;
	}

	public void setDisCountMoney(String disCountMoney) {
		this.disCountMoney = disCountMoney;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setEndcity(String endcity) {
		this.endcity = endcity;
	}

	public void setEndstation(String endstation) {
		this.endstation = endstation;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public void setGrabstatus(String grabstatus) {
		this.grabstatus = grabstatus;
	}

	public void setInsuranceMoney(String insuranceMoney) {
		this.insuranceMoney = insuranceMoney;
	}

	public void setIsusedadapay(String isusedadapay) {
		this.isusedadapay = isusedadapay;
	}

	public void setLinebcid(String linebcid) {
		this.linebcid = linebcid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	/**
	 * Keeps the given list reference, and the list is serialized along with the instance, so the
	 * list and its OrderPerson elements must be serializable too.
	 */
	public void setOrderpersons(List<OrderPerson> orderpersons) {
		this.orderpersons = orderpersons;
	}

	public void setPaymethod(String paymethod) {
		this.paymethod = paymethod;
	}

	public void setPaymoney(String paymoney) {
		this.paymoney = paymoney;
	}

	public void setPayorderid(String payorderid) {
		this.payorderid = payorderid;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPrivilegestatus(String privilegestatus) {
		this.privilegestatus = privilegestatus;
	}

	public void setRefund(String refund) {
		this.refund = refund;
	}

	public void setRefundstatus(String refundstatus) {
		this.refundstatus = refundstatus;
	}

	public void setStartcity(String startcity) {
		this.startcity = startcity;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public void setStartdesc(String startdesc) {
		this.startdesc = startdesc;
	}

	public void setStartlat(String startlat) {
		this.startlat = startlat;
	}

	public void setStartlon(String startlon) {
		this.startlon = startlon;
	}

	public void setStartstation(String startstation) {
		this.startstation = startstation;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStopbuytime(String stopbuytime) {
		this.stopbuytime = stopbuytime;
	}

	public void setStoprefundtime(String stoprefundtime) {
		this.stoprefundtime = stoprefundtime;
	}

	public void setSupOrderId(String supOrderId) {
		this.supOrderId = supOrderId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	public void setSurplusperson(String surplusperson) {
		this.surplusperson = surplusperson;
	}

	public void setTakingorderkey(String takingorderkey) {
		this.takingorderkey = takingorderkey;
	}

	public void setTicketaddress(String ticketaddress) {
		this.ticketaddress = ticketaddress;
	}

	public void setTicketendtime(String ticketendtime) {
		this.ticketendtime = ticketendtime;
	}

	public void setTicketfailresson(String ticketfailresson) {
		this.ticketfailresson = ticketfailresson;
	}

	public void setTicketgatename(String ticketgatename) {
		this.ticketgatename = ticketgatename;
	}

	public void setTicketseatnos(String ticketseatnos) {
		this.ticketseatnos = ticketseatnos;
	}

	public void setTicketstarttime(String ticketstarttime) {
		this.ticketstarttime = ticketstarttime;
	}

	public void setTickettype(String tickettype) {
		this.tickettype = tickettype;
	}

	/**
	 * Set from the "cTime" tag during parsing, like every other field in this class.
	 */
	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

}
