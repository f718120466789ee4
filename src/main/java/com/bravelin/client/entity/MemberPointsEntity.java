/*
 * Serializable record of one points entry: a description, an amount and a time, all kept as
 * strings. It has only accessors, so the amount must be parsed before any arithmetic, and the time
 * keeps whatever format the source sends.
 */
package com.bravelin.client.entity;

import java.io.Serializable;

/**
 * 积分实体类
 *
 */
public class MemberPointsEntity implements Serializable {
	private static final long serialVersionUID = 1L;
    private String gainDesc;
    private String gainCoinNum;
    private String gainTime;
    public String getGainDesc() {
        return gainDesc;
    }
    public void setGainDesc(String gainDesc) {
        this.gainDesc = gainDesc;
    }
    public String getGainCoinNum() {
        return gainCoinNum;
    }
    public void setGainCoinNum(String gainCoinNum) {
        this.gainCoinNum = gainCoinNum;
    }
    public String getGainTime() {
        return gainTime;
    }
    public void setGainTime(String gainTime) {
        this.gainTime = gainTime;
    }
    
}
