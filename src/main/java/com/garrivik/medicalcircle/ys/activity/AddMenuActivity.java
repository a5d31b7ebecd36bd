/*
 * Shows the R.array.add_menu list over a tappable background and turns a chosen row index into a
 * screen launch. open maps each index from 0 to 18 to a ClientController navigation call or a
 * direct startActivity. The record screens at indices 14 to 18 also get the stored user id.
 * Picking a row starts the target, reports RESULT_OK and closes the menu. Every close, including a
 * tap on the background, goes through the overridden finish, so the menu's exit animation always
 * plays.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

/**
 * The home screen's add menu: one row for each section of the app that is reached from here
 * (R.array.add_menu, in the order of the cases below). A row opens its screen and closes the menu;
 * a tap outside only closes it.
 */
public class AddMenuActivity extends BaseNotifActivity {

	private ClientController controller;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_menu);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		// User id saved under "userid" in the "config" preferences, or an empty string when none
		// is stored; only cases 14 to 18 of open use it.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_menu, R.id.name,
				getResources().getStringArray(R.array.add_menu)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The target is started before finish, so the menu closes behind it. A background
				// tap never sets a result, so the caller gets the default cancelled result.
				open(position);
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.menu_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void open(int position) {
		// Indices must line up with the order of R.array.add_menu. An index with no case, such as
		// 19, starts nothing, but the menu still closes.
		switch (position) {
		case 0:
			controller.goConsultationActivity(this);
			break;
		case 1:
			startActivity(new Intent(this, MedicalCenterActivity.class));
			break;
		case 2:
			controller.goHealthConsultationActivity(this);
			break;
		case 3:
			controller.goMedicineDictionaryActivity(this);
			break;
		case 4:
			controller.goDoctorSearchActivity(this);
			break;
		case 5:
			controller.goHealthStoreActivity(this);
			break;
		case 6:
			controller.goHealthStoreActivity2(this);
			break;
		case 7:
			controller.goBrStatisticsActivity(this);
			break;
		case 8:
			controller.goAddFriendsActivity(this);
			break;
		case 9:
			controller.goFindFriendsActivity(this, 0);
			break;
		case 10:
			controller.goAddAndInviteFriendsActivity(this, 0);
			break;
		case 11:
			controller.goQRCodeCardActivity(this);
			break;
		case 12:
			controller.goQRCaptureActivity(this);
			break;
		case 13:
			startActivity(new Intent(this, DoctorSearchActivity2.class));
			break;
		case 14:
			controller.goMyPerformanceActivity(this, userId);
			break;
		case 15:
			controller.goSelfCheckActivity(this, userId);
			break;
		case 16:
			controller.goMyMedicalRecordsActivity(this, userId);
			break;
		case 17:
			controller.goFamilyHistoryActivity(this, userId);
			break;
		case 18:
			controller.goHabitsActivity(this, userId);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_loading_menu_activity_in,
				R.anim.anim_loading_menu_activity_out);
	}
}
