/*
 * Edits the signed-in doctor's profile and sends only the changed fields to the server. getData
 * loads the profile on a worker thread, and myHandler stores it in old and fills the form. Picker
 * screens answer in onActivityResult, which sets the selection fields and redraws them. doSave
 * compares every field with old, stores the height locally, then uploads a new picture and runs
 * the update calls in turn on a worker thread. Load results, save results and the timeout all come
 * back through myHandler. It closes the progress dialog, reports RESULT_OK once anything changed,
 * and clears isRequesting so a late worker result is dropped.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Config;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.SingleSelectListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

/**
 * 修改个人资料：头像(相册/拍照后上传)、姓名、性别、年龄、身高(只存本机 "config" 的 "height")、
 * 身份证号、地区、职称、科室/专业、其他资质、工作单位和个人简介。
 * 保存时只提交改过的项(UserService/DoctorService 的 update* 接口)，有改动时以 RESULT_OK 返回。
 */
public class ModifyUserInfoActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * doUploadFile sends head pictures here. The "url" field of the JSON reply is then stored as
	 * the profile picture.
	 */
	private static final String UPLOAD_URL = "http://files.example:8080/fileUpload/Upload";

	/**
	 * Handled in myHandler alongside the Globals failure codes.
	 */
	private static final int MSG_LOAD_SUCCESS = 1;
	private static final int MSG_SAVE_SUCCESS = 2;

	private Button back_button, save_button;
	private ImageView img;
	private EditText name_edit, age_edit, height_edit, idcard_edit, workplace_edit, information_edit;
	private TextView sex_text, address_text, position_text, dept_text, profession_text, otherpower_text;
	private LinearLayout img_layout, sex_layout, address_layout, position_layout, dept_layout,
			profession_layout, otherpower_layout;

	private ClientController controller;
	private String userId;
	private ProgressDialog dialog;
	/**
	 * True while a load or save is in flight. A worker posts its result only while this is still
	 * true, so a result arriving after the timeout is dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Lets showToast skip toasts while the screen is not in front.
	 */
	private boolean isResume = false;
	/** Set by the save worker as soon as one change is stored, so the caller refreshes. */
	private volatile boolean changed = false;

	/** The values as loaded; null until the profile has been read. */
	private JSONObject old;
	/**
	 * Current picker choices, compared with old in doSave. The empty defaults match optString's
	 * result for a missing key.
	 */
	private String sex = "", province = "", city = "", position = "", dept = "", profession = "", otherpower = "";
	/** A picked or taken picture waiting for upload. */
	private String headimgPath;
	/**
	 * The file the camera app is asked to write. Its existence is the only sign that a picture was
	 * taken.
	 */
	private File cameraFile;

	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_user_info);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences(Config.FILE, MODE_PRIVATE).getString(Config.USERID, "");
		options = UserInfoActivity.getHeadimgOptions(this);
		initViews();
		setListener();
		// Views must exist before getData, because the load result is written straight into them.
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		save_button = (Button) findViewById(R.id.save_button);
		img = (ImageView) findViewById(R.id.img);
		name_edit = (EditText) findViewById(R.id.name_edit);
		age_edit = (EditText) findViewById(R.id.age_edit);
		height_edit = (EditText) findViewById(R.id.height_edit);
		idcard_edit = (EditText) findViewById(R.id.idcard_edit);
		workplace_edit = (EditText) findViewById(R.id.workplace_edit);
		information_edit = (EditText) findViewById(R.id.information_edit);
		sex_text = (TextView) findViewById(R.id.sex_text);
		address_text = (TextView) findViewById(R.id.address_text);
		position_text = (TextView) findViewById(R.id.position_text);
		dept_text = (TextView) findViewById(R.id.dept_text);
		profession_text = (TextView) findViewById(R.id.profession_text);
		otherpower_text = (TextView) findViewById(R.id.otherpower_text);
		img_layout = (LinearLayout) findViewById(R.id.img_layout);
		sex_layout = (LinearLayout) findViewById(R.id.sex_layout);
		address_layout = (LinearLayout) findViewById(R.id.address_layout);
		position_layout = (LinearLayout) findViewById(R.id.position_layout);
		dept_layout = (LinearLayout) findViewById(R.id.dept_layout);
		profession_layout = (LinearLayout) findViewById(R.id.profession_layout);
		otherpower_layout = (LinearLayout) findViewById(R.id.otherpower_layout);
		// Height is never sent to the server; it lives only in the local preferences.
		height_edit.setText(getSharedPreferences(Config.FILE, MODE_PRIVATE).getString(Config.HEIGHT, ""));
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		save_button.setOnClickListener(this);
		img_layout.setOnClickListener(this);
		sex_layout.setOnClickListener(this);
		address_layout.setOnClickListener(this);
		position_layout.setOnClickListener(this);
		dept_layout.setOnClickListener(this);
		profession_layout.setOnClickListener(this);
		otherpower_layout.setOnClickListener(this);
		findViewById(R.id.workplace_button).setOnClickListener(this);
	}

	private void dataToView() {
		// optString returns "" for a missing key. Untouched fields then compare equal in doSave
		// and are not sent.
		name_edit.setText(old.optString("name"));
		age_edit.setText(old.optString("age"));
		idcard_edit.setText(old.optString("IDcard"));
		workplace_edit.setText(old.optString("workplace"));
		information_edit.setText(old.optString("information"));
		sex = old.optString("sex");
		province = old.optString("province");
		city = old.optString("city");
		position = old.optString("position");
		dept = old.optString("dept");
		profession = old.optString("profession");
		otherpower = old.optString("otherpower");
		selectionToView();
		String imgurl = old.optString("imgurl");
		if (!TextUtils.isEmpty(imgurl)) {
			// The stored imgurl is a path relative to IMAGE_HOST.
			imageLoader.displayImage(UserInfoActivity.IMAGE_HOST + imgurl, img, options);
		}
	}

	private void selectionToView() {
		sex_text.setText(UserInfoActivity.getSexName(this, sex));
		// Province and city are shown joined. A picker answer arrives in the same joined form and
		// is split again with longestPrefix.
		address_text.setText(province + city);
		position_text.setText(position);
		dept_text.setText(dept);
		profession_text.setText(profession);
		otherpower_text.setText(otherpower);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.save_button:
			doSave();
			break;
		case R.id.img_layout:
			showHeadimgDialog();
			break;
		case R.id.sex_layout:
			showSexDialog();
			break;
		case R.id.address_layout:
			controller.goSelectAreaActivity(this, SelectAreaActivity.REQUEST_PROVINCE, "");
			break;
		case R.id.position_layout:
			controller.goSelectAreaActivity(this, SelectAreaActivity.REQUEST_TITLE, "");
			break;
		case R.id.dept_layout:
			controller.goSelectAreaActivity(this, SelectAreaActivity.REQUEST_DEPARTMENT2, "");
			break;
		case R.id.profession_layout:
			controller.goSelectAreaActivity(this, SelectAreaActivity.REQUEST_PERFESSIONAL, "");
			break;
		case R.id.workplace_button:
			SearchHospitalActivity.jump(this);
			break;
		case R.id.otherpower_layout:
			controller.goSelectAreaActivity(this, SelectAreaActivity.REQUEST_OTHER_QUAL, "");
			break;
		default:
			break;
		}
	}

	private void showSexDialog() {
		final String[] names = { getString(R.string.male), getString(R.string.female) };
		// Index 0 is male "1" and index 1 is female "0". An empty or unknown sex preselects the
		// male row.
		final String[] values = { "1", "0" };
		final int[] icons = { R.drawable.ic_list_male, R.drawable.ic_list_female };
		SingleSelectListDialog.Builder builder = new SingleSelectListDialog.Builder(this);
		builder.setTitle(R.string.gender_name);
		for (int i = 0; i < names.length; i++) {
			builder.addItem(icons[i], names[i]);
		}
		builder.setSelectPosition("0".equals(sex) ? 1 : 0);
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sex = values[which];
				selectionToView();
			}
		});
		builder.show();
	}

	private void showHeadimgDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.headimg);
		// 0 camera, 1 album
		builder.addItem(R.drawable.ic_camea, getString(R.string.camera));
		builder.addItem(R.drawable.ic_image, getString(R.string.images));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					File dir = new File(Globals.IMAGE_SAVEPATH);
					// The directory is created so the camera app has somewhere to write the file.
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The timestamp makes each capture a new file, so an older head picture is not
					// overwritten.
					cameraFile = new File(dir, "headimg_" + System.currentTimeMillis() + ".jpg");
					controller.goCamera(ModifyUserInfoActivity.this, Uri.fromFile(cameraFile));
				} else {
					controller.goImageSelect(ModifyUserInfoActivity.this);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves all selections as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The pickers answer with requestCode equal to their type and the choice in "data".
		String picked = data == null ? null : data.getStringExtra("data");
		switch (requestCode) {
		case ClientController.REQUEST_SELECT_DATA:
			// SearchHospitalActivity answers request 9 with "hospital_name".
			workplace_edit.setText(data.getStringExtra("hospital_name"));
			break;
		case ClientController.REQUEST_IMAGE:
			// REQUEST_IMAGE and SelectAreaActivity.REQUEST_PROVINCE are both 1: only the area
			// picker puts a "data" string.
			if (picked != null) {
				String[] provinces = getResources().getStringArray(R.array.province);
				// If the array holds "A" and "AB" and the answer is "ABC", province becomes "AB"
				// and city "C". With no match, the whole answer is the province and city is empty.
				String p = longestPrefix(provinces, picked);
				province = p == null ? picked : p;
				city = p == null ? "" : picked.substring(p.length());
			} else if (data != null) {
				// The gallery answers with a content uri, which FileUtils resolves to a file path
				// for the upload.
				String path = FileUtils.getPath(this, data.getData());
				if (TextUtils.isEmpty(path)) {
					toast(getString(R.string.get_file_path_failure));
				} else {
					showHeadimg(path);
				}
			}
			break;
		case ClientController.REQUEST_CAMERA:
			// The camera writes to the uri passed in goCamera, so the file is checked instead of
			// the returned data.
			if (cameraFile != null && cameraFile.exists()) {
				showHeadimg(cameraFile.getAbsolutePath());
			}
			break;
		case SelectAreaActivity.REQUEST_TITLE:
			// A result without "data" clears the choice.
			position = picked == null ? "" : picked;
			break;
		case SelectAreaActivity.REQUEST_DEPARTMENT2:
			// The department, or the department followed directly by a profession.
			if (picked != null) {
				String[] departments = getResources().getStringArray(R.array.departments_and_professional);
				// The department/profession split works like the province split above. Profession
				// is emptied when the whole answer is a department name.
				String d = longestPrefix(departments, picked);
				dept = d == null ? picked : d;
				profession = d == null ? "" : picked.substring(d.length());
			}
			break;
		case SelectAreaActivity.REQUEST_PERFESSIONAL:
			profession = picked == null ? "" : picked;
			break;
		case SelectAreaActivity.REQUEST_OTHER_QUAL:
			otherpower = picked == null ? "" : picked;
			break;
		default:
			break;
		}
		// Redrawn for every case, including those that change nothing.
		selectionToView();
	}

	/** The longest non-empty entry of names that text starts with, or null. */
	private static String longestPrefix(String[] names, String text) {
		String found = null;
		for (String s : names) {
			// Empty entries are skipped because "" prefixes every text. Taking the longest match
			// stops a shorter name from claiming the start of a longer one.
			if (!TextUtils.isEmpty(s) && text.startsWith(s) && (found == null || s.length() > found.length())) {
				found = s;
			}
		}
		return found;
	}

	private void showHeadimg(String path) {
		// A non-null headimgPath tells doSave to upload. The preview is shown now, but nothing is
		// sent until save.
		headimgPath = path;
		imageLoader.displayImage("file://" + path, img, options);
	}

	/**
	 * Stores the height here and sends every other changed field to the server, one call after
	 * another on a worker thread; the first failure stops it.
	 */
	private void doSave() {
		// Without the loaded profile nothing can be compared, so the profile is fetched again
		// instead.
		if (old == null) {
			toast(getString(R.string.acc_info_not_loaded));
			getData();
			return;
		}
		final String name = name_edit.getText().toString().trim();
		final String age = age_edit.getText().toString().trim();
		final String height = height_edit.getText().toString().trim();
		final String idcard = idcard_edit.getText().toString().trim();
		final String workplace = workplace_edit.getText().toString().trim();
		final String information = information_edit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			name_edit.setError(getString(R.string.full_name_null));
			return;
		}
		// An empty height is allowed and stored as empty; only a non-empty one must pass
		// checkHeight.
		if (!TextUtils.isEmpty(height) && !checkHeight(height)) {
			height_edit.setError(getString(R.string.acc_height_error));
			return;
		}
		SharedPreferences sp = getSharedPreferences(Config.FILE, MODE_PRIVATE);
		// The height is saved before the server calls and stays saved even if they fail. RESULT_OK
		// is set so the caller refreshes.
		boolean heightChanged = !height.equals(sp.getString(Config.HEIGHT, ""));
		if (heightChanged) {
			sp.edit().putString(Config.HEIGHT, height).commit();
			changed = true;
			setResult(RESULT_OK);
		}
		final boolean nameChanged = !name.equals(old.optString("name"));
		final boolean sexChanged = !sex.equals(old.optString("sex"));
		final boolean ageChanged = !age.equals(old.optString("age"));
		final boolean idcardChanged = !idcard.equals(old.optString("IDcard"));
		final boolean addressChanged = !province.equals(old.optString("province")) || !city.equals(old.optString("city"));
		final boolean positionChanged = !position.equals(old.optString("position"));
		final boolean deptChanged = !dept.equals(old.optString("dept"));
		final boolean professionChanged = !profession.equals(old.optString("profession"));
		final boolean otherpowerChanged = !otherpower.equals(old.optString("otherpower"));
		final boolean workplaceChanged = !workplace.equals(old.optString("workplace"));
		final boolean informationChanged = !information.equals(old.optString("information"));
		// The picture path is copied for the worker thread, which later clears the field on
		// success.
		final String imgPath = headimgPath;
		if (!(nameChanged || sexChanged || ageChanged || idcardChanged || addressChanged || positionChanged
				|| deptChanged || professionChanged || otherpowerChanged || workplaceChanged
				|| informationChanged || imgPath != null)) {
			// When only the height changed, nothing goes to the server, and the screen closes as
			// after a full save.
			if (heightChanged) {
				toast(getString(R.string.modify_success));
				finish();
			} else {
				toast(getString(R.string.not_new_modify));
			}
			return;
		}
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		getDefaultProgressDialog(getString(R.string.saving));
		isRequesting = true;
		// Save gets 30 s against 20 s for the load, because it may upload a picture and make many
		// calls.
		myHandler.postDelayed(timeout, 30 * 1000);
		new Thread() {
			@Override
			public void run() {
				super.run();
				// The message starts as a connection failure and is overwritten with success, a
				// server error text or an exception.
				Message msg = new Message();
				msg.what = Globals.MSG_FAILURE;
				msg.obj = getString(R.string.cannot_connection_server);
				SharedPreferences.Editor editor = getSharedPreferences(Config.FILE, MODE_PRIVATE).edit();
				try {
					String error = null;
					// The picture goes first. If the upload or updateImgurl fails, error is set
					// and every later step is skipped.
					if (imgPath != null) {
						String ret = HttpUtils.doUploadFile(UPLOAD_URL, imgPath);
						// A null reply or a reply without "url" counts as a failed upload.
						String url = ret == null ? null : new JSONObject(ret).optString("url");
						if (TextUtils.isEmpty(url)) {
							error = getString(R.string.upload_image_error);
						} else {
							error = check(HttpUserService.updateImgurl(userId, url), "updateImgurl");
							if (error == null) {
								editor.putString(Config.HEADIMG, url).commit();
								// Cleared after a stored picture, so a retry after a later failure
								// does not upload it again.
								headimgPath = null;
							}
						}
					}
					// Each step runs only while error is still null, so the first failure stops
					// the chain and its text is shown.
					if (error == null && nameChanged) {
						error = check(HttpUserService.updateName(userId, name), "updateName");
						if (error == null) {
							// The local nickname is updated only after the server accepted the new
							// name.
							editor.putString(Config.NICKNAME, name).commit();
						}
					}
					if (error == null && sexChanged) {
						error = check(HttpUserService.updateSex(userId, sex), "updateSex");
					}
					if (error == null && ageChanged) {
						error = check(HttpUserService.updateAge(userId, age), "updateAge");
					}
					if (error == null && idcardChanged) {
						error = check(HttpUserService.updateIDCard(userId, idcard), "updateIDCard");
					}
					if (error == null && addressChanged) {
						error = check(HttpDoctorService.updateAddress(userId, province, city), "updateAddress");
					}
					if (error == null && positionChanged) {
						error = check(HttpDoctorService.updatePosition(userId, position), "updatePosition");
					}
					// A new department is sent together with the current profession. Profession
					// alone goes through its own call only when the department is unchanged.
					if (error == null && deptChanged) {
						error = check(HttpDoctorService.updateDepartment(userId, dept, profession), "updateDept");
					} else if (error == null && professionChanged) {
						error = check(HttpDoctorService.updateProfessionalField(userId, profession), "updateProfession");
					}
					if (error == null && otherpowerChanged) {
						error = check(HttpDoctorService.updateOtherpower(userId, otherpower), "updateOtherpower");
					}
					if (error == null && workplaceChanged) {
						error = check(HttpDoctorService.updateWorkplace(userId, workplace), "updateWorkplace");
					}
					if (error == null && informationChanged) {
						error = check(HttpDoctorService.updatePersonalInfo(userId, information), "updateInformation");
					}
					if (error == null) {
						msg.what = MSG_SAVE_SUCCESS;
					} else {
						msg.obj = error;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a JSON parse error in check, is passed on as the
					// message object with MSG_EXCPTION.
					msg.obj = e;
					msg.what = Globals.MSG_EXCPTION;
				}
				// After a timeout isRequesting is already false, so this result is dropped.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * null when the update was taken ({"code":2} and result.key not 0), else the text to show.
	 * A taken update marks the profile as changed.
	 */
	private String check(String result, String key) throws Exception {
		// A null reply means no answer from the server.
		if (result == null) {
			return getString(R.string.cannot_connection_server);
		}
		JSONObject obj = new JSONObject(result);
		// getInt throws when "code" is missing, which ends the save through the exception path.
		if (obj.getInt("code") != 2) {
			return obj.optString("desc", getString(R.string.modify_failure));
		}
		JSONObject ret = obj.optJSONObject("result");
		// A missing key counts as success because the default is 1. Only an explicit 0 fails; for
		// example {"code":2,"result":{"updateName":0}} returns the failure text.
		if (ret != null && ret.optInt(key, 1) == 0) {
			return getString(R.string.modify_failure);
		}
		// Steps already accepted stay changed even if a later step fails, so the caller is still
		// told to refresh.
		changed = true;
		return null;
	}

	/** A whole number from 1 to 299, the range AddBodyWeightActivity accepts. */
	private boolean checkHeight(String height) {
		try {
			// For example, "170" passes, while "300", "0" and "abc" fail.
			int h = Integer.parseInt(height);
			return h > 0 && h < 300;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.loading));
			isRequesting = true;
			myHandler.postDelayed(timeout, 20 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// For MSG_LOAD_SUCCESS, the handler expects obj to be the profile JSONObject.
					Message msg = UserInfoActivity.getYsDetail(getApplicationContext(), userId, MSG_LOAD_SUCCESS);
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private void getDefaultProgressDialog(String text) {
		// A new dialog is made for each request; dismissProgressDialog closes it and drops the
		// reference.
		dialog = new ProgressDialog(this);
		dialog.setMessage(text);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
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

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The handler is created as a field on the main thread. Worker results are therefore applied
	 * to views there.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The posted timeout runnable also passes through here. super has already run it, and
			// it sends MSG_TIME_OUT, which is handled as its own message.
			if (msg.getCallback() != null) {
				return;
			}
			// Any real result cancels the pending timeout.
			removeCallbacks(timeout);
			dismissProgressDialog();
			// RESULT_OK is set even on failure when some step had already been stored.
			if (changed) {
				setResult(RESULT_OK);
			}
			switch (msg.what) {
			case MSG_LOAD_SUCCESS:
				old = (JSONObject) msg.obj;
				dataToView();
				break;
			case MSG_SAVE_SUCCESS:
				toast(getString(R.string.modify_success));
				finish();
				break;
			default:
				// getFailureText may return null, and then nothing is shown.
				String text = NetworkUtils.getFailureText(getApplicationContext(), msg, isRequesting);
				if (text != null) {
					showToast(text);
				}
				break;
			}
			// Cleared last, so a worker that finishes after this point does not post again.
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// MSG_TIME_OUT takes the default branch, which shows the failure text and clears
			// isRequesting.
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};
}
