/*
 * Serializable header of an examination report, holding the code, name, gender, hospital, date and
 * doctor. It owns one Report per department, and each Report owns its ReportItem rows, which gives
 * a three-level tree.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A medical examination report.
 */
public class MedicalReport implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String code;
	private String name;
	private String gender;
	private String hospital;
	/**
	 * The date is kept as text and not parsed.
	 */
	private String date;
	private String doctor;
	/**
	 * One Report per department; never null.
	 */
	private List<Report> list = new ArrayList<Report>();

	public void setId(String id) {
		this.id = id;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getHospital() {
		return hospital;
	}
	public void setHospital(String hospital) {
		this.hospital = hospital;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}
	/**
	 * Returns the live list; callers append Report objects to it because there is no setter.
	 */
	public List<Report> getList() {
		return list;
	}
}
