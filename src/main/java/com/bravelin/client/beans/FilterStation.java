/*
 * Plain holder pairing a station name with a tick flag.
 */
package com.bravelin.client.beans;

/**
 * A station in the filter lists. Only stationname comes from the XML reply; select is the tick in the list.
 */
public class FilterStation {

    private String stationname;
    /**
     * false until setSelect is called, so every new station starts unticked.
     */
    private boolean select;

    public String getStationname() {
        return stationname;
    }

    public void setStationname(String stationname) {
        this.stationname = stationname;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

}
