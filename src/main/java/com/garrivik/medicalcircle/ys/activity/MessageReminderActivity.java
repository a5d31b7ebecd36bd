/*
 * Edits the message-alert preferences: sound on or off, vibration on or off, and the sound type.
 * Each change is written to the shared "config" preferences at once, so there is no save step.
 * onCreate loads the stored values into the switches before any listener is attached. The
 * sound-type row is enabled only while sound is on.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Config;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.widget.SingleSelectListDialog;
import com.garrivik.widget.Switch;

/**
 * 消息提醒设置：声音、振动和提示音类型，保存在 "config" 中
 * (Config.VOICE_ALERT / VIBRATE_ALERT 为 boolean，默认开；Config.VOICE_TYPE 为 R.array.acc_voice_types 的下标，
 * 0 通知音、1 铃声、2 闹钟音，默认 0)。
 */
public class MessageReminderActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private Switch voice_switch;
	private Switch vibrate_switch;
	private LinearLayout voice_type_layout;
	private TextView voice_type_text;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_reminder);
		CommonApp.getInstance().addActivity(this);
		// This preference file is shared with the rest of the app, which reads these keys when
		// alerting.
		sp = getSharedPreferences(Config.FILE, MODE_PRIVATE);
		initViews();
		// Values are shown before setListener runs. Otherwise setChecked would fire the listeners
		// and rewrite the same values.
		dataToView();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		voice_switch = (Switch) findViewById(R.id.voice_switch);
		vibrate_switch = (Switch) findViewById(R.id.vibrate_switch);
		voice_type_layout = (LinearLayout) findViewById(R.id.voice_type_layout);
		voice_type_text = (TextView) findViewById(R.id.voice_type_text);
	}

	private void dataToView() {
		voice_switch.setChecked(sp.getBoolean(Config.VOICE_ALERT, true));
		vibrate_switch.setChecked(sp.getBoolean(Config.VIBRATE_ALERT, true));
		String[] types = getResources().getStringArray(R.array.acc_voice_types);
		int type = sp.getInt(Config.VOICE_TYPE, 0);
		// A stored index outside the array, for example 5 when the array has three entries, shows
		// entry 0 instead of throwing.
		if (type < 0 || type >= types.length) {
			type = 0;
		}
		voice_type_text.setText(types[type]);
		// The layout's enabled state mirrors the sound switch, here at start and in the switch
		// listener on each change.
		voice_type_layout.setEnabled(voice_switch.isChecked());
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		voice_type_layout.setOnClickListener(this);
		voice_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the value is stored before the listener returns.
				sp.edit().putBoolean(Config.VOICE_ALERT, isChecked).commit();
				// Turning sound off greys out the type row but keeps the stored type for when
				// sound is switched back on.
				voice_type_layout.setEnabled(isChecked);
			}
		});
		vibrate_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sp.edit().putBoolean(Config.VIBRATE_ALERT, isChecked).commit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.voice_type_layout:
			showVoiceTypeDialog();
			break;
		default:
			break;
		}
	}

	private void showVoiceTypeDialog() {
		// The array is final so the click callback can turn the chosen index back into its label.
		final String[] types = getResources().getStringArray(R.array.acc_voice_types);
		SingleSelectListDialog.Builder builder = new SingleSelectListDialog.Builder(this);
		builder.setTitle(R.string.acc_voice_type);
		for (String s : types) {
			builder.addItem(s);
		}
		builder.setSelectPosition(sp.getInt(Config.VOICE_TYPE, 0));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The stored value is the row index, which is the form dataToView reads back.
				sp.edit().putInt(Config.VOICE_TYPE, which).commit();
				voice_type_text.setText(types[which]);
			}
		});
		builder.show();
	}
}
