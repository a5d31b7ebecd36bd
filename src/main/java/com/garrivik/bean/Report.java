/*
 * Serializable department section of a MedicalReport, holding its doctor, date, summary text and
 * ReportItem rows.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One department's part of a medical examination report.
 */
public class Report implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Department code.
	 */
	private String id;
	/**
	 * Department name.
	 */
	private String name;
	private String doctor;
	/**
	 * The date is kept as text and not parsed.
	 */
	private String date;
	private String summary;
	/**
	 * Never null.
	 */
	private List<ReportItem> list = new ArrayList<ReportItem>();

	public String getId() {
		return id;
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
	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	/**
	 * Returns the live list; callers add ReportItem rows to it because no setter exists.
	 */
	public List<ReportItem> getList() {
		return list;
	}
}
