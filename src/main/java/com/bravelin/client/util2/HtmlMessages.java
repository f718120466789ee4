/*
 * Builds styled notice texts for ticket purchase, payment, refund and passenger deletion as
 * Spanned values, marking colours with font tags that Html.fromHtml turns into spans.
 */
package com.bravelin.client.util2;

import android.text.Html;
import android.text.Spanned;

public class HtmlMessages {
	
	/**
	 * Splices transferName and minutes (followed by 分钟) into a warning that the bus leaves soon,
	 * all in dark grey #333333.
	 */
	public static Spanned buildTransferWarning(String transferName, int minutes){
		String line1 = "该车次还有";
		String part1 = "<font color=\"#333333\">" + transferName + "</font>";
		String part2 = "<font color=\"#333333\">" + minutes + "分钟</font>";
		String line2 = "就要发车了 ,你确定要继续购买吗？\n";
		Spanned result = Html.fromHtml("<font color=\"#333333\">\n" + line1 + "</font>"+part1+part2+"<font color=\"#333333\">"+line2+"</font>");
		return result;
	}
	public static Spanned buildOrderCancelledMessage(){
		return Html.fromHtml("<font color=\"#999999\">订单已取消，您可以点击下方重新购票按钮重新购买。</font>");
	}
	
	public static Spanned buildTicketChangeMessage(){
		return Html.fromHtml("<font color=\"#999999\">汽车票余票数量变化快，该车次网售车票已售完，票款会立即原路退还至微信/支付宝。您还可以换个车次试试。</font>");
	}
	
	public static Spanned buildPaymentNotice(){
		// Grey body text with the instruction to check the order details for ticket issue
		// highlighted in #fd695a.
		return Html.fromHtml("<font color=\"#999999\">请在倒计时结束前完成支付，支付后</font>"
				+"<font color=\"#fd695a\">务必查看订单详情确认出票是否成功</font>"
				+"<font color=\"#999999\">，若出票失败，票款将立即原路退还至微信/支付宝。</font>");
	}
	
	public static Spanned buildDeleteDriverMessage(String driverName){
		String line1 = "<font color=\"#000000\">确定删除乘车人</font>";
		// The passenger name alone is coloured #fe9b38 inside black text.
		String part1 = "<font color=\"#fe9b38\">" + driverName + "</font>";
		String part2 = "<font color=\"#000000\">吗？</font>";
		Spanned result = Html.fromHtml(line1+part1+part2);
		return result;
	}
	
	public static Spanned buildRefundRuleMessage(){
		// The 15-minute online-refund cutoff and the no-refund-after-departure rule are
		// highlighted in #FD695A.
		return Html.fromHtml("<font color=\"#999999\">距发车时间</font>"
				+"<font color=\"#FD695A\">15分钟以上可在线退票</font>"
				+"<font color=\"#999999\">，15分钟内只能在出发车站退票，</font>" +
				"<font color=\"#FD695A\"> 发车后不能退票。</font>");
	}
	
	public static Spanned buildNoOnlineRefundMessage(){
		return Html.fromHtml("<font color=\"#999999\"> 不支持在线退票，如需退票请在发车前到出发车站办理。 </font>");
	}
	
}
