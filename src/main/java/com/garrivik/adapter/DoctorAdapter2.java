package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.Contact;

import java.util.List;

/**
 * The doctor rows of DoctorSearchActivity2, the same as DoctorAdapter's.
 */
public class DoctorAdapter2 extends DoctorAdapter {

	public DoctorAdapter2(Activity activity, List<Contact> list) {
		super(activity, list);
	}
}
