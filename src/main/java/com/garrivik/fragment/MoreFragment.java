/*
 * Drives the "more" settings screen: it shows a header image from saved config, sends each tapped
 * row to another screen, and runs two background requests, an update check and a logout, that
 * report back through one Handler. Each request shows a progress dialog, sets isRequesting and
 * schedules a 20-second timeout. The worker thread posts its result only while isRequesting is
 * still true. Whichever message arrives first clears the timeout, closes the dialog and resets the
 * flag. Toasts appear only between onResume and onPause.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Version;
import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AssistantActivity;
import com.garrivik.medicalcircle.ys.activity.BackListActivity;
import com.garrivik.medicalcircle.ys.activity.ContactActivity;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MyServiceActivity;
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

public class MoreFragment extends Fragment implements View.OnClickListener {

	private static String TAG = "MoreFragment";

	private Button logout_button;
	/**
	 * Each row is bound by id in initViews, and its click is dispatched in onClick.
	 */
	private LinearLayout layout01,layout02,layout03,layout04,layout05,layout06,layout07,layout08,layout09,layout10, layout11, layout12;
	private TextView name;
	private ImageView img;
	private Button back_button;
	private ClientController controller;
	private Context context;
	/**
	 * Gates showToast, so messages that arrive while the fragment is paused are dropped silently.
	 */
	private boolean isResume = false;
	/**
	 * Used only to defer doLogout out of the confirm-dialog click callback.
	 */
	private Handler handler = new Handler();
	private ProgressDialog dialog;
	/**
	 * True from the start of a request until the handler processes a message or the dialog is
	 * cancelled; worker threads check it before sending, so a result after a cancel is discarded.
	 */
	private boolean isRequesting = false;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * Filled by the update-check thread, then read by MESSAGE_DO_UPDATE and doDownload.
	 */
	private Version ver = null;

	/**
	 * Values 0, 1 and 2 sit apart from the 1000-range status codes that share handleMessage.
	 */
	public static final int MESSAGE_DO_UPDATE = 0;
	public static final int MESSAGE_NOT_UPDATE = MESSAGE_DO_UPDATE + 1;
	public static final int MESSAGE_LOGOUT = MESSAGE_NOT_UPDATE + 1;

	/**
	 * Every message ends the current request: the pending timeout is removed, the dialog closed
	 * and isRequesting cleared, so only the first of result or timeout takes effect.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			// no network
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			// request timed out
			case 1001:
				// A timeout toasts only if the request is still open.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			// request failed with an exception
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case MESSAGE_NOT_UPDATE:
				showToast(getString(R.string.not_update));
				break;
			case MESSAGE_DO_UPDATE:
				// ver was assigned by doCheckUpdate's thread before it sent this message.
				showUpdateDialog(ver.getVersiondescribed());
				break;
			case MESSAGE_LOGOUT:
				logout();
				break;
			// show the text carried in msg.obj
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Posted 20 seconds after a request starts; routes code 1001 through the same handler, which
	 * ends the request.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		controller = ClientController.getController(context);
		// Must follow the context assignment, since the rounded-corner radius is converted with
		// it.
		initImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		// Views must be found before setListener attaches to them.
		initViews(view);
		setListener();
		return view;
	}

	private void initViews(View root) {
		logout_button = (Button) root.findViewById(R.id.logout_button);
		layout01 = (LinearLayout) root.findViewById(R.id.layout01);
		layout02 = (LinearLayout) root.findViewById(R.id.layout02);
		layout03 = (LinearLayout) root.findViewById(R.id.layout03);
		layout04 = (LinearLayout) root.findViewById(R.id.layout04);
		layout05 = (LinearLayout) root.findViewById(R.id.layout05);
		layout06 = (LinearLayout) root.findViewById(R.id.layout06);
		layout07 = (LinearLayout) root.findViewById(R.id.layout07);
		layout08 = (LinearLayout) root.findViewById(R.id.layout08);
		layout09 = (LinearLayout) root.findViewById(R.id.layout09);
		layout10 = (LinearLayout) root.findViewById(R.id.layout10);
		layout11 = (LinearLayout) root.findViewById(R.id.layout11);
		layout12 = (LinearLayout) root.findViewById(R.id.layout12);
		name = (TextView) root.findViewById(R.id.name);
		img = (ImageView) root.findViewById(R.id.img);
	}

	private void setListener() {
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
		layout10.setOnClickListener(this);
		layout11.setOnClickListener(this);
		layout12.setOnClickListener(this);
	}

	private void dataToView() {
		@SuppressWarnings("unused")
		String nickname = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("nickname", "");
		name.setText(this.getString(R.string.personal_information));
		String headimg = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("headimg", "");
		// An empty name skips loading; for a loaded image the options supply the stub, empty and
		// failure placeholders.
		if (!TextUtils.isEmpty(headimg)) {
			imageLoader.displayImage("http://files.example/" + headimg, img, options);
		}
	}

	@Override
	public void onClick(View v) {
		// Twelve rows and the logout button share this listener, told apart by view id.
		switch (v.getId()) {
		case R.id.layout01:
			controller.goUserInfoActivity(getActivity());
			break;
		case R.id.layout02:
			MyServiceActivity.jump(getActivity());
			break;
		case R.id.layout03:
			controller.goMessageReminderActivity(getActivity());
			break;
		case R.id.layout04:
			controller.goMobileVerifyActivity(getActivity(), 3);
			break;
		case R.id.layout05:
			controller.goModifyPasswordActivity(getActivity());
			break;
		case R.id.layout06:
			controller.goFeedbackActivity(getActivity());
			break;
		case R.id.layout07:
			// Runs in the background and answers through myHandler.
			doCheckUpdate();
			break;
		case R.id.layout08:
			controller.goAboutActivity(getActivity());
			break;
		case R.id.layout09:
			AssistantActivity.jump(getActivity());
			break;
		case R.id.layout10:
			ContactActivity.jump(getActivity());
			break;
		case R.id.layout11:
			controller.goDoctorSearchActivity4(getActivity());
			break;
		case R.id.layout12:
			BackListActivity.jump(getActivity());
			break;
		case R.id.logout_button:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * A positive click posts doLogout to the handler so it runs after the dialog callback returns;
	 * cancel does nothing.
	 */
	private void showLogoutDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_logout);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
	 * Runs when the server accepts the logout or the account needs no server call: it finishes
	 * activities and opens login, then removes six config keys and ends the Weibo and Tencent
	 * sessions. Keys such as headimg and nickname are kept.
	 */
	private void logout() {
		BaiduAccount.logout(getActivity());
		controller.stopReceiveService();
		CommonApp.getInstance().finishAllActivity();
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);

		SharedPreferences sharedPref = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("account");
		editor.remove("password");
		editor.remove("userid");
		editor.remove("binded");
		editor.remove("mobile");
		editor.remove("username");
		// commit writes synchronously before the third-party sessions are cleared.
		editor.commit();

		if(AccessTokenKeeper.readAccessToken(context).isSessionValid()){
			AccessTokenKeeper.clear(context);
		}
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
		if (mTencent.isSessionValid()) {
			mTencent.logout(context);
		}
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		isResume = true;
		super.onResume();
		// Refreshed on every resume, so a headimg changed elsewhere shows when the user returns.
		dataToView();
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	private void showUpdateDialog(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.version_update);
		// A null or empty description falls back to the generic confirm text.
		if (TextUtils.isEmpty(info)) {
			builder.setMessage(getString(R.string.upgrad_confirm));
		} else {
			builder.setMessage(info);
		}

		builder.setNegativeButton(R.string.update_cancel, null);
		builder.setPositiveButton(R.string.update_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDownload();
					}
				});
		builder.show();
	}

	private void doDownload() {
		Intent intent = new Intent(context, UpdateActivity.class);
		intent.putExtra("extra.EXTRA_IS_FORCE_UPDATE", ver.getForce_update());
		// The URL is plain concatenation: server "a/" with file "b.apk" gives "a/b.apk".
		intent.putExtra("extra.EXTRA_UPDATE_URL", ver.getDownloadServer() + ver.getApkFile());
		intent.putExtra("extra.EXTRA_UPDATE_VERSION", ver.getVersionName());
		startActivity(intent);
	}

	/**
	 * show sets cancelability: the update check passes true, logout passes false. Cancelling
	 * removes the timeout and clears isRequesting, so the worker's late result is not sent.
	 */
	private void getDefaultProgressDialog(String msg, boolean show) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(show);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});

		dialog.show();
	}

	/**
	 * Returns whether a dialog existed; nulling the field makes a second call a no-op.
	 */
	private boolean dismissProgressDialog() {
		boolean result = false;

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			result = true;
		}

		return result;
	}

	private void doCheckUpdate() {
		// When offline, 1000 is sent at once with no dialog or timeout.
		if (NetworkUtils.isNetworkConnected(context)) {
			getDefaultProgressDialog(getString(R.string.checking_update), true);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20 * 1000);
			// Resolved on the calling thread before the worker starts, so the worker needs no
			// resources.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Defaults to 1004 with the cannot-connect text, which stays if getNewVersion
					// returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						ver = CheckUpdateUtils.getNewVersion(context, "http://files.example/hongyun_ys_version.json");
						if (ver != null) {
							int code = CheckUpdateUtils.getVersionCode(context, "com.garrivik.medicalcircle.ys");
							//比较一下版本
							if (code < ver.getVersionCode()) {
								msg.what = MESSAGE_DO_UPDATE;
							} else {
								msg.what = MESSAGE_NOT_UPDATE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception becomes the message object, and the handler appends its
						// text to the error toast.
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Unlike the update check, the network is tested inside the thread, so the dialog appears even
	 * offline and ends with the network_poor toast.
	 */
	private void doLogout() {
		getDefaultProgressDialog(getString(R.string.logouting), false);
		isRequesting = true;
		myHandler.postDelayed(timeout, 20 * 1000);
		final String cannotConnect = getString(R.string.cannot_connection_server);
		final String networkPoor = getString(R.string.network_poor);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				// Each branch leaves msg as 1004 with a text unless it sets MESSAGE_LOGOUT or
				// 1002.
				if (NetworkUtils.isNetworkConnected(context)) {
					msg.obj = cannotConnect;
					try {
						String userId = context
								.getSharedPreferences("config",
										Context.MODE_PRIVATE).getString(
										"userid", "");
						// The server is called only for a bound account without a conflict;
						// otherwise logout goes straight to the local cleanup.
						if (BaiduAccount.isBindUser(context, userId)
								&& !BaiduAccount.isConflict(context)) {
							String result = HttpUserService.logout(userId);
							// A null response keeps the cannot-connect text.
							if (result != null) {
								JSONObject jo = new JSONObject(result);
								// Code 2 with exitLogin 1 logs out; code 2 with any other
								// exitLogin shows logout_failure; any other code shows the
								// server's desc.
								if (jo.getInt("code") == 2) {
									JSONObject jobj = jo.getJSONObject("result");
									int exitLogin = jobj.getInt("exitLogin");
									if (exitLogin == 1) {
										msg.what = MESSAGE_LOGOUT;
									} else {
										msg.obj = getString(R.string.logout_failure);
									}
								} else {
									msg.obj = jo.getString("desc");
								}
							}
						} else {
							msg.what = MESSAGE_LOGOUT;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
				} else {
					msg.obj = networkPoor;
				}
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@SuppressWarnings("deprecation")
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 48.0f)))
			.showStubImage(R.drawable.ic_personal)
			.showImageForEmptyUri(R.drawable.ic_personal)
			.showImageOnFail(R.drawable.ic_personal)
			.cacheInMemory()  
			.cacheOnDisc()
			.build();      
	}
}
