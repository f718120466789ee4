/*
 * Serializable holder for one coupon's data: text fields for id, name, description, end time,
 * platform and status, and amounts kept both as strings and as integer cent values. It has no
 * logic; each getter and setter stores and returns the value exactly as given. The fixed
 * serialVersionUID keeps saved instances readable as long as the fields stay unchanged.
 */
package com.bravelin.client.entity;

import java.io.Serializable;

public class CouponEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String couponId;
    private String couponName;
    private String couponDesc;
    private boolean orderAmount;//是否完成订单金额
    /**
     * An amount held as an int, so it has no fractional part and defaults to 0 until set.
     */
    private int couponFeeCent;
    private String minusAmount;//满减金额
    /**
     * The same full-reduction amount as minusAmount, but as an int; nothing here keeps the two in
     * step, so a caller that sets one must also set the other.
     */
    private int minusAmountCent;//满减金额整型值
    /**
     * A double, so values such as 0.1 are not exact and need rounding before display or
     * comparison, unlike the int cent fields.
     */
    private double disCount;//打折金额
    /**
     * Kept as text, unlike disCount, so it must be parsed before it is compared with a computed
     * amount.
     */
    private String limitDisCount;//最大打折金额
    private String disCountDesc;//打折描述
    private String endTime;
    private int payLimit; //抵值金额 单位：分
    private String platForm;
    private String status;
    /**
     * Defaults to false for a new instance; it is read through isChecked and written through
     * setIsChecked.
     */
    private boolean isChecked;
    /**
     * An int flag rather than a boolean; this class fixes no allowed values, and it defaults to 0.
     */
    private int canUse;
    private int couponType;
    public int getCouponType() {
        return couponType;
    }
    public void setCouponType(int couponType) {
        this.couponType = couponType;
    }
    public double getDisCount() {
        return disCount;
    }
    public void setDisCount(double disCount) {
        this.disCount = disCount;
    }
    public int getCanUse() {
        return canUse;
    }
    public void setCanUse(int canUse) {
        this.canUse = canUse;
    }
    /**
     * Declared among the accessors, but it is an ordinary instance field like the rest and
     * defaults to 0.
     */
    private int orderType;
    public String getLimitDisCount() {
        return limitDisCount;
    }
    public void setLimitDisCount(String limitDisCount) {
        this.limitDisCount = limitDisCount;
    }
    public boolean isOrderAmount() {
        return orderAmount;
    }
    public void setOrderAmount(boolean orderAmount) {
        this.orderAmount = orderAmount;
    }
    public String getMinusAmount() {
        return minusAmount;
    }
    public void setMinusAmount(String minusAmount) {
        this.minusAmount = minusAmount;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getCouponId() {
        return couponId;
    }
    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }
    public String getCouponDesc() {
        return couponDesc;
    }
    public void setCouponDesc(String couponDesc) {
        this.couponDesc = couponDesc;
    }
    public String getCouponName() {
        return couponName;
    }
    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }
    public String getDisCountDesc() {
        return disCountDesc;
    }
    public void setDisCountDesc(String disCountDesc) {
        this.disCountDesc = disCountDesc;
    }
    public int getCouponFeeCent() {
        return couponFeeCent;
    }
    public void setCouponFeeCent(int couponFeeCent) {
        this.couponFeeCent = couponFeeCent;
    }
    public boolean isChecked() {
        return isChecked;
    }
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
    public int getPayLimit() {
        return payLimit;
    }
    public void setPayLimit(int payLimit) {
        this.payLimit = payLimit;
    }
    public int getOrderType() {
        return orderType;
    }
    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }
    public String getEndTime() {
        return endTime;
    }
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
    public String getPlatForm() {
        return platForm;
    }
    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }
    public int getMinusAmountCent() {
        return minusAmountCent;
    }
    public void setMinusAmountCent(int minusAmountCent) {
        this.minusAmountCent = minusAmountCent;
    }
}
