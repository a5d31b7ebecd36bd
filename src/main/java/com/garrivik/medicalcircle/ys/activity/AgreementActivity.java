/*
 * Shows the agreement text, read from a raw resource, in a TextView, with a back button that
 * closes the screen.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 用户协议：显示 R.raw.agreement
 */
public class AgreementActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		CommonApp.getInstance().addActivity(this);
		back_button = (Button) findViewById(R.id.back_button);
		content = (TextView) findViewById(R.id.content);
		back_button.setOnClickListener(this);
		// The file keeps its line breaks as literal "\n", as the register screens read it.
		content.setText(readAgreement().replace("\\n", "\n"));
	}

	/**
	 * Reads the raw file as UTF-8, line by line. readLine drops the line breaks and the lines are
	 * joined with no separator, so breaks come only from the escapes replaced in onCreate.
	 */
	private String readAgreement() {
		StringBuilder builder = new StringBuilder();
		try {
			InputStream is = getResources().openRawResource(R.raw.agreement);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				builder.append(temp);
			}
			reader.close();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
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
