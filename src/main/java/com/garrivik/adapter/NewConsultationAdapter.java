package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.Consultation;
import com.garrivik.fragment.NewConsultationFragment;

import java.util.List;

/**
 * Open free consultations, the rows of MedicalCenterAdapter, whose button takes the consultation
 * through NewConsultationFragment.getOrder(fc_id, index).
 */
public class NewConsultationAdapter extends MedicalCenterAdapter {

	private NewConsultationFragment fragment;

	public NewConsultationAdapter(Activity activity, List<Consultation> list,
			NewConsultationFragment fragment) {
		// The fragment of MedicalCenterAdapter is not used: getOrder goes to this one.
		super(activity, list, null);
		this.fragment = fragment;
	}

	@Override
	void getOrder(String fc_id, int index) {
		fragment.getOrder(fc_id, index);
	}
}
