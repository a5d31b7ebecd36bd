/*
 * Shows each DoctorKS as a single text row through TextRowAdapter, which calls text to get the
 * string.
 */
package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.DoctorKS;

import java.util.List;

/**
 * Department rows of DoctorSearchKSActivity: the department name.
 */
public class DoctorKSAdapter extends TextRowAdapter<DoctorKS> {

	public DoctorKSAdapter(Activity activity, List<DoctorKS> list) {
		super(activity, list);
	}

	@Override
	String text(DoctorKS row) {
		return row.getName();
	}
}
