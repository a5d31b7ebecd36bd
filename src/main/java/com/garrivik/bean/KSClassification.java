/*
 * Serializable id-and-name pair; DoctorKS keeps a list of these for one department.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A profession inside a department (DoctorKS).
 */
public class KSClassification implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;

	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
}
