/*
 * Doctor rows built on ContactRowAdapter, with three extra texts: position, mobile and
 * introduction.
 */
package com.garrivik.adapter;

import android.content.Context;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Doctors of one hospital (DoctorListFragment): avatar, name, position, mobile and introduction.
 */
public class DoctorAdapter5 extends ContactRowAdapter {

	public DoctorAdapter5(Context context, List<Contact> list) {
		super(context, list, R.layout.item_doctor5, R.id.position, R.id.mobile, R.id.introduce);
	}

	/**
	 * The array order must match the ids passed to super: position, mobile, introduce.
	 */
	@Override
	String[] texts(Contact data) {
		return new String[] { data.getPosition(), data.getMobile(), data.getIntroduce() };
	}
}
