/*
 * Serializable disease group made of an int type_id, a display name and an image address.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * A group of diseases in the find-drugs lists.
 */
public class SymptomsCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Uses the same field name as DiseaseType.type_id.
	 */
	private int type_id;
	private String name;
	private String imageAddress;

	public int getType_id() {
		return type_id;
	}
	public void setType_id(int type_id) {
		this.type_id = type_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImageAddress() {
		return imageAddress;
	}
	public void setImageAddress(String imageAddress) {
		this.imageAddress = imageAddress;
	}
}
