/*
 * Holds a city or station as plain strings with no checks. Being Serializable lets it travel in
 * Intent extras and Bundles.
 */
package com.bravelin.client.beans;

import java.io.Serializable;

/**
 * A city or a station, as stored in the city table and listed by the pickers.
 */
public class CityEntity implements Serializable {

    /**
     * A fixed id, so a serialized copy still reads back as long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String spell;
    private String letter;
    /**
     * Starts as "" rather than null, unlike every other field here. getCounty returns null only
     * after setCounty(null).
     */
    private String county = "";
    private String cityType;
    private String displayName;
    private String provinceName;
    private String firstLetter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpell() {
        return spell;
    }

    public void setSpell(String spell) {
        this.spell = spell;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCityType() {
        return cityType;
    }

    public void setCityType(String cityType) {
        this.cityType = cityType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

}
