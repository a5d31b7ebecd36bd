/*
 * Serializable row of a Report: an item name with its result, reference, abnormal marker and unit.
 * It also holds the id and name of the parent it sits under, and a type code that chooses text or
 * image display.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * One row of a medical examination report.
 */
public class ReportItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 1 or 2 = text row, 3 = image row.
	 */
	private int type;
	private String id;
	private String name;
	/**
	 * Result, reference and abnormal are all Strings, so nothing here compares a numeric result
	 * against its reference.
	 */
	private String result;
	private String reference;
	private String abnormal;
	private String unit;
	/**
	 * Holds the parent's id and name, as set by the caller, alongside the row's own id.
	 */
	private String parentId;
	private String parentName;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getAbnormal() {
		return abnormal;
	}
	public void setAbnormal(String abnormal) {
		this.abnormal = abnormal;
	}
	public String getUnit() {
		return unit;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getParentName() {
		return parentName;
	}
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
