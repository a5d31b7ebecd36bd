package com.garrivik.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the signed-in user's messages while the app runs. There is no push channel: this
 * install is bound to the user once (bindBaiduAccount, saved in BaiduAccount), then the messages
 * waiting on the server (getOffLine) are fetched every few seconds on a background thread and each
 * is handed to ChatUtils.processMessage, which stores, acknowledges and broadcasts it. It also sets
 * the server clock offset from getNowTime.
 */
public class ReceiveService extends Service {

	private static final long INTERVAL = 3000;

	private volatile boolean running = false;
	private Thread worker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		worker = new Thread() {
			@Override
			public void run() {
				super.run();
				receive();
			}
		};
		worker.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (worker != null) {
			worker.interrupt();
		}
		super.onDestroy();
	}

	private void receive() {
		Context context = getApplicationContext();
		boolean timeSet = false;
		while (running) {
			String userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
			if (TextUtils.isEmpty(userId) || BaiduAccount.isConflict(context)) {
				stopSelf();
				return;
			}
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					if (!timeSet) {
						timeSet = setErrorTime(context);
					}
					if (!BaiduAccount.isBindUser(context, userId)) {
						bind(context, userId);
					}
					if (BaiduAccount.isBindUser(context, userId)) {
						String result = HttpUserService.getOffLine(userId);
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							if (jo.getInt("code") == 2) {
								JSONArray messages = jo.getJSONArray("result");
								for (int i = 0; i < messages.length() && running; i++) {
									// an element is a message object, or the plain text "Conflict"
									ChatUtils.processMessage(context, messages.get(i).toString());
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Binds this install (an id made once and kept in BaiduAccount) to the user.
	 */
	private void bind(Context context, String userId) throws Exception {
		if (!BaiduAccount.isBaiduAccountExist(context)) {
			BaiduAccount.saveBaiduAccount(context, Globals.BAIDU_PUSH_APPID,
					ChatUtils.randomString(16), ChatUtils.randomString(16));
		}
		String result = HttpUserService.bindBaiduAccount(userId, BaiduAccount.getUserId(context),
				BaiduAccount.getChannelId(context), BaiduAccount.getAppid(context));
		if (result != null) {
			JSONObject jo = new JSONObject(result);
			if (jo.getInt("code") == 2) {
				BaiduAccount.bindUser(context, userId);
			}
		}
	}

	/**
	 * Server time is result.nowTime, "yyyy-MM-dd HH:mm:ss".
	 */
	private boolean setErrorTime(Context context) throws Exception {
		String result = HttpMessageService.getNowTime();
		if (result != null) {
			JSONObject jo = new JSONObject(result);
			if (jo.getInt("code") == 2) {
				long serverTime = TimeUtils.toMilliseconds(jo.getJSONObject("result").getString("nowTime"));
				ClientController.getController(context).getClientContext()
						.setErrorTime(serverTime - System.currentTimeMillis());
				return true;
			}
		}
		return false;
	}
}
