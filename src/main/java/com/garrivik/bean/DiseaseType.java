/*
 * Serializable bean for one disease row: an int id, a display name, a type label and an int
 * type_id, which is the same field name SymptomsCategory carries.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A disease in the find-drugs-by-disease lists.
 */
public class DiseaseType implements Serializable {
	/**
	 * A fixed UID lets serialized instances still be read after fields change, instead of Java
	 * computing a new one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String type;
	private int type_id;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setType_id(int type_id) {
		this.type_id = type_id;
	}
}
