/*
 * Serializable bean pairing a department id and name with its list of KSClassification entries.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A hospital department with its professions.
 */
public class DoctorKS implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	/**
	 * Kept by reference exactly as passed to setList, and null until then.
	 */
	private List<KSClassification> list;

	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setList(List<KSClassification> list) {
		this.list = list;
	}
}
