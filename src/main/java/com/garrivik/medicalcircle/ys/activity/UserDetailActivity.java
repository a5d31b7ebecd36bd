package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

/**
 * A user's card, for the Contact in extra "contact" (often only its id is known, so the details
 * are loaded by id). A friend can be chatted with, anybody else asked to be a friend. A doctor's
 * card leads to his profile, the comments about him and his cases feed, a patient's card to his
 * profile and his health records. With "isReview" the doctor reviews the user's data (a type 16
 * system message): passing or rejecting it returns RESULT_OK for REQUEST_DO_REVIEW.
 */
public class UserDetailActivity extends BaseNotifActivity implements View.OnClickListener {

	private static final int MSG_REVIEW_SUCCESS = 1;
	/** Review states sent with auditState: passed or rejected. */
	private static final int REVIEW_PASS = 2;
	private static final int REVIEW_REJECT = 3;

	private ClientController controller;
	private Contact contact;
	private String userId;
	private boolean isReview;

	private Button back_button, chat_button, add_button, pass_button, reject_button;
	private View contentLayout, loadingLayout, layout_comment, layout_health, layout_review;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private ImageView img, gender;
	private TextView name, type_text, textView01, textView02, textView03, profile_text;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	private boolean isRequesting = false;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		contact = (Contact) getIntent().getSerializableExtra("contact");
		isReview = getIntent().getBooleanExtra("isReview", false);
		imageLoader = ImageLoader.getInstance();
		options = getImageOptions(this);
		initViews();
		setListener();
		getData();
	}

	/** The round picture of a contact's card. */
	static DisplayImageOptions getImageOptions(Context context) {
		return new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 26)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/** Opens the chat with contact: the stored session, or a new one without unread messages. */
	static void goChat(Activity activity, ClientController controller, String userId, Contact contact) {
		Session session = new SessionDB(activity).get(userId, contact.getId(), 0);
		if (session == null) {
			session = new Session();
			session.setUid(userId);
			session.setSid(contact.getId());
			session.setName(contact.getName());
			session.setImg(contact.getImg());
			session.setTime(System.currentTimeMillis());
			session.setType(0);
			session.setUnread(0);
		}
		controller.goChatActivity(activity, session);
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		chat_button = (Button) findViewById(R.id.chat_button);
		add_button = (Button) findViewById(R.id.add_button);
		pass_button = (Button) findViewById(R.id.pass_button);
		reject_button = (Button) findViewById(R.id.reject_button);
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		layout_comment = findViewById(R.id.layout_comment);
		layout_health = findViewById(R.id.layout_health);
		layout_review = findViewById(R.id.layout_review);
		img = (ImageView) findViewById(R.id.img);
		gender = (ImageView) findViewById(R.id.gender);
		name = (TextView) findViewById(R.id.name);
		type_text = (TextView) findViewById(R.id.type_text);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		profile_text = (TextView) findViewById(R.id.profile_text);
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingTextView.setText(R.string.loading);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		chat_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		pass_button.setOnClickListener(this);
		reject_button.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		layout_comment.setOnClickListener(this);
		img.setOnClickListener(this);
		findViewById(R.id.layout_profile).setOnClickListener(this);
		findViewById(R.id.layout_self_check).setOnClickListener(this);
		findViewById(R.id.layout_records).setOnClickListener(this);
		findViewById(R.id.layout_family).setOnClickListener(this);
		findViewById(R.id.layout_habits).setOnClickListener(this);
		findViewById(R.id.layout_performance).setOnClickListener(this);
	}

	private boolean isDoctor() {
		return contact.getType() == 0;
	}

	private void dataToView() {
		name.setText(contact.getName());
		if (TextUtils.isEmpty(contact.getImg())) {
			img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.example/" + contact.getImg(), img, options);
		}
		// Only "1" shows male, as on the doctor profile.
		gender.setImageResource("1".equals(contact.getGender()) ? R.drawable.male : R.drawable.female);
		type_text.setText(isDoctor() ? R.string.doctor : R.string.ct_patient);
		if (isDoctor()) {
			textView01.setText(join(contact.getPosition(), contact.getDepartment()));
			textView02.setText(contact.getWorkplace());
			profile_text.setText(R.string.ct_doctor_profile);
			layout_comment.setVisibility(View.VISIBLE);
			layout_health.setVisibility(View.GONE);
		} else {
			textView01.setText("");
			textView02.setText(contact.getAddress());
			profile_text.setText(R.string.ct_patient_profile);
			layout_comment.setVisibility(View.GONE);
			layout_health.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.layout_performance).setVisibility(isDoctor() ? View.VISIBLE : View.GONE);
		textView03.setText(TextUtils.isEmpty(contact.getAge()) ? "" : getString(R.string.ct_age_format, contact.getAge()));
		boolean self = userId.equals(contact.getId());
		chat_button.setVisibility(!self && contact.isFriend() ? View.VISIBLE : View.GONE);
		add_button.setVisibility(!self && !contact.isFriend() ? View.VISIBLE : View.GONE);
		layout_review.setVisibility(isReview ? View.VISIBLE : View.GONE);
	}

	private String join(String a, String b) {
		if (TextUtils.isEmpty(a)) {
			return b == null ? "" : b;
		}
		return TextUtils.isEmpty(b) ? a : a + "/" + b;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.listview_foot_more:
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		case R.id.chat_button:
			goChat(this, controller, userId, contact);
			break;
		case R.id.add_button:
			controller.goAddFriendsPostscriptActivity(this, contact.getId());
			break;
		case R.id.layout_profile:
			if (isDoctor()) {
				controller.goYsDetailActivity(this, contact);
			} else {
				controller.goBrDetailActivity(this, contact);
			}
			break;
		case R.id.img:
			if (!TextUtils.isEmpty(contact.getImg())) {
				controller.goImagePreviewActivity(this, contact.getName(), null,
						"http://files.example/" + contact.getImg());
			}
			break;
		case R.id.layout_comment:
			controller.goUserCommentActivity(this, contact.getId());
			break;
		case R.id.layout_self_check:
			controller.goSelfCheckActivity(this, contact.getId());
			break;
		case R.id.layout_records:
			controller.goMyMedicalRecordsActivity(this, contact.getId());
			break;
		case R.id.layout_family:
			controller.goFamilyHistoryActivity(this, contact.getId());
			break;
		case R.id.layout_habits:
			controller.goHabitsActivity(this, contact.getId());
			break;
		case R.id.layout_performance:
			controller.goMyPerformanceActivity(this, contact.getId());
			break;
		case R.id.pass_button:
			doReview(REVIEW_PASS, "");
			break;
		case R.id.reject_button:
			showRejectDialog();
			break;
		default:
			break;
		}
	}

	private void showRejectDialog() {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.ct_review_reject);
		builder.setHitMessage(R.string.ct_review_reason_hint);
		builder.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String reason = ((InputDialog) dialog).getInput().trim();
				if (TextUtils.isEmpty(reason)) {
					showToast(getString(R.string.ct_review_reason_hint));
					return;
				}
				dialog.dismiss();
				doReview(REVIEW_REJECT, reason);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Loads the user's details by id into contact.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = NetworkUtils.request(getApplicationContext(), new NetworkUtils.Request() {
						@Override
						public String send() throws Exception {
							return HttpUserService.getUserDetail(userId, contact.getId());
						}

						@Override
						public void onSuccess(JSONObject jo, Message msg) throws Exception {
							JSONObject resObj = jo.getJSONObject("result").getJSONObject("doctorDetail");
							String name = JsonUtils.getJSONString(resObj, "name");
							if (!TextUtils.isEmpty(name)) {
								contact.setName(name);
							}
							contact.setType(JsonUtils.getJSONInt(resObj, "type", contact.getType()));
							contact.setFriend(JsonUtils.getJSONBoolean(resObj, "isFriend", contact.isFriend()));
							contact.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
							contact.setGender(JsonUtils.getJSONString(resObj, "sex"));
							contact.setAge(JsonUtils.getJSONString(resObj, "age"));
							contact.setWorkplace(JsonUtils.getJSONString(resObj, "workplace"));
							contact.setDepartment(JsonUtils.getJSONString(resObj, "dept"));
							contact.setPosition(JsonUtils.getJSONString(resObj, "position"));
							contact.setAddress(JsonUtils.getJSONString(resObj, "address"));
							msg.what = Globals.MSG_SUCCESS;
						}
					});
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			default:
				loadFailed();
				showFailure(msg);
				break;
			}
			isRequesting = false;
		}
	};

	private void loadFailed() {
		loadingTextView.setText(R.string.click_reload);
		loadingProgressBar.setVisibility(View.GONE);
	}

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};

	/**
	 * Sends the review of the user's data; success closes the screen with RESULT_OK.
	 */
	private void doReview(final int state, final String reason) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			reviewHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.subing));
		dialog.setCancelable(false);
		dialog.show();
		isRequesting = true;
		reviewHandler.postDelayed(reviewTimeout, 20000);
		new Thread() {
			public void run() {
				super.run();
				Message msg = NetworkUtils.request(getApplicationContext(), new NetworkUtils.Request() {
					@Override
					public String send() throws Exception {
						return HttpDoctorService.auditState(userId, contact.getId(), state, reason);
					}

					@Override
					public void onSuccess(JSONObject jo, Message msg) throws Exception {
						if (JsonUtils.getJSONInt(jo.getJSONObject("result"), "auditState") == 1) {
							msg.what = MSG_REVIEW_SUCCESS;
						} else {
							msg.obj = getString(R.string.sub_failue);
						}
					}
				});
				if (isRequesting) {
					reviewHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private final Handler reviewHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(reviewTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case MSG_REVIEW_SUCCESS:
				showToast(getString(R.string.sub_success));
				setResult(RESULT_OK);
				finish();
				break;
			default:
				showFailure(msg);
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable reviewTimeout = new Runnable() {
		@Override
		public void run() {
			reviewHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	private void showFailure(Message msg) {
		String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
		if (text != null) {
			showToast(text);
		}
	}
}
