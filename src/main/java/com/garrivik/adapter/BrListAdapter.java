/*
 * Fills patient rows through ContactRowAdapter, which sets name and avatar and writes the two
 * strings from texts into the age and time views in that order.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Patient rows of BrListActivity: avatar, name, age and the VIP service period.
 */
public class BrListAdapter extends ContactRowAdapter {

	public BrListAdapter(Activity activity, List<Contact> list) {
		super(activity, list, R.layout.item_br_list, R.id.age, R.id.time);
	}

	@Override
	String[] texts(Contact data) {
		String age = "";
		// An empty age leaves the age view blank instead of showing the age template.
		if (!TextUtils.isEmpty(data.getAge())) {
			age = String.format(context.getString(R.string.adapter_age), data.getAge());
		}
		// The VIP period text is built on every bind, whatever the start and end values are.
		return new String[] { age, String.format(context.getString(R.string.adapter_vip_period),
				data.getVipStart(), data.getVipEnd()) };
	}
}
