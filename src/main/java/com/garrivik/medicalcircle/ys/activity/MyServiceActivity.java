/*
 * Supplies its title text and a new MyServiceFragment to the ContactListActivity it extends, and
 * offers a static jump that starts this screen from another activity.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garrivik.fragment.MyServiceFragment;
import com.garrivik.medicalcircle.ys.R;

/**
 * The clients this doctor serves (MyServiceFragment); the title shows their number once loaded.
 */
public class MyServiceActivity extends ContactListActivity implements
		MyServiceFragment.OnUnitContactFragmentListener {

	@Override
	protected String getTitleText() {
		return getString(R.string.ct_my_service_title);
	}

	@Override
	protected Fragment newListFragment() {
		return new MyServiceFragment();
	}

	/**
	 * Starts this screen from the given activity with a plain intent that carries no extras.
	 */
	public static void jump(Activity activity) {
		Intent it = new Intent(activity, MyServiceActivity.class);
		activity.startActivity(it);
	}
}
