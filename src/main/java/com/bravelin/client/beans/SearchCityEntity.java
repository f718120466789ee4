/*
 * Serializable holder pairing a parentCity with a list of stations, all CityEntity. Both fields
 * start null, and the setter keeps the given list itself rather than a copy.
 */
package com.bravelin.client.beans;

import java.io.Serializable;
import java.util.List;

public class SearchCityEntity implements Serializable {
    private List<CityEntity> stations;
    private CityEntity parentCity;

    public List<CityEntity> getStations() {
        return stations;
    }

    public void setStations(List<CityEntity> stations) {
        this.stations = stations;
    }

    public CityEntity getParentCity() {
        return parentCity;
    }

    public void setParentCity(CityEntity parentCity) {
        this.parentCity = parentCity;
    }
}
