/*
 * Serializable province-and-city pair. CommonDB fills in only the city, and an empty city stands
 * for a province picked as a whole.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A city of a province, from CommonDB.
 */
public class Location implements Serializable {
	private static final long serialVersionUID = 1L;
	private String province;
	private String city;

	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
}
