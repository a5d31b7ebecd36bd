/*
 * Serializable saved prescription: an int preId, a name and the list of Drugs it contains.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A saved prescription and its drugs.
 */
public class Prescription implements Serializable {
	private static final long serialVersionUID = 1L;
	private int preId;
	private String preName;
	/**
	 * Kept by reference as given to setList, and null until then; getList returns that same list.
	 */
	private List<Drugs> list;

	public int getPreId() {
		return preId;
	}
	public void setPreId(int preId) {
		this.preId = preId;
	}
	public String getPreName() {
		return preName;
	}
	public void setPreName(String preName) {
		this.preName = preName;
	}
	public List<Drugs> getList() {
		return list;
	}
	public void setList(List<Drugs> list) {
		this.list = list;
	}
}
