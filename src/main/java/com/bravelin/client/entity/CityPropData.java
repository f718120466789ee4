/*
 * Holds city settings as a plain bean: a map from string keys to integers, string lists of hot
 * start and arrival points, an int presell default and a version string. Each setter stores the
 * reference it is given, and each getter returns that same reference, so callers share the stored
 * map and lists rather than copies.
 */
package com.bravelin.client.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CityPropData {

    /**
     * 开放城市
     */
    private Map< String, Integer > openCities;

    /**
     * 热门出发地
     */
    private List< String > hotStarts;

    /**
     * 热门目的地
     */
    private List< String > hotArrives;

    private int defaultPresell;
    
    private String cityVersion;

    public String getCityVersion() {
        return cityVersion;
    }

    public int getDefaultPresell() {
        return defaultPresell;
    }

    public List< String > getHotArrives() {
        return hotArrives;
    }

    public List< String > getHotStarts() {
        return hotStarts;
    }

    public Map< String, Integer > getOpenCities() {
        return openCities;
    }

    public void setCityVersion( String cityVersion ) {
        this.cityVersion = cityVersion;
    }

    public void setDefaultPresell( int defaultPresell ) {
        this.defaultPresell = defaultPresell;
    }

    /**
     * This ArrayList overload stores the list exactly as the List overload below does.
     */
    public void setHotArrives( ArrayList< String > hotArrives ) {
        this.hotArrives = hotArrives;
    }

    public void setHotArrives( List< String > hotArrives ) {
        this.hotArrives = hotArrives;
    }

    public void setHotStarts( List< String > hotStarts ) {
        this.hotStarts = hotStarts;
    }

    public void setOpenCities( Map< String, Integer > openCities ) {
        this.openCities = openCities;
    }

}
