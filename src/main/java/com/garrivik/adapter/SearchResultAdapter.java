package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.SearchResult;

import java.util.List;

/**
 * Search hits of DoctorSearchActivity4: one name per row.
 */
public class SearchResultAdapter extends TextRowAdapter<SearchResult> {

	public SearchResultAdapter(Activity activity, List<SearchResult> list) {
		super(activity, list);
	}

	@Override
	String text(SearchResult row) {
		return row.getName();
	}
}
