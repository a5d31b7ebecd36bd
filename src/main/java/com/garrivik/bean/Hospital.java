/*
 * Plain data holder for a hospital record: an int id plus name, second name, level, province and
 * city strings, each with a getter and setter that do no checking.
 */
package com.garrivik.bean;

public class Hospital {
	private int id;
	private String hi_vHospName;
	private String Hi_vSencondName;
	private String hi_level;
	private String hi_prov;
	private String hi_city;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getHi_vHospName() {
		return hi_vHospName;
	}
	public void setHi_vHospName(String hi_vHospName) {
		this.hi_vHospName = hi_vHospName;
	}
	public String getHi_vSencondName() {
		return Hi_vSencondName;
	}
	public void setHi_vSencondName(String hi_vSencondName) {
		// No "this." is needed because the field, with its capital H, differs in case from the
		// parameter.
		Hi_vSencondName = hi_vSencondName;
	}
	public String getHi_level() {
		return hi_level;
	}
	public void setHi_level(String hi_level) {
		this.hi_level = hi_level;
	}
	public String getHi_prov() {
		return hi_prov;
	}
	public void setHi_prov(String hi_prov) {
		this.hi_prov = hi_prov;
	}
	public String getHi_city() {
		return hi_city;
	}
	public void setHi_city(String hi_city) {
		this.hi_city = hi_city;
	}
	
}
