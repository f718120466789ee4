package com.bravelin.client.entity;

/**
 * Holds two strings, banner and self, with no checks; either may be null until set.
 */
public class ApiPeriodEntity {

    private String banner;

    private String self;

    /**
     * @return the banner
     */
    public String getBanner() {
        return banner;
    }

    /**
     * @return the self
     */
    public String getSelf() {
        return self;
    }

    /**
     * @param banner
     *            the banner to set
     */
    public void setBanner( String banner ) {
        this.banner = banner;
    }

    /**
     * @param self
     *            the self to set
     */
    public void setSelf( String self ) {
        this.self = self;
    }

}
