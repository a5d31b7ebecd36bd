/*
 * Shows each string unchanged, since text returns its row as is.
 */
package com.garrivik.adapter;

import android.app.Activity;

import java.util.List;

/**
 * One text row per string.
 */
public class TextAdapter extends TextRowAdapter<String> {

	public TextAdapter(Activity activity, List<String> list) {
		super(activity, list);
	}

	@Override
	String text(String row) {
		return row;
	}
}
