package com.bravelin.client.beans;

/**
 * Codes are strings "1" to "18", so compare them with equals, not ==. Ordered as text they do not
 * follow the numbers: "10".compareTo("2") is negative. Parse them before any range check.
 */
public interface OrderStatus {
    String PAY_WAIT = "1";// 待支付
    String PAYING = "2";// 支付中
    String PAY_SUCCESS = "3";// 支付成功
    String PAY_FAIL = "4";// 支付失败
    String ORDER_CANELED = "5";// 订单已取消
    String TICKET_PREPARE = "6";// 准备出票
    String TICKETING = "7";// 出票中
    String TICKET_EXP = "8";// 出票异常
    String TICKET_MANUAL = "9";// 手动出票
    String TICKET_SUCCESS = "10";// 出票完成
    String TICKET_FAIL = "11";// 出票失败
    String TICKET_PICKED = "12";// 已取票
    String TICKET_REFUND_REQUEST = "13";// 申请退票
    String TICKET_REFUNDING = "14";// 退票中
    String TICKET_REFUND_SUCCESS = "15";// 退票成功
    String TICKET_REFUND_FAIL = "16";// 退票失败
    String TICKET_REFUND_EXP = "17";// 退票异常
    String TICKET_USED = "18";// 车票已使用
}
