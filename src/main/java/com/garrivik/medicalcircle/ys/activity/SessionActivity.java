package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.adapter.SessionAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions of one type (extra "type"), gathered into one row on the home list: 3 VIP groups,
 * 4 strangers. A row opens the chat.
 */
public class SessionActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private TextView title_textView;
	private TextView empty;
	private ListView listView;
	private SessionAdapter adapter;
	private List<Session> list = new ArrayList<Session>();
	private SessionDB sessionDB;
	private ClientController controller;
	private String userId;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		sessionDB = new SessionDB(this);
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		type = getIntent().getIntExtra("type", 3);

		back_button = (Button) findViewById(R.id.back_button);
		title_textView = (TextView) findViewById(R.id.title_textView);
		empty = (TextView) findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.listView);
		title_textView.setText(type == 3 ? R.string.session_vip : R.string.session_stranger);
		back_button.setOnClickListener(this);

		adapter = new SessionAdapter(this, list, false);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				controller.goChatActivity(SessionActivity.this, list.get(position));
			}
		});
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		list.clear();
		list.addAll(sessionDB.getAll(userId, type));
		adapter.notifyDataSetChanged();
		empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onNewMessage(Intent intent) {
		if (intent.getIntExtra("type", -1) == type) {
			refresh();
		} else {
			super.onNewMessage(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}
}
