/*
 * Plain holder of one collection record with no logic. Money and accounts are strings, times are
 * longs, and method and status are ints, each stored and returned as given. It does not implement
 * Serializable, so it cannot be passed as a Serializable extra.
 */
package com.bravelin.client.beans;

/**
 * One collection (cashier) record. amount is in yuan; the times are milliseconds; payMethod 1 is Alipay, 2 WeChat.
 */
public class CollectionRecord {

    private String amount;
    private String buyerAccount;
    /**
     * Both times default to 0 when never set.
     */
    private long createTime;
    /**
     * Defaults to 0, which is neither 1 nor 2.
     */
    private int payMethod;
    private int payStatus;
    /**
     * Kept as an opaque string; nothing here parses it.
     */
    private String payStream;
    private long payTime;
    private String sellerAccount;
    private String sellerName;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public String getPayStream() {
        return payStream;
    }

    public void setPayStream(String payStream) {
        this.payStream = payStream;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public String getSellerAccount() {
        return sellerAccount;
    }

    public void setSellerAccount(String sellerAccount) {
        this.sellerAccount = sellerAccount;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

}
