package com.bravelin.client.beans;

import com.bravelin.client.g.u_2;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Full detail of one order read from the server's XML, with its list of riders. Because it is
 * Serializable, every field must be serializable at runtime, including the OrderPerson list and
 * its elements, or writing the object fails.
 */
public class OrderDetail implements Serializable {
	/**
	 * Fixed at 1, so old serialized copies still load after fields change. Added fields come back
	 * null and removed ones are ignored.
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
	private String cTime;
	private String grabstatus;
	private String busperiod;
	private String startdate;// 出发日期
	private String starttime;// 出发时间
	private String closetime;// 关闭时间
	private String surplusperson; // 剩余座位数
	private String isusedadapay;
	private String distance;
	private String ticketgatename;
	private String ticketstarttime;
	private String ticketendtime;
	private String ticketaddress;
	private String tickettype;

	private String ticketfailresson;
	private String ticketseatnos;
	private String takingorderkey;
	private String departtype;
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
	private String insuranceMoney;
	private String buynum;
	private String startcity;
	private String endcity;

	private String supOrderId;
	private String fee;
	private String refund;
	private String supplierId;

	private String disCountMoney;// 优惠金额
	/** 乘车人信息 */
	private List<OrderPerson> orderpersons;

	/**
	 * Returns null when the response has no response/body/order node, so callers must check the
	 * result before use. Otherwise every field is filled from that first matching node.
	 */
	public static OrderDetail parseXmlToEntity(Document document) {
		OrderDetail orderdetail = null;
		Node bodyNode = document.selectSingleNode("response/body/order");
		if (bodyNode == null) {
			orderdetail = null;
		} else {
			orderdetail = new OrderDetail();
			// Each string is the element name under the order node and must match the server's
			// spelling exactly, for example ticketfailresson and arrvielon. Renaming a field or
			// setter does not change what is looked up.
			orderdetail.setTicketfailresson(u_2.a(bodyNode, "ticketfailresson"));
			orderdetail.setClosetime(u_2.a(bodyNode, "closetime"));
			orderdetail.setTakingorderkey(u_2.a(bodyNode, "takingorderkey"));
			orderdetail.setTicketseatnos(u_2.a(bodyNode, "ticketseatnos"));
			orderdetail.setTicketgatename(u_2.a(bodyNode, "ticketgatename"));
			orderdetail.setTicketstarttime(u_2.a(bodyNode, "ticketstarttime"));
			orderdetail.setTicketendtime(u_2.a(bodyNode, "ticketendtime"));
			orderdetail.setTicketaddress(u_2.a(bodyNode, "ticketaddress"));
			orderdetail.setTickettype(u_2.a(bodyNode, "tickettype"));
			// Amounts such as insuranceMoney, paymoney, fee, refund and disCountMoney stay
			// strings, as does the surplusperson count. No numeric parsing or rounding happens
			// here.
			orderdetail.setInsuranceMoney(u_2.a(bodyNode, "insuranceMoney"));
			orderdetail.setStartcity(u_2.a(bodyNode, "startcity"));
			orderdetail.setEndcity(u_2.a(bodyNode, "endcity"));
			orderdetail.setBcCanRefund(u_2.a(bodyNode, "bcCanRefund"));

			orderdetail.setOrderid(u_2.a(bodyNode, "orderid"));
			orderdetail.setPaymoney(u_2.a(bodyNode, "paymoney"));
			orderdetail.setStartstation(u_2.a(bodyNode, "startstation"));
			orderdetail.setEndstation(u_2.a(bodyNode, "endstation"));
			orderdetail.setCreatetime(u_2.a(bodyNode, "createtime"));
			orderdetail.setStatus(u_2.a(bodyNode, "status"));
			orderdetail.setPaymethod(u_2.a(bodyNode, "paymethod"));
			orderdetail.setPrivilegestatus(u_2.a(bodyNode, "privilegestatus"));
			orderdetail.setPayorderid(u_2.a(bodyNode, "payorderid"));
			orderdetail.setLinebcid(u_2.a(bodyNode, "linebcid"));
			orderdetail.setPhone(u_2.a(bodyNode, "phone"));
			// cTime and createtime are read from two different elements and are kept separately.
			orderdetail.setcTime(u_2.a(bodyNode, "cTime"));
			orderdetail.setGrabstatus(u_2.a(bodyNode, "grabstatus"));
			orderdetail.setStartdate(u_2.a(bodyNode, "startdate"));
			orderdetail.setStarttime(u_2.a(bodyNode, "starttime"));
			orderdetail.setSurplusperson(u_2.a(bodyNode, "surplusperson"));
			orderdetail.setBusperiod(u_2.a(bodyNode, "busperiod"));
			orderdetail.setDeparttype(u_2.a(bodyNode, "departtype"));
			orderdetail.setBuynum(u_2.a(bodyNode, "buynum"));

			// Coordinates are kept as the raw strings sent. The start point uses startlon and
			// startlat; the arrival point uses arrivelat and arrvielon.
			orderdetail.setStartlon(u_2.a(bodyNode, "startlon"));
			orderdetail.setStartlat(u_2.a(bodyNode, "startlat"));
			orderdetail.setArrivelat(u_2.a(bodyNode, "arrivelat"));
			orderdetail.setArrvielon(u_2.a(bodyNode, "arrvielon"));
			orderdetail.setStartdesc(u_2.a(bodyNode, "startdesc"));
			orderdetail.setStopbuytime(u_2.a(bodyNode, "stopbuytime"));
			orderdetail.setBuypersonname(u_2.a(bodyNode, "buypersonname"));
			orderdetail.setBuypersoncard(u_2.a(bodyNode, "buypersoncard"));
			orderdetail.setStoprefundtime(u_2.a(bodyNode, "stoprefundtime"));
			orderdetail.setRefundstatus(u_2.a(bodyNode, "refundstatus"));
			orderdetail.setCanRefund(u_2.a(bodyNode, "canRefund"));
			orderdetail.setDistance(u_2.a(bodyNode, "distance"));
			orderdetail.setSupOrderId(u_2.a(bodyNode, "supOrderId"));
			orderdetail.setFee(u_2.a(bodyNode, "fee"));
			orderdetail.setRefund(u_2.a(bodyNode, "refund"));
			orderdetail.setSupplierId(u_2.a(bodyNode, "supplierId"));
			orderdetail.setDisCountMoney(u_2.a(bodyNode, "disCountMoney"));
			orderdetail.setIsusedadapay(u_2.a(bodyNode, "isusedadapay"));

			// The path is relative to the order node, so only orderperson elements inside its
			// orderpersons child are read. Their conversion is left to OrderPerson.parseXmlToList.
			orderdetail.setOrderpersons(OrderPerson.parseXmlToList(bodyNode.selectNodes("orderpersons/orderperson")));
		}
		return orderdetail;
	}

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
	 * Returns the stored list itself, not a copy, so changes made through it show in this object.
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

	public String getcTime() {
		return cTime;
	}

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
	 * Keeps the given reference without copying; a null argument is stored as is.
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

	public void setcTime(String cTime) {
		this.cTime = cTime;
	}

}
