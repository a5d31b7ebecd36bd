/*
 * Fills consultation rows whose button takes the consultation. bindState hides the unread badge,
 * shows the button and wires its click to getOrder with the row's fc_id and position, and getOrder
 * passes both to the fragment given at construction.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;

import com.garrivik.bean.Consultation;
import com.garrivik.fragment.MedicalCenterNewFragment;
import com.garrivik.medicalcircle.ys.R;

import java.util.List;

/**
 * Open medical-center consultations: avatar, name, question and a button that takes the consultation
 * through MedicalCenterNewFragment.getOrder(fc_id, index).
 */
public class MedicalCenterAdapter extends ConsultationRowAdapter {

	private MedicalCenterNewFragment fragment;

	public MedicalCenterAdapter(Activity activity, List<Consultation> list,
			MedicalCenterNewFragment fragment) {
		super(activity, list);
		this.fragment = fragment;
	}

	@Override
	void bindState(ViewHolder holder, final Consultation data, final int position) {
		holder.unread.setVisibility(View.INVISIBLE);
		holder.bt_sub.setVisibility(View.VISIBLE);
		holder.bt_sub.setText(R.string.adapter_take_consultation);
		// The listener is set again on each bind, so a recycled row acts for the consultation it
		// now shows, not the one it showed before.
		holder.bt_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrder(data.getFc_id(), position);
			}
		});
	}

	/** Takes the consultation through the fragment. */
	void getOrder(String fc_id, int index) {
		fragment.getOrder(fc_id, index);
	}
}
