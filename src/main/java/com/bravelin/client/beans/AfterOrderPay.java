/*
 * Holds the details returned after paying for an order, built from an XML response by
 * parseXmlToEntity. That method finds the response/body/order element and copies child text into
 * the matching string fields through XmlNodeUtils.childText. The order fields and the group under
 * the WxPay comment are both read from that same element. The getters and setters only read and
 * write those fields, with no conversion.
 */
package com.bravelin.client.beans;

import com.bravelin.client.util2.XmlNodeUtils;

import org.dom4j.Document;
import org.dom4j.Node;

public class AfterOrderPay {
   private String orderid;//订单号
   private String paymoney;//实付款
   private String startstation;//出发站
   private String endstation;//到达站
   private String createtime;//创建时间
   private String status;//状态
   private String paymethod;//支付方式
   private String payprivilegeprice;//实付优惠金额 
   private String payorderid;//支付订单号
   private String linebcid;//车次批次号
   private String phone;//手机号   
   private String startdate;//出发日期
   private String starttime;//出发时间
   private String payorderno;//支付订单号
   private String buynum;//乘车人数
   
   //WxPay 字段
   private String notifyurl;//回调url
   /**
    * Filled from the order child tag named "apyInfo", spelled exactly as the field is.
    */
   private String apyInfo;
   private String appId;
   private String partnerId;//商户号
   private String packageValue;
   private String timeStamp;//时间戳
   private String nonceStr;//随机字符串
   private String sign;//签名
   
   /**
    * Expects the document to contain a response/body/order element, and reads every field from it
    * by tag name. The tag strings are written out separately from the field names, so renaming a
    * field does not change which tag it reads.
    */
   public static AfterOrderPay parseXmlToEntity(Document document) {
	   AfterOrderPay afterorderpay = new AfterOrderPay();
		Node bodyNode = document.selectSingleNode("response/body/order");
		afterorderpay.setOrderid(XmlNodeUtils.childText(bodyNode, "orderid"));
		afterorderpay.setPaymoney(XmlNodeUtils.childText(bodyNode, "paymoney"));
		afterorderpay.setStartstation(XmlNodeUtils.childText(bodyNode, "startstation"));
		afterorderpay.setEndstation(XmlNodeUtils.childText(bodyNode, "endstation"));
		afterorderpay.setCreatetime(XmlNodeUtils.childText(bodyNode, "createtime"));
		afterorderpay.setStatus(XmlNodeUtils.childText(bodyNode, "status"));
		afterorderpay.setPaymethod(XmlNodeUtils.childText(bodyNode, "paymethod"));
		afterorderpay.setPayprivilegeprice(XmlNodeUtils.childText(bodyNode, "payprivilegeprice"));
		// payorderid and payorderno are separate tags and are stored in separate fields.
		afterorderpay.setPayorderid(XmlNodeUtils.childText(bodyNode, "payorderid"));
		afterorderpay.setLinebcid(XmlNodeUtils.childText(bodyNode, "linebcid"));
		afterorderpay.setPhone(XmlNodeUtils.childText(bodyNode, "phone"));		
		afterorderpay.setStartdate(XmlNodeUtils.childText(bodyNode, "startdate"));		
		afterorderpay.setStarttime(XmlNodeUtils.childText(bodyNode, "starttime"));		
		afterorderpay.setPayorderno(XmlNodeUtils.childText(bodyNode, "payorderno"));		
		afterorderpay.setBuynum(XmlNodeUtils.childText(bodyNode, "buynum"));		
	
	//wxpay
		afterorderpay.setNotifyurl(XmlNodeUtils.childText(bodyNode, "notifyurl"));		
		afterorderpay.setApyInfo(XmlNodeUtils.childText(bodyNode, "apyInfo"));		
		afterorderpay.setAppId(XmlNodeUtils.childText(bodyNode, "appId"));		
		afterorderpay.setPartnerId(XmlNodeUtils.childText(bodyNode, "partnerId"));		
		afterorderpay.setPackageValue(XmlNodeUtils.childText(bodyNode, "packageValue"));		
		afterorderpay.setTimeStamp(XmlNodeUtils.childText(bodyNode, "timeStamp"));		
		afterorderpay.setNonceStr(XmlNodeUtils.childText(bodyNode, "nonceStr"));		
		afterorderpay.setSign(XmlNodeUtils.childText(bodyNode, "sign"));		

		
		return afterorderpay;
	}
 
	
	/**
	 * Getters return the stored strings unchanged. Amounts such as paymoney and payprivilegeprice
	 * stay as text, so a caller doing arithmetic must parse them first.
	 */
	public String getAppId() {
		return appId;
	}

	public String getApyInfo() {
		return apyInfo;
	}

	public String getBuynum() {
		return buynum;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getEndstation() {
		return endstation;
	}

	public String getLinebcid() {
		return linebcid;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public String getNotifyurl() {
		return notifyurl;
	}

	public String getOrderid() {
		return orderid;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getPartnerId() {
		return partnerId;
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


	public String getPayorderno() {
		return payorderno;
	}


	public String getPayprivilegeprice() {
		return payprivilegeprice;
	}

	public String getPhone() {
		return phone;
	}

	public String getSign() {
		return sign;
	}


	public String getStartdate() {
		return startdate;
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

	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Setters store the value as given, with no checks; parseXmlToEntity calls each of them once
	 * per parsed response.
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setApyInfo(String apyInfo) {
		this.apyInfo = apyInfo;
	}

	public void setBuynum(String buynum) {
		this.buynum = buynum;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public void setEndstation(String endstation) {
		this.endstation = endstation;
	}

	public void setLinebcid(String linebcid) {
		this.linebcid = linebcid;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public void setNotifyurl(String notifyurl) {
		this.notifyurl = notifyurl;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public void setPackageValue(String packageValue) {
		this.packageValue = packageValue;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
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

	public void setPayorderno(String payorderno) {
		this.payorderno = payorderno;
	}
	public void setPayprivilegeprice(String payprivilegeprice) {
		this.payprivilegeprice = payprivilegeprice;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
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

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
   
   
}
