/*
 * Doctor rows built on ContactRowAdapter, with the workplace and the introduction filling the two
 * extra views.
 */
package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Doctor search result rows: avatar, name, workplace and introduction.
 */
public class DoctorAdapter extends ContactRowAdapter {

	public DoctorAdapter(Activity activity, List<Contact> list) {
		super(activity, list, R.layout.item_doctor, R.id.workplace, R.id.introduce);
	}

	/**
	 * The array order must match the ids passed to super: workplace first, then introduce.
	 */
	@Override
	String[] texts(Contact data) {
		return new String[] { data.getWorkplace(), data.getIntroduce() };
	}
}
