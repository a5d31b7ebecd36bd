/*
 * Signs a user in by account and password, by QQ, or by Weibo, then opens MainActivity. Each path
 * ends in a worker thread that calls HttpUserService, reads the JSON reply, writes the returned
 * profile and a login type into the "config" SharedPreferences, and posts a result code to
 * defalutHandler. On the main thread that handler dismisses the progress dialog and then either
 * starts MainActivity or shows a toast. The volatile isRequesting flag is shared between the main
 * thread and the workers: cancelling the progress dialog clears it, so a late reply saves nothing
 * and posts nothing. QQ and Weibo authorization results come back through onActivityResult, which
 * hands them to both SDKs.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.test.TestData;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * One onClick method handles every button on the screen by switching on the view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener{
	
	private final static String TAG = "LoginActivity";
	
	/**
	 * Request code for the system network settings screen. On return, onActivityResult checks
	 * connectivity again.
	 */
	private static final int REQUEST_SET_NETWORK = 0;
	
	private Button loginQQ;
	private Button loginWB;
	/**
	 * Set by getDefaultProgressDialog and set back to null by dismissProgressDialog, so null means
	 * no progress dialog is tracked.
	 */
	private ProgressDialog dialog;
	private EditText accountTxt;
	private EditText pwdTxt;
	private Button loginBtn;
	private Button registerBtn;
	private Button findPwdBtn;
	private Button deleteBtn;
	/**
	 * The last account and password submitted, from the input fields or from an auto-login intent.
	 */
	private String account;
	private String pwd;
	/**
	 * Set to true when a request starts and to false when the user cancels the progress dialog.
	 * Worker threads read it twice: before saving the profile and before posting the result
	 * message.
	 */
	private volatile boolean isRequesting = true;
	
	/**
	 * Static, so one QQ instance is shared across activity instances. onCreate creates it only
	 * while it is null, and the static initOpenidAndToken depends on it already existing.
	 */
	public static Tencent mTencent;
	private Oauth2AccessToken mAccessToken;
	private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Being offline only shows the settings prompt. The rest of setup still runs, so the
		// screen stays usable.
		if (!NetworkUtils.isNetworkConnected(this)) {
			networkDisableDialog();
		}
		initData();
		initViews();
		setListeners();
		if(mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		initWeiBo();
		// Must run after initViews, because autoLogin writes into the account and password fields.
		autoLogin(getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void initData() {
		
	}
	
	private void initWeiBo() {
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com", "");
    	mSsoHandler = new SsoHandler(this, mAuthInfo);
	}
	
	private void initViews() {
		accountTxt = (EditText) findViewById(R.id.login_account);
		pwdTxt = (EditText) findViewById(R.id.login_password);
		registerBtn = (Button) findViewById(R.id.login_registerBtn);
		loginBtn = (Button) findViewById(R.id.login_loginBtn);
		findPwdBtn = (Button) findViewById(R.id.login_findPwdBtn);
		deleteBtn = (Button) findViewById(R.id.login_deleteBtn);
		// Fills the account field with the last saved account and shows the clear button. An empty
		// stored value leaves the field blank.
		String recent = getRecentAccount();
		if (!TextUtils.isEmpty(recent)) {
			accountTxt.setText(recent);
			deleteBtn.setVisibility(View.VISIBLE);
		}
		loginQQ = (Button) findViewById(R.id.login_qqBtn);
		loginWB = (Button) findViewById(R.id.login_wbBtn);
	}
	
	private void setListeners() {
		loginQQ.setOnClickListener(this);
		loginWB.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		findPwdBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		accountTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear button only while the account field holds text, and hides it
				// again when the user deletes everything.
				if (s.length() > 0) {
					deleteBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		autoLogin(intent);
	}
	
	private void autoLogin(Intent intent) {
		if (intent != null) {
			// Only an intent whose "auto" extra is true logs in. The account and password extras
			// are used untrimmed, whereas the manual path trims the account.
			boolean auto = intent.getBooleanExtra("auto", false);
			if (auto) {
				account = intent.getStringExtra("account");
				pwd = intent.getStringExtra("password");
				accountTxt.setText(account);
				pwdTxt.setText(pwd);
				if (validateInfo(account, pwd)) {
					saveRecentAccount(account);
					startLogin(account, pwd);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_deleteBtn:
			accountTxt.setText("");
			// Clears the field and also blanks the stored recent account, so the next launch does
			// not fill it in again.
			saveRecentAccount("");
			break;
		case R.id.login_loginBtn:
			// The account is trimmed but the password is not, so spaces around a password are sent
			// as typed.
			account = accountTxt.getText().toString().trim();
			pwd = pwdTxt.getText().toString();
			if (validateInfo(account, pwd)) {
				saveRecentAccount(account);
				startLogin(account, pwd);
			}
			break;
		case R.id.login_qqBtn:
			// With a valid QQ session the authorization step is skipped and user info is fetched
			// straight away. Otherwise loginListener receives the result of the QQ login.
			if(!mTencent.isSessionValid()) { 
				mTencent.login(this, "get_user_info,get_simple_userinfo", loginListener); 
				Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
			}else{ 
				getQQUserInfo();
			}
			break;
		case R.id.login_wbBtn:
			// A saved, still-valid Weibo token skips authorization and logs in with the saved uid.
			// Otherwise AuthListener takes over once authorization returns.
			if(!AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
				mSsoHandler.authorize(new AuthListener());
			} else {
				startLoginWB(AccessTokenKeeper.readAccessToken(this).getUid());
			}
			break;
		case R.id.login_findPwdBtn:
			ClientController.getController(LoginActivity.this).goMobileVerifyActivity(LoginActivity.this, 2);
			break;
		case R.id.login_registerBtn:
			ClientController.getController(LoginActivity.this).goRegisterActivity(LoginActivity.this);
			break;
		}
	}
	
    /**
     * Stores the token and openid from the QQ login reply on mTencent. This runs before
     * BaseUiListener checks getOpenId, which is why that check passes after a successful login.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
        	Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            initOpenidAndToken(values);
        }
    };
    
    /**
     * Rejects a null or empty QQ reply with an auth-failure toast. Otherwise it runs doComplete
     * and then fetches user info, but only if an openid is now set.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
        	if (response == null) {
        		showToast(getString(R.string.auth_failure));   	
        		return;
        	}
        	JSONObject jsonResponse = (JSONObject) response;
        	if (null != jsonResponse && jsonResponse.length() == 0) {
        		showToast(getString(R.string.auth_failure));
        		return;
        	}
            // Runs the subclass hook first, so the token and openid are in place before
            // getQQUserInfo reads them.
            doComplete((JSONObject)response);
            if (!TextUtils.isEmpty(mTencent.getOpenId())) {
            	getQQUserInfo();
            }
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
        	showToast(getString(R.string.auth_error) + e.errorDetail);
        }

        @Override
        public void onCancel() {
        	showToast(getString(R.string.auth_cancel));
        }

    }

    
    /**
     * If any of the three keys is missing, getString throws and the empty catch swallows it, so
     * mTencent keeps its previous token and openid. A present but empty value also leaves them
     * unchanged.
     */
    public static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * Message codes handled by defalutHandler. Each worker thread starts from GET_INFO_FAILURE and
     * changes the code only when the outcome differs.
     */
    private static final int NO_CONNECTION = 1000;
	private static final int CONNECTION_TIMEOUT = 1001;
	private static final int CONTECTION_EXCPTION = 1002;
	private static final int LOGIN_SUCCESS = 1003;
	private static final int GET_INFO_FAILURE = 1004;
	
	
	private Runnable defalutTimeout = new Runnable() {
		
		@Override
		public void run() {
			defalutHandler.obtainMessage(CONNECTION_TIMEOUT).sendToTarget();
		}
	};
	
	private Handler defalutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result ends the request, so the dialog is dismissed and any pending timeout
			// callback is removed before the message code is read.
			dismissProgressDialog();
			this.removeCallbacks(defalutTimeout);
			switch (msg.what) {
			case NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			case CONNECTION_TIMEOUT:
				showToast(getString(R.string.connection_timeout));
				break;
			case CONTECTION_EXCPTION:
				// For this code, msg.obj holds the caught Exception, and its message is added to
				// the toast text.
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case LOGIN_SUCCESS:
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case GET_INFO_FAILURE:
				showToast((String)msg.obj);
				// After a server-reported failure, any Weibo token and QQ session are dropped, so
				// the next social login goes through authorization again.
				clearSQ();
				break;
			}
		}
	};
    
    /**
     * Checks the network, shows the progress dialog and re-arms isRequesting, then asks QQ for the
     * profile. Cancel, error and completion all go on to startLoginQQ; only completion can provide
     * a nickname, and the other two send an empty one.
     */
    void getQQUserInfo() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.logining_qq), true);
			isRequesting = true;
			IUiListener qqListener = new IUiListener() {

				@Override
				public void onCancel() {
					startLoginQQ(mTencent.getOpenId(), "");
				}

				@Override
				public void onComplete(Object object) {
					String nickname = "";
					if (object != null) {
						LogUtils.d(TAG, "loginQQ:" + object.toString());
						JSONObject jo = (JSONObject) object;
						nickname = JsonUtils.getJSONString(jo, "nickname");
					}
					startLoginQQ(mTencent.getOpenId(), nickname);
				}

				@Override
				public void onError(UiError object) {
					if (object != null) {
						LogUtils.d(TAG, "loginQQ:" + object.toString());
					}
					startLoginQQ(mTencent.getOpenId(), "");
				}

			};
			UserInfo info = new UserInfo(getApplicationContext(), mTencent.getQQToken());
			info.getUserInfo(qqListener);
		} else {
			defalutHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}
	
	/**
	 * Does not check the network or set isRequesting itself. It relies on getQQUserInfo having
	 * done both, and does nothing if the dialog was already cancelled.
	 */
	private void startLoginQQ(final String openid, final String nickname) {
		if (isRequesting) {
			new Thread() {
				@Override
				public void run() {
					// The defaults stand for a null server reply: GET_INFO_FAILURE with the
					// "cannot connect to server" text.
					Message msg = new Message();
					msg.what = GET_INFO_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUserService.loginqQQ(openid, nickname);
						if (result != null) {
							JSONObject obj = new JSONObject(result);					
							// A code of 2 means the server handled the request, and
							// result.logincode gives the outcome. Any other code shows the
							// server's "desc" text. For example, code 2 with logincode 1 saves
							// result.result and posts LOGIN_SUCCESS.
							if (obj.getInt("code") == 2) {
								int logincode = obj.getJSONObject("result").getInt("logincode");
								if (logincode == 1) {
									JSONObject res = obj.getJSONObject("result").getJSONObject("result");
									// Checked again after the network call, so a dialog cancelled
									// during the request stops the profile from being written.
									if (isRequesting) {
										writeUserInfo("", "", 
											res.getString("id"), 
											JsonUtils.getJSONString(res, "imgurl"), 
											res.getString("name"), 
											res.getInt("isEmpower"),
											JsonUtils.getJSONString(res, "mobile"),
											JsonUtils.getJSONString(res, "username"));
										saveLoginType(1);//1表示QQ登录
									}
									msg.what = LOGIN_SUCCESS;
								} else if (logincode == 2) {
									msg.obj = getString(R.string.user_type_error);
								}else {
									msg.obj = getString(R.string.unknow_error);
								}
							}else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = CONTECTION_EXCPTION;
					}
					// A cancelled request posts nothing, so it never shows a toast or opens
					// MainActivity.
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
				
			}.start();
		}
	}
	
	/**
	 * Checks the account before the password, so only one field error shows at a time. It returns
	 * true only when both are non-empty.
	 */
	private boolean validateInfo(String account,String password) {
		boolean qualified = false;
		if(TextUtils.isEmpty(account)) {
			accountTxt.setError(getString(R.string.account_null));
		}else if(TextUtils.isEmpty(password)) {
			pwdTxt.setError(getString(R.string.pwd_null));
		}else {
			qualified = true;
		}
		return qualified;
	}
	
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Creates a new dialog each time and stores it in the field. Back can cancel it but a tap
	 * outside cannot, and cancelling clears isRequesting so the running thread's result is
	 * dropped.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns true only if a tracked dialog was dismissed, which makes repeated calls harmless.
	 */
	private boolean dismissProgressDialog() {
		boolean z = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			z = true;
		}
		return z;
	}
	
	/**
	 * Clears the stored Weibo token if it is valid, and logs out any valid QQ session using a
	 * newly created Tencent instance.
	 */
	private void clearSQ() {
		if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
			AccessTokenKeeper.clear(getApplicationContext());
        }
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
    	if(tencent.isSessionValid()) {
    		tencent.logout(this);
    	}
	}
	
	/**
	 * The password login path. Offline, it posts NO_CONNECTION without starting a thread.
	 */
	private void startLogin(final String account, final String pwd) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.loging), true);
			isRequesting = true;
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = GET_INFO_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Sets the shared TestData.TEST_DATA flag for this fixed account and
						// password pair and clears it for every other login, before the server is
						// called.
						if("guest".equals(account)&&"123456".equals(pwd))
							TestData.TEST_DATA = true;
						else
							TestData.TEST_DATA = false;
						String result = HttpUserService.login_ys(account, pwd);
						if (result != null) {
							JSONObject obj = new JSONObject(result);					
							if (obj.getInt("code") == 2) {
								int logincode = obj.getJSONObject("result").getInt("logincode");
								if (logincode == 1) {
									JSONObject res = obj.getJSONObject("result").getJSONObject("result");
									if (isRequesting) {
										writeUserInfo(account, pwd,
											res.getString("id"),
											JsonUtils.getJSONString(res, "imgurl"),
											res.getString("name"),
											res.getInt("isEmpower"),
											JsonUtils.getJSONString(res, "mobile"),
											JsonUtils.getJSONString(res,"username"));
										saveLoginType(0);
									}
									msg.what = LOGIN_SUCCESS;
								} else if (logincode == 2) {//用户名密码不匹配
									msg.obj = getString(R.string.password_error);
								}  else if (logincode == 3) {//用户名不存在
									msg.obj = getString(R.string.account_not_exist);
								} else if (logincode == 4 || logincode == 5) {//非法用户
									msg.obj = getString(R.string.user_type_error);
								} else if (logincode == 6) {
									msg.obj = getString(R.string.more_bind_confict);
								}else {
									msg.obj = getString(R.string.unknow_error);
								}
							}else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = CONTECTION_EXCPTION;
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}					
				}
				
			}.start();
		} else {
			defalutHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}
	
	/**
	 * Overwrites every profile key in "config" with a synchronous commit, which is acceptable
	 * because callers run on worker threads. The QQ and Weibo paths pass empty strings as the
	 * account and password.
	 */
	private void writeUserInfo(String account,String password, String userid, String headimg, String nickname, 
			int certified, String mobile, String username) {
		SharedPreferences sharedPref = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("account", account);
		editor.putString("password", password);
		editor.putString("userid", userid);
		editor.putString("headimg", headimg);
		editor.putString("nickname", nickname);
		// The certification value from "isEmpower" is stored under the key "review".
		editor.putInt("review", certified);
		editor.putString("mobile", mobile);
		editor.putString("username", username);
		editor.commit();
	}
	
	/**
	 * Every result goes to both SDKs, whatever the request code, so QQ and Weibo authorization
	 * callbacks reach their listeners. Returning from the settings screen re-shows the offline
	 * dialog if there is still no network.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SET_NETWORK) {
			if (!NetworkUtils.isNetworkConnected(this)) {
				networkDisableDialog();
			}
		}
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	private void networkDisableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.no_connection));
		builder.setTitle(getString(R.string.tip));
		builder.setPositiveButton(getString(R.string.network_setting),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system wireless settings screen directly by component name,
						// for a result under REQUEST_SET_NETWORK.
						Intent settingIntent = new Intent();
						ComponentName settingComponentName = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						settingIntent.setComponent(settingComponentName);
						startActivityForResult(settingIntent,
								REQUEST_SET_NETWORK);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Saved on each validated login and blanked by the clear button. initViews reads it back
	 * through getRecentAccount.
	 */
	private void saveRecentAccount(String account) {
		SharedPreferences sharedPref = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("recent_account", account);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when nothing has been saved, which makes initViews leave the field
	 * blank.
	 */
	private String getRecentAccount() {
		SharedPreferences sharedPref = getSharedPreferences("config", Context.MODE_PRIVATE);
		return sharedPref.getString("recent_account", "");
	}
	
	/**
	 * Records how the user signed in: 0 for password, 1 for QQ, 2 for Weibo.
	 */
	private void saveLoginType(int type) {
		SharedPreferences sharedPref = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("login_type", type);
		editor.commit();
	}
	
    /**
     * Handles the Weibo authorization result. A valid token is saved with AccessTokenKeeper before
     * the server login starts, so later clicks can skip authorization.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(LoginActivity.this, mAccessToken);      
                startLoginWB(mAccessToken.getUid());
            } else {
                // A reply without a valid token but with a "code" value is only logged. The user
                // still sees the auth-failure toast.
                String code = values.getString("code");
                if (!TextUtils.isEmpty(code)) {
                	LogUtils.d(TAG, "auth failure, obtained an authorization code");
                }
                showToast(getString(R.string.auth_failure));
            }
        }

        @Override
        public void onCancel() {
        	showToast(getString(R.string.auth_cancel));
        }

        @Override
        public void onWeiboException(WeiboException e) {
        	showToast(getString(R.string.auth_error) + e.getMessage());
        }
    }
	
	/**
	 * Uses the same progress text as the QQ path. The worker first looks up the Weibo screen name
	 * and then sends the uid and that name to the server.
	 */
	private void startLoginWB(final String uid) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.logining_qq), true);
			isRequesting = true;
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = GET_INFO_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String screen_name = "";
						// Any error while fetching the profile, including a uid that does not
						// parse as a long, is caught here. The login then continues with an empty
						// screen name.
						try {
							UsersAPI mUsersAPI = new UsersAPI(getApplicationContext(), "YOUR_WEIBO_APP_KEY", AccessTokenKeeper.readAccessToken(getApplicationContext()));
							String response = mUsersAPI.showSync(Long.parseLong(uid));
							LogUtils.d(TAG, "loginWB:" + response);
							User user = User.parse(response);
							if (user != null) {
								screen_name = user.screen_name;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The server reply is handled as in the QQ path: logincode 1 saves the
						// profile with login type 2, logincode 2 is a user-type error, and any
						// other value is unknown.
						String result = HttpUserService.loginqWB(uid, screen_name);
						if (result != null) {
							JSONObject obj = new JSONObject(result);					
							if (obj.getInt("code") == 2) {
								int logincode = obj.getJSONObject("result").getInt("logincode");
								if (logincode == 1) {
									JSONObject res = obj.getJSONObject("result").getJSONObject("result");
									if (isRequesting) {
										writeUserInfo("", "", 
											res.getString("id"), 
											JsonUtils.getJSONString(res, "imgurl"), 
											res.getString("name"),
											res.getInt("isEmpower"),
											JsonUtils.getJSONString(res, "mobile"),
											JsonUtils.getJSONString(res, "username"));
										saveLoginType(2);//2表示微博登录
									}
									msg.what = LOGIN_SUCCESS;
								} else if (logincode == 2) {
									msg.obj = getString(R.string.user_type_error);
								}else {
									msg.obj = getString(R.string.unknow_error);
								}
							}else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = CONTECTION_EXCPTION;
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
				
			}.start();
		} else {
			defalutHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}
}
