/*
 * Holds four strings that describe the client to the web pages: os, payMethod, type and version.
 * Nothing is filled in here; each field is null until its creator sets it.
 */
package com.bravelin.client.entity;

/**
 * What the web pages learn about the app: system, pay methods, client type and version.
 */
public class VerInfoEntity {

    private String os;
    private String payMethod;
    private String type;
    private String version;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
