package com.garrivik.medicalcircle.ys.activity;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garrivik.fragment.UnitContactFragment;
import com.garrivik.medicalcircle.ys.R;

/**
 * The colleagues of one workplace (extra "workplace", which UnitContactFragment reads from this
 * intent). The title is the workplace, followed by the number of colleagues once loaded.
 */
public class UnitContactActivity extends ContactListActivity implements
		UnitContactFragment.OnUnitContactFragmentListener {

	@Override
	protected String getTitleText() {
		String workplace = getIntent().getStringExtra("workplace");
		return TextUtils.isEmpty(workplace) ? getString(R.string.ct_unit_contact_title) : workplace;
	}

	@Override
	protected Fragment newListFragment() {
		return new UnitContactFragment();
	}
}
