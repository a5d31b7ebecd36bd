package com.garrivik.bean;

import java.io.Serializable;

/**
 * One self-check measurement (blood pressure, heart rate, glucose, oxygen, temperature, weight).
 */
public class CheckItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Kind of measurement, an index into CheckAdapter's names and units.
	 */
	private int type;
	/**
	 * "yyyy-MM-dd HH:mm:ss"
	 */
	private String date;
	private String value1;
	private String value2;
	private String value3;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getValue1() {
		return value1;
	}
	public void setValue1(String value1) {
		this.value1 = value1;
	}
	public String getValue2() {
		return value2;
	}
	public void setValue2(String value2) {
		this.value2 = value2;
	}
	public String getValue3() {
		return value3;
	}
	public void setValue3(String value3) {
		this.value3 = value3;
	}
}
