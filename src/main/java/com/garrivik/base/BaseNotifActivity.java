package com.garrivik.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Config;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.service.ClientController;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.tencent.tauth.Tencent;

/**
 * Base of the app's screens. While a screen is in front it shows a short notice for each new chat
 * message (onNewMessage, which a screen may override), and when the account is signed in on
 * another device (Globals.ACTION_EVENT, type EVENT_BIND_CONFLICT) it logs out and opens the login
 * screen.
 */
public class BaseNotifActivity extends FragmentActivity {

	public static final String ACTION_NEW_MESSAGE = "com.garrivik.medicalcircle.ys.chat.newmessage";

	private boolean registered = false;

	private BroadcastReceiver notifReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_NEW_MESSAGE.equals(intent.getAction())) {
				remind();
				onNewMessage(intent);
			} else if (Globals.ACTION_EVENT.equals(intent.getAction())
					&& intent.getIntExtra(Globals.EXTRA_TYPE, -1) == Globals.EVENT_BIND_CONFLICT) {
				onBindConflict();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NEW_MESSAGE);
		filter.addAction(Globals.ACTION_EVENT);
		registerLocalReceiver(notifReceiver, filter);
		registered = true;
		// a conflict that came while no screen was in front
		if (BaiduAccount.isConflict(getApplicationContext())) {
			onBindConflict();
		}
	}

	@Override
	protected void onPause() {
		if (registered) {
			unregisterReceiver(notifReceiver);
			registered = false;
		}
		super.onPause();
	}

	/**
	 * Registers a receiver of the app's own broadcasts (Android 13+ wants them marked not
	 * exported).
	 */
	protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sound and vibration for a new message, as the message reminder settings say
	 * (MessageReminderActivity: both on by default; the sound is of R.array.acc_voice_types).
	 */
	private void remind() {
		SharedPreferences sp = getSharedPreferences(Config.FILE, MODE_PRIVATE);
		if (sp.getBoolean(Config.VOICE_ALERT, true)) {
			int[] types = { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
			Ringtone ringtone = RingtoneManager.getRingtone(this,
					RingtoneManager.getDefaultUri(types[sp.getInt(Config.VOICE_TYPE, 0)]));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (sp.getBoolean(Config.VIBRATE_ALERT, true)) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
		}
	}

	/**
	 * A new message was stored (extras sid, name, msg, type): shows "name: msg".
	 */
	protected void onNewMessage(Intent intent) {
		String name = intent.getStringExtra("name");
		String msg = intent.getStringExtra("msg");
		if (TextUtils.isEmpty(name)) {
			toast(getString(R.string.new_message_notice));
		} else {
			toast(name + "：" + (msg == null ? "" : msg));
		}
	}

	/**
	 * The account signed in elsewhere: log out as More's logout does and open the login screen.
	 */
	protected void onBindConflict() {
		BaiduAccount.logout(getApplicationContext());
		ClientController.getController(getApplicationContext()).stopReceiveService();
		CommonApp.getInstance().finishAllActivity();

		SharedPreferences sharedPref = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("account");
		editor.remove("password");
		editor.remove("userid");
		editor.remove("binded");
		editor.remove("mobile");
		editor.remove("username");
		editor.commit();

		if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
			AccessTokenKeeper.clear(getApplicationContext());
		}
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		if (mTencent.isSessionValid()) {
			mTencent.logout(this);
		}

		toast(getString(R.string.more_bind_confict));
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
