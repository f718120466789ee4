/*
 * Holds city data: a version string, two string lists marked in the file as hot start and hot
 * arrival places, and a map from string keys to integers, all read and set only through plain
 * accessors.
 */
package com.bravelin.client.entity;

import java.util.List;
import java.util.Map;

public class CityOpenAndHot {
	private String openCountyVersion;
	private List<String> hotStart;//热点起始地
	private List<String> hotArrival;//热点目的地
	/**
	 * Values are boxed Integers, so reading a key that is not in the map gives null rather than
	 * zero.
	 */
	private Map<String, Integer> open;
	public String getOpenCountyVersion() {
		return openCountyVersion;
	}
	public void setOpenCountyVersion(String openCountyVersion) {
		this.openCountyVersion = openCountyVersion;
	}
	public List<String> getHotStart() {
		return hotStart;
	}
	public void setHotStart(List<String> hotStart) {
		this.hotStart = hotStart;
	}
	public List<String> getHotArrival() {
		return hotArrival;
	}
	public void setHotArrival(List<String> hotArrival) {
		this.hotArrival = hotArrival;
	}
	public Map<String, Integer> getOpen() {
		return open;
	}
	public void setOpen(Map<String, Integer> open) {
		this.open = open;
	}
	
	
}
