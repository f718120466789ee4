/*
 * Mutable pair of an account string and a code string, both null until set, with plain getters and
 * setters and no checks.
 */
package com.bravelin.client.entity;

public class YzPhone {

    private String account;

    private String yzcode;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getYzcode() {
        return yzcode;
    }

    public void setYzcode(String yzcode) {
        this.yzcode = yzcode;
    }

}
