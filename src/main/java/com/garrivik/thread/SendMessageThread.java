package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;

import com.garrivik.db.MessageDB;
import com.garrivik.utils.HttpUtils;

import org.json.JSONObject;

/**
 * Sends one chat message built by HttpMessageService.sendMessage and stores the outcome on the
 * message: state 2 when the server took it, state 3 and the send-failure broadcast otherwise.
 */
public class SendMessageThread extends Thread {

	private Context context;
	private String uid;
	private String sid;
	private String mid;
	private String url;

	public SendMessageThread(Context context, String uid, String sid, String mid, String url) {
		this.context = context.getApplicationContext();
		this.uid = uid;
		this.sid = sid;
		this.mid = mid;
		this.url = url;
	}

	@Override
	public void run() {
		super.run();
		int state = 3;
		try {
			String result = HttpUtils.getData(url, "UTF-8");
			if (result != null) {
				JSONObject jo = new JSONObject(result);
				if (jo.getInt("code") == 2) {
					state = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MessageDB messageDB = new MessageDB(context);
		messageDB.updateState(uid, sid, mid, state);

		if (state == 3) {
			Intent it = new Intent();
			it.setAction("com.garrivik.medicalcircle.ys.chat.sendfailure");
			context.sendBroadcast(it);
		}
	}
}
