package com.garrivik.bean;

import java.io.Serializable;

/**
 * A row of the hospital/doctor search.
 */
public class SearchResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 0 = hospital; other values come from the server.
	 */
	private int type;
	private String id;
	private String name;

	public SearchResult(int type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
