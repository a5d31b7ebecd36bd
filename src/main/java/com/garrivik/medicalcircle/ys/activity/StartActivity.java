/*
 * Runs the splash screen: it shows the installed version number as digit images, fetches the
 * latest version description on a worker thread, and then either offers an update dialog or moves
 * on to the main or login screen. Every step flows through EventHandler messages: MESSAGE_INIT
 * leads to MESSAGE_CHECK_UPDATE, which arms a 12 second timeout and starts the fetch, whose result
 * comes back as MESSAGE_DO_UPDATE or MESSAGE_LOGING. The isRequesting flag is shared by the fetch
 * result, the timeout and the back key, so only the first of them to act moves the flow on. The
 * fetched Version in ver is later read by the dialogs, the download intent and onResume.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.garrivik.bean.Version;
import com.garrivik.download.BackgroundNotification;
import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.test.TestData;
import com.garrivik.utils.CheckUpdateUtils;
import com.garrivik.utils.LogUtils;

public class StartActivity extends Activity {

	public final static int MESSAGE_INIT = 0x1001;
	public final static int MESSAGE_DO_UPDATE = 0x1003;
	public final static int MESSAGE_LOGING = 0x1004;
	public final static int MESSAGE_CHECK_UPDATE = 0x1002;
	public final static int SET_VERSION = 0x1005;

	public final static int DIALOG_LOGIN_FORCE_UPDATE = 0x3F7;
	public final static int DIALOG_LOGIN_CONFIRM_UPDATE = 0x3F8;

	private static String TAG = "StartActivity";
	/**
	 * Holds the last step reached; being static it outlives this activity instance within the
	 * process, and onResume treats any value from MESSAGE_CHECK_UPDATE upward as meaning a check
	 * has started.
	 */
	private static int mStepId = MESSAGE_INIT;
	private AlertDialog mUpdateDialog;
	/**
	 * Latest version reported by the server, or null until a fetch returns one; doDownload and the
	 * dialogs dereference it and are only reached after doUpdate has set it.
	 */
	private Version ver = null;
	/**
	 * Built by the no-argument constructor while the activity is created, so it is bound to the
	 * main thread's looper and posts from the worker thread run on the UI thread.
	 */
	private EventHandler mHandler = new EventHandler();
	/**
	 * True only while a version check is outstanding; MESSAGE_DO_UPDATE, MESSAGE_LOGING and the
	 * back key clear it.
	 */
	private boolean isRequesting=false;
	private SharedPreferences sp;
	private ImageView second;
	private ImageView fourth;
	private ImageView sixth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		initViews();
		// Writes 0 to the system-wide auto-rotate setting, turning off accelerometer rotation for
		// the whole device, not just this activity.
		Settings.System.putInt(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0);
		BackgroundNotification.init(getApplicationContext());
		// 开始启动
		mHandler.sendEmptyMessage(MESSAGE_INIT);
	}
	
	
	/**
	 * Maps one decimal digit to its version image; any value outside 0 to 9 falls through the
	 * switch and returns null, which leaves the ImageView empty.
	 */
	private Drawable getImg(int i){
		Drawable drawable = null;
		switch (i){
		case 0:
			drawable =this.getResources().getDrawable(R.drawable.version_zero);
			break;
		case 1:
			drawable =this.getResources().getDrawable(R.drawable.version_one);
			break;
		case 2:
			drawable =this.getResources().getDrawable(R.drawable.version_two);
			break;
		case 3:
			drawable =this.getResources().getDrawable(R.drawable.version_three);
			break;
		case 4:
			drawable =this.getResources().getDrawable(R.drawable.version_four);
			break;
		case 5:
			drawable =this.getResources().getDrawable(R.drawable.version_five);
			break;
		case 6:
			drawable =this.getResources().getDrawable(R.drawable.version_six);
			break;
		case 7:
			drawable =this.getResources().getDrawable(R.drawable.version_seven);
			break;
		case 8:
			drawable =this.getResources().getDrawable(R.drawable.version_eight);
			break;
		case 9:
			drawable =this.getResources().getDrawable(R.drawable.version_nine);
			break;
		}
		return drawable;
	}
	

	/**
	 * Runs on the worker thread started by MESSAGE_CHECK_UPDATE. It queues the installed version
	 * name for display, then fetches the remote Version; null goes straight to login, otherwise
	 * installed code 5 against remote 6 gives MESSAGE_DO_UPDATE while 6 against 6 gives
	 * MESSAGE_LOGING.
	 */
	private void doUpdate(String appNameZh, String appNameEn,String appUrl) {
		setVersionCode(CheckUpdateUtils.getVersionName(StartActivity.this, appNameEn));
		
		ver = CheckUpdateUtils.getNewVersion(StartActivity.this, appUrl);
		if (ver == null) {
			Message message = Message.obtain(mHandler, MESSAGE_LOGING);
			deliverIfRequesting(message);
		} else {
			int thisVerCode = CheckUpdateUtils.getVersionCode(
					StartActivity.this, appNameEn);
			Message message = new Message();
			if (thisVerCode < ver.getVersionCode()) {
				message.what = MESSAGE_DO_UPDATE;
			} else {
				message.what = MESSAGE_LOGING;
			}

			deliverIfRequesting(message);
		}
	}

	/**
	 * Posts to the main-thread handler so the chosen step runs on the UI thread; isRequesting is
	 * checked at run time, so a result arriving after the timeout or the back key has acted is
	 * dropped.
	 */
	private void deliverIfRequesting(final Message message) {
		mHandler.post(new Runnable() {
			public void run() {
				if (isRequesting)
					mHandler.handleMessage(message);
			}
		});
	}

	/**
	 * Handles the check step synchronously by calling handleMessage directly instead of queuing a
	 * second message.
	 */
	private void checkInit() {
		Message msg = Message.obtain(mHandler, MESSAGE_CHECK_UPDATE);
		mHandler.handleMessage(msg);
	}

	private void doDownload() {
		Intent i = new Intent(StartActivity.this, UpdateActivity.class);
		// Extras read by UpdateActivity; the download URL is the server prefix joined to the APK
		// file name.
		i.putExtra("extra.EXTRA_IS_FORCE_UPDATE",ver.getForce_update());
		i.putExtra("extra.EXTRA_UPDATE_URL",ver.getDownloadServer() + ver.getApkFile());
		i.putExtra("extra.EXTRA_UPDATE_VERSION",ver.getVersionName());
		startActivity(i);
	}

	protected void onResume() {
		// Runs on first start too, when ver is still null and nothing happens. After returning
		// from UpdateActivity, a forced update closes the screen, while an optional one re-reads
		// the installed code so a finished install moves on to login and an unfinished one shows
		// the dialog again.
		if (ver != null && mStepId >= MESSAGE_CHECK_UPDATE) {
			if (ver.getForce_update() == true) {
				finish();
			} else {
				int thisVerCode = CheckUpdateUtils.getVersionCode(
						StartActivity.this,"com.garrivik.medicalcircle.ys");
				Message message = new Message();
				if (thisVerCode < ver.getVersionCode()) {
					message.what = MESSAGE_DO_UPDATE;
				} else {
					message.what = MESSAGE_LOGING;
				}
				mHandler.handleMessage(message);

			}
		}
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Counts the user as logged in when the userid entry in the config preferences is non-empty;
	 * the value "0" also switches TestData into test mode.
	 */
	private boolean getLoginStatus() {
		SharedPreferences sp = this.getSharedPreferences(
				"config", MODE_PRIVATE);
		String userId = sp.getString("userid", "");
		boolean isLogin = false;
		if (!TextUtils.isEmpty(userId)) {
			isLogin = true;
			if("0".equals(userId)){
				TestData.TEST_DATA = true;
			}
		}
		return isLogin;
	}

	// 判断是否第一次运行
	private boolean isFristRuning() {
		SharedPreferences sp = this.getSharedPreferences(
				"config", MODE_PRIVATE);
		return sp.getBoolean("frist_runing", true);
	}
	
	/**
	 * Goes through the handler queue instead of touching views directly because doUpdate calls it
	 * from the worker thread.
	 */
	private void setVersionCode(String versionCode){
		Message msg = new Message();
		msg.what = SET_VERSION;
		msg.obj = versionCode;
		mHandler.sendMessage(msg);
	}
	
	private void initViews() {
		second = (ImageView) findViewById(R.id.second);
		fourth = (ImageView) findViewById(R.id.fourth);
		sixth = (ImageView) findViewById(R.id.sixth);
	}


	public class EventHandler extends Handler {

		public EventHandler() {

		}

		public EventHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(final Message msg) {

			Log.d(TAG, msg.toString());
			switch (msg.what) {
			case MESSAGE_INIT: {
				checkInit();
			}
				break;
			case MESSAGE_CHECK_UPDATE: {
				// The timeout and the worker thread race: whichever reaches MESSAGE_DO_UPDATE or
				// MESSAGE_LOGING first clears isRequesting, and the other then does nothing.
				mStepId = MESSAGE_CHECK_UPDATE;
				mHandler.postDelayed(checkUpdateTimeout, 12000);// 根据情况，12s超时
				isRequesting = true;
				
				new Thread() {
					public void run() {
							doUpdate("Hongyun", "com.garrivik.medicalcircle.ys",
									"http://files.example/hongyun_ys_version.json");
					}
				}.start();
			}
				break;
			case MESSAGE_DO_UPDATE: {
				isRequesting = false;
				// Cancels the pending timeout so it cannot also send the user to login while the
				// dialog is shown.
				removeCallbacks(checkUpdateTimeout);
				mStepId = MESSAGE_DO_UPDATE;
				StartActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (ver.getForce_update() == true) {
							showDialog(DIALOG_LOGIN_FORCE_UPDATE);
						} else {
							showDialog(DIALOG_LOGIN_CONFIRM_UPDATE);
						}
					}
				});
			}
				break;
			case MESSAGE_LOGING: {
				isRequesting = false;
				removeCallbacks(checkUpdateTimeout);
				mStepId = MESSAGE_LOGING;
				Intent intent = null;
				// A stored user goes to MainActivity; otherwise LoginActivity opens whether or not
				// this is the first run.
				if (getLoginStatus()) {
					intent = new Intent(StartActivity.this, MainActivity.class);
				} else {
					if(isFristRuning()){
						intent = new Intent(StartActivity.this, LoginActivity.class);
					}else{
						intent = new Intent(StartActivity.this, LoginActivity.class);
					}
				}
				// Finishing after starting the next screen keeps the splash screen out of the back
				// stack.
				startActivity(intent);
				finish();
			}
			break;
			case SET_VERSION:{
				// Reads the characters at positions 0, 2 and 4 of the version name, so "1.2.3"
				// shows the images for 1, 2 and 3; a name shorter than five characters throws
				// StringIndexOutOfBoundsException and a non-digit there throws
				// NumberFormatException.
				String versionCode = msg.obj.toString();
				int second = Integer.parseInt(versionCode.substring(0,1));
				int fourth = Integer.parseInt(versionCode.substring(2,3));
				int sixth = Integer.parseInt(versionCode.substring(4,5));
				StartActivity.this.second.setImageDrawable(getImg(second));
				StartActivity.this.fourth.setImageDrawable(getImg(fourth));
				StartActivity.this.sixth.setImageDrawable(getImg(sixth));
			}
				break;
			}
		}
	}

	private DialogInterface.OnKeyListener mDlgKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the search key while an update dialog is shown; other keys,
			// back included, get the dialog's normal handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				return true;
			} else
				return false;
		}
	};

	/**
	 * Fires 12 seconds after the check starts; if no result has arrived it gives up on the update
	 * check and continues to login.
	 */
	private Runnable checkUpdateTimeout = new Runnable() {
		public void run() {
			LogUtils.d(TAG, "Check update timeout");
			if (isRequesting) {
				Message message = Message.obtain(mHandler, MESSAGE_LOGING);
				mHandler.handleMessage(message);
			}
		}
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears isRequesting and the timeout before finishing so neither a late fetch result nor
		// the timeout starts another screen afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isRequesting = false;
			mHandler.removeCallbacks(checkUpdateTimeout);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOGIN_FORCE_UPDATE:
			mUpdateDialog = new AlertDialog.Builder(StartActivity.this)
					.setTitle(R.string.tip)
					.setMessage(R.string.upgrad_must)
					.setPositiveButton(R.string.update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									doDownload();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Declining a forced update ends the whole process, not just
									// this activity.
									dialog.dismiss();
									finish();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
									System.exit(0);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling with back is treated like declining, so the process is
							// ended.
							dialog.dismiss();
							finish();
							android.os.Process.killProcess(android.os.Process
									.myPid());
							System.exit(0);
						}
					}).setOnKeyListener(mDlgKeyListener).create();
			mUpdateDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.d(TAG, "updateDialog onDismiss");
							dialog.dismiss();
						}
					});
			return mUpdateDialog;

		case DIALOG_LOGIN_CONFIRM_UPDATE:
			mUpdateDialog = new AlertDialog.Builder(StartActivity.this)
					.setTitle(R.string.tip)
					.setMessage(R.string.upgrad_confirm)
					.setPositiveButton(R.string.update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									doDownload();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Declining an optional update continues to login as if the
									// installed version were current.
									dialog.dismiss();
									Message message = Message.obtain(mHandler,
											MESSAGE_LOGING);
									mHandler.handleMessage(message);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling with back continues to login just like the cancel button.
							dialog.dismiss();
							Message message = Message.obtain(mHandler,
									MESSAGE_LOGING);
							mHandler.handleMessage(message);
						}
					}).setOnKeyListener(mDlgKeyListener).create();
			mUpdateDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.d(TAG, "updateDialog onDismiss");
							dialog.dismiss();
						}
					});
			return mUpdateDialog;
		}
		return super.onCreateDialog(id);
	}
}
