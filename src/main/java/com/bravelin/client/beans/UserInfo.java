/*
 * Keeps the logged-in user's identity and credentials as plain strings. UserSession.getRequestHead
 * reads userid and token from the instance that AppUtils.getUserInfo returns, and sends them as
 * empty text when that instance is null.
 */
package com.bravelin.client.beans;

/**
 * The logged-in user as the server returns it and AppPreferences stores it.
 */
public class UserInfo {

    private String account;
    private String userid;
    /**
     * Sent together with userid in every XML request head. A null token goes out as an empty
     * element, not as the text "null".
     */
    private String token;
    private String purseid;
    private String name;
    /**
     * sex and sexName are separate strings and are not kept in step; setting one leaves the other
     * unchanged.
     */
    private String sex;
    private String sexName;
    /**
     * The age is text, so comparing or counting with it needs parsing first.
     */
    private String age;
    private String uid;
    /**
     * Kept beside token. This class never sets either one from the other, so whatever code
     * replaces the token decides what oldToken holds.
     */
    private String oldToken;
    private String loginType;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPurseid() {
        return purseid;
    }

    public void setPurseid(String purseid) {
        this.purseid = purseid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSexName() {
        return sexName;
    }

    public void setSexName(String sexName) {
        this.sexName = sexName;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOldToken() {
        return oldToken;
    }

    public void setOldToken(String oldToken) {
        this.oldToken = oldToken;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

}
