package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

/**
 * 系统消息正文：显示 extra "data" 的文本
 */
public class TextContentActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_content);
		CommonApp.getInstance().addActivity(this);
		back_button = (Button) findViewById(R.id.back_button);
		content = (TextView) findViewById(R.id.content);
		back_button.setOnClickListener(this);
		String data = getIntent().getStringExtra("data");
		content.setText(data == null ? "" : data);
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
