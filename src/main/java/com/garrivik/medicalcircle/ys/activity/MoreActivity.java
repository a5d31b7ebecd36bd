/*
 * Drives the "more" menu screen: it shows the profile header image, sends each menu row to another
 * screen, checks for an app update and logs the user out. doCheckUpdate and doLogout each run
 * network work on a background thread and report to myHandler. Both share the single dialog, the
 * isRequesting flag and the 20-second timeout Runnable: the first of result or timeout dismisses
 * the dialog and clears the flag, and a worker posts only while the flag is still set. The
 * activity registers with CommonApp so that logout's finishAllActivity also closes it. Toasts
 * through showToast appear only while the screen is resumed.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Version;
import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CheckUpdateUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * 更多界面
 */
public class MoreActivity extends BaseNotifActivity implements View.OnClickListener {
	
	private static String TAG = MoreActivity.class.getSimpleName();
	private Button back_button, logout_button;
	private TextView name;
	private LinearLayout layout01, layout02, layout03, layout04, layout05, layout06, layout07, layout08, layout09;
	private ClientController controller;
	private DisplayImageOptions options;
	private ImageView img;
	/**
	 * Set in onResume and cleared in onPause; showToast drops its message when this is false.
	 */
	private boolean isResume = false;
	/**
	 * Used only to defer doLogout until the confirm button's click handling has returned.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	private boolean isRequesting = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		initImageLoader();
		initViews();
		setListener();
	}
	
	/**
	 * 初始化图片显示配置
	 */
	private void initImageLoader(){
		// The header image is drawn with corners rounded to 48dp converted to pixels, and the same
		// personal placeholder is used while loading, for an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48))) // 设置显示圆角图片
		.showStubImage(R.drawable.ic_personal) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.ic_personal) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.ic_personal) // 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory() // 设置下载的图片是否缓存在内存中
		.cacheOnDisc()// 设置下载的图片是否缓存在SD卡中
		.build(); // 创建配置过得DisplayImageOption对象
	}
	
	
	/**
	 * 初始化组件
	 */
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		logout_button = (Button) findViewById(R.id.logout_button);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
		layout06 = (LinearLayout) findViewById(R.id.layout06);
		layout07 = (LinearLayout) findViewById(R.id.layout07);
		layout08 = (LinearLayout) findViewById(R.id.layout08);
		layout09 = (LinearLayout) findViewById(R.id.layout09);
		name = (TextView) findViewById(R.id.name);
		img = (ImageView) findViewById(R.id.img);
		dataToView();
	}
	
	/**
	 * 设置监听器
	 */
	private void setListener() {
		back_button.setOnClickListener(this);
		logout_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);
		layout08.setOnClickListener(this);
		layout09.setOnClickListener(this);
	}
	
	/**
	 * 设置数据到视图
	 */
	private void dataToView() {
		// The name view always shows the fixed personal-information label. The header image is
		// loaded only when the stored "headimg" path is non-empty, appended to a fixed base
		// address.
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		sp.getString("nickname", "");
		name.setText(getString(R.string.personal_information));
		
		String imgurl = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
		if (!TextUtils.isEmpty(imgurl)) {
			imageLoader.displayImage("http://files.medapp.example/" + imgurl, img, options);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:// 返回
			finish();
			break;
		case R.id.layout01:
			controller.goUserInfoActivity(this);
			break;
		case R.id.layout02:
			MyServiceActivity.jump(this);
			break;
		case R.id.layout03:
			controller.goMessageReminderActivity(this);
			break;
		case R.id.layout04:
			controller.goMobileVerifyActivity(this, 3);
			break;
		case R.id.layout05:
			controller.goModifyPasswordActivity(this);
			break;
		case R.id.layout06:
			controller.goFeedbackActivity(this);
			break;
		case R.id.layout07:
			doCheckUpdate();
			break;
		case R.id.layout08:
			controller.goAboutActivity(this);
			break;
		case R.id.layout09:
			AssistantActivity.jump(this);
			break;
		case R.id.logout_button:// 注销登录
			showLogoutDialog();
			break;
		}
	}
	
	/**
	 * 显示注销确认对话框
	 */
	private void showLogoutDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_logout);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Posting delays the logout work until after the dialog's click callback finishes.
				handler.post(new Runnable() {
					@Override
					public void run() {
						doLogout();
					}
				});
			}
		});
		builder.show();
	}
	
	/**
	 * 注销登录
	 */
	private void logout() {
		//百度云推送解绑定
		BaiduAccount.logout(getApplicationContext());
		// 停止接收消息服务
		controller.stopReceiveService();
		// 关闭所有已启动的Activity
		CommonApp.getInstance().finishAllActivity();
		// 启动登录界面
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		// 清空保存的用户信息
		SharedPreferences sharedPref = getSharedPreferences("config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Only these six keys are removed; other entries in "config", such as headimg, are
				// left. commit writes synchronously.
				editor.remove("account");
				editor.remove("password");
				editor.remove("userid");
				editor.remove("binded");
				editor.remove("mobile");
				editor.remove("username");
				editor.commit();
		//清除授权信息
				if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
					AccessTokenKeeper.clear(getApplicationContext());
				}
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
				if (mTencent.isSessionValid()) {
					mTencent.logout(this);
				} 
	}
	
	/**
	 * Unlike toast, which is used for MESSAGE_NOT_UPDATE, messages sent here while the screen is
	 * paused are dropped silently.
	 */
	private void showToast(String text) {
		if(isResume){
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}
	
	private void showUpdateDialog(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.version_update);
		// Uses the default upgrade-confirmation text when the server gave no version description.
		if(TextUtils.isEmpty(info)){
			builder.setMessage(getString(R.string.upgrad_confirm));
		}else{
			builder.setMessage(info);
		}
		builder.setNegativeButton(R.string.update_cancel, null);
		builder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDownload();
			}
		});
		builder.show();
	}
	
	private void doDownload(){
		Intent it = new Intent(this,UpdateActivity.class);
		// Reads ver as set by the latest update check; the download URL is the download server
		// string joined directly to the APK file name.
		it.putExtra("extra.EXTRA_IS_FORCE_UPDATE", ver.getForce_update());
		it.putExtra("extra.EXTRA_UPDATE_URL", ver.getDownloadServer()+ver.getApkFile());
		it.putExtra("extra.EXTRA_UPDATE_VERSION", ver.getVersionName());
		startActivity(it);
	}
	
	/**
	 * 获取对话框
	 * 
	 * @param msg
	 * @param cancel
	 *            是否可以取消
	 */
	private void getDefaultProgressDialog(String msg, boolean cancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
				MoreActivity.this.isRequesting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns true only if a dialog was actually showing; it is also called on every handled
	 * message, so calling it twice is harmless.
	 */
	private boolean dismissProgressDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Written by the update worker thread and read on the main thread by myHandler and doDownload.
	 */
	private Version ver = null;
	/**
	 * These codes share the what space with 1000 (no network), 1001 (timeout), 1002 (exception in
	 * obj) and 1004 (text in obj).
	 */
	public static final int MESSAGE_DO_UPDATE = 0;
	public static final int MESSAGE_NOT_UPDATE = 1;
	public static final int MESSAGE_LOGOUT = 2;
	
	private final Handler myHandler = new Handler() {
		
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// postDelayed(timeout) arrives as a message whose callback is the timeout Runnable,
			// with what left at 0. super.dispatchMessage runs that Runnable, which sends a
			// separate 1001. Returning here keeps the callback message from being handled as
			// MESSAGE_DO_UPDATE (also 0).
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MESSAGE_DO_UPDATE:
				showUpdateDialog(MoreActivity.this.ver.getVersiondescribed());
				break;
			case MESSAGE_NOT_UPDATE:
				toast(getString(R.string.not_update));
				break;
			case MESSAGE_LOGOUT:
				logout();
				break;
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				// Reports the timeout only if the request is still pending; cancelling the dialog
				// clears the flag and removes the timeout.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				// A 1004 without text is consumed silently, though it still dismisses the dialog
				// and clears isRequesting below.
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};
	private final Runnable timeout = new Runnable() {
		
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	private void doCheckUpdate() {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Cancelable, so the user can abandon the check; the cancel listener then removes the
			// timeout and discards the worker's result.
			getDefaultProgressDialog(getString(R.string.checking_update), true);
			this.isRequesting = true;
			myHandler.postDelayed(timeout, 1000 * 20);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// If this returns null, msg keeps its default 1004 "cannot connect" text.
						ver = CheckUpdateUtils.getNewVersion(getApplicationContext(), "http://files.medapp.example/hongyun_ys_version.json");
						if (ver != null) {
							int oldCode = CheckUpdateUtils.getVersionCode(getApplicationContext(), "com.garrivik.medicalcircle.ys");
							// Compares the installed versionCode with the remote one: installed 12
							// against remote 13 shows the update dialog, while 13 against 13 or 14
							// against 13 gives the "no update" toast.
							if (oldCode < ver.getVersionCode()) {
								msg.what = MESSAGE_DO_UPDATE;
							} else {
								msg.what = MESSAGE_NOT_UPDATE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002; // 系统运行错误
					}
					if (MoreActivity.this.isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doLogout() {
		// Not cancelable, unlike the update check. The network check runs inside the worker, so
		// with no network the user sees the dialog first and then the poor-network text.
		getDefaultProgressDialog(getString(R.string.logouting), false);
		this.isRequesting = true;
		myHandler.postDelayed(timeout, 1000 * 20);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
						String userid = sp.getString("userid", "");
						// The server logout call is made only when the push account is bound to
						// this user id and no conflict is flagged; otherwise msg goes straight to
						// MESSAGE_LOGOUT with no server call.
						if (BaiduAccount.isBindUser(getApplicationContext(), userid) && !BaiduAccount.isConflict(getApplicationContext())) {
							String result = HttpUserService.logout(userid);
							if (result != null) {
								JSONObject jo = new JSONObject(result);
								int st = jo.getInt("code");
								// Code 2 with result.exitLogin 1 means logged out; a different
								// exitLogin gives the failure text, and any other code shows the
								// server's desc. A null result keeps the cannot-connect text.
								if (st == 2) {
									int st1 = jo.getJSONObject("result").getInt("exitLogin");
									if (st1 == 1) {
										msg.what = MESSAGE_LOGOUT;
									} else {
										msg.obj = getString(R.string.logout_failure);
									}
								} else {
									msg.obj = jo.getString("desc");
								}
							}
						}else{
							msg.what = MESSAGE_LOGOUT;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Exceptions travel as obj with code 1002, and the handler then shows the
						// exception's message.
						msg.obj = e;
						msg.what = 1002; // 系统运行错误
					}
				}else{
					msg.obj = getString(R.string.network_poor);
				}
				if (MoreActivity.this.isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		// A result for request code 14 with RESULT_OK reloads the header from preferences.
		case 14:
			if(resultCode == RESULT_OK){
				dataToView();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
