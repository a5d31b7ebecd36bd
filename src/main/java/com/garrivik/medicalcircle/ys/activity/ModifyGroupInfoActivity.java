/*
 * Lets the user change a group's name and picture and save them to the server. The activity starts
 * from the Session passed in the intent. Tapping the picture row starts either camera-then-crop or
 * album-pick-with-crop, and tapping the name row opens an input dialog. Both only change the
 * screen and protraitPath until Save runs doSave on a worker thread. doSave uploads any new
 * picture, sends only the changed fields, stores the updated Session in SessionDB and posts a
 * what-code to defaultHandler. That handler closes the progress dialog, cancels the 20-second
 * timeout and updates the screen. Leaving after any successful save returns the updated Session
 * with RESULT_OK.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.BitmapUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

import org.json.JSONObject;

public class ModifyGroupInfoActivity extends BaseNotifActivity implements View.OnClickListener {
	private static String TAG = "ModifyGroupInfoActivity";
	
	private Button back_button;
	private Button button01;
	private LinearLayout layout01;
	private LinearLayout layout02;
	private ImageView img;
	private TextView name;
	
	private ClientController controller;
	private Session session;
	/**
	 * Toggled in onResume/onPause; showToast drops its text while the activity is paused.
	 */
	private boolean isResume = false;
	/**
	 * Set before the worker starts and cleared by the handler after any message. The worker posts
	 * its result only while this is still true, so a result that arrives after the timeout has
	 * already been handled is dropped.
	 */
	private boolean isRequesting = false;
	private boolean haveProtrait = false;
	/**
	 * Set only by a successful save; back and the back button return the Session only when it is
	 * true.
	 */
	private boolean isModify=false;
	
	/**
	 * Non-null only from a picture pick until the next successful save clears it; doSave uploads
	 * when it is set.
	 */
	private String protraitPath;
	private File protraitFile;
	/**
	 * orgUri receives the camera shot; cropUri (the same file as protraitFile) receives the
	 * cropped result. Both are set in pictureChoose.
	 */
	private Uri orgUri;
	private Uri cropUri;

	private ProgressDialog dialog;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/** take photo **/
	public static final int REQUEST_GETIMAGE_ALBUM = 0;
	public static final int REQUEST_GETIMAGE_CAMEAR = 1;
	public static final int REQUEST_GETIMAGE_CUT = 2;
	
	/**
	 * Shares the what-space with the 1000-1004 codes handled below, so it must not collide with
	 * them.
	 */
	private static final int MSG_SAVE_SUCCESS = 1;
	
	// default time out code
	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Posted Runnables, in practice defaultTimeout via postDelayed, are run by super and
			// leave here. The timeout then arrives again as its own 1001 message and is handled by
			// the switch.
			if (msg.getCallback() != null) {
				return;
			}
			// Every result or timeout cancels the pending timeout and closes the progress dialog
			// before the message is reported.
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000: // no network
				showToast(getString(R.string.no_connection));
				break;
			case 1001: // timeout
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002: // exception
				// Only doSave's catch sends 1002, always with the Exception as obj, so this cast
				// holds.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004: // information text
				if(msg.obj!=null) {
					showToast((String) msg.obj);
				}
				break;
			case MSG_SAVE_SUCCESS:
				isModify=true;
				// Clearing the path makes a second Save with the same name report "no change".
				// dataToView then reloads the picture from the Session's img, which the worker has
				// already set.
				protraitPath = null;
				dataToView();
				toast(getString(R.string.group_info_modify_success));
				break;
				
			}
			isRequesting = false;
		}
	};
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_group_info);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		// Session must arrive as the "session" serializable extra; dataToView, onClick and doSave
		// dereference it without a null check.
		session = (Session)getIntent().getSerializableExtra("session");
		initViews();
		setListener();
		dataToView();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		button01 = (Button) findViewById(R.id.button01);
		
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		
		// The group icon covers loading, an empty URI and failure; corners are rounded with a 48
		// dp radius.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_group)
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
		.showImageForEmptyUri(R.drawable.ic_group)
		.showImageOnFail(R.drawable.ic_group)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		
	}

	private void dataToView() {
		name.setText(session.getName());
		// The picture is loaded only when the Session has an img value; the stored value is
		// appended to a fixed file-host prefix.
		if(!TextUtils.isEmpty(session.getImg())) {
			imageLoader.displayImage("http://files.vendor.example/"+session.getImg(), img, options);
		}
	}
	
	private void setListener() {
		back_button.setOnClickListener(this);
		button01.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back button: the Session is returned only after a successful save.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(isModify) {
				Intent it = new Intent();
				it.putExtra("session", session);
				setResult(Activity.RESULT_OK, it);
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			if(isModify) {
				Intent it = new Intent();
				it.putExtra("session", session);
				setResult(Activity.RESULT_OK, it);
			}
			finish();
			break;
		case R.id.layout01:
			showHeadimgDialog();
			break;
		case R.id.layout02:
			// Groups of type 3 refuse renaming with a toast; the picture can still be changed.
			if(session.getType()==3) {
				toast(getString(R.string.vip_group_name_not_modify));
			}else{
				showInputGroupNameDialog(name.getText().toString());
			}
			break;
		case R.id.button01:
			// Save runs only if the displayed name differs from the Session's name or a new
			// picture path is pending.
			if(session.getName().equals(name.getText().toString())
					&& TextUtils.isEmpty(protraitPath)) {
				toast(getString(R.string.not_new_modify));
			}else{
				doSave(name.getText().toString());
			}
			break;
		default:
			break;
		}

	}
	
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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
	
	/**
	 * Order matters: the dialog, the flag and the 20 s timeout are set up before the thread
	 * starts, so a fast reply finds them in place. The message defaults to 1004 with the
	 * cannot-connect text. It stays that way when the server returns null or a code other than 2.
	 */
	private void doSave(String name) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(
							getString(R.string.saving),
							false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String groupImg = "";
						// The picture is uploaded first and the "url" field of the JSON reply
						// becomes groupImg. A null reply ends the thread with the upload-error
						// text, and the group is not updated.
						if (!TextUtils.isEmpty(protraitPath)) {
							String result = HttpUtils
									.doUploadFile(
											"http://files.vendor.example:8080/fileUpload/Upload",
											protraitPath);
							LogUtils.d(TAG, "result=" + result);
							if (result == null) {
								msg.obj = getString(R.string.upload_image_error);
								if (isRequesting) {
									defaultHandler.sendMessage(msg);
								}
								return;
							} else {
								JSONObject obj = new JSONObject(result);
								groupImg = obj.getString("url");
							}
						}
						// Empty strings mean unchanged. Example: if only the picture changed, the
						// call gets groupName "" and groupImg set to the uploaded url.
						String groupName = "";
						if (!session.getName().equals(name)) {
							groupName = name;
						}
						SharedPreferences pref = getSharedPreferences("config",
								Activity.MODE_PRIVATE);
						// The user id comes from the "config" preferences, or "" when none is
						// stored.
						String userId = pref.getString("userid", "");
						String result = HttpMessageService.updateGroupInfo(userId,
								session.getSid(), groupName, groupImg);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONObject ret = obj.getJSONObject("result");
								int modify = ret.getInt("updateGroupInfo");
								// Only updateGroupInfo == 1 counts as success. The Session is
								// changed and written to SessionDB on this worker thread before
								// the handler refreshes the screen.
								if (modify == 1) {
									if (!TextUtils.isEmpty(groupName)) {
										session.setName(groupName);
									}
									if (!TextUtils.isEmpty(groupImg)) {
										session.setImg(groupImg);
									}
									SessionDB recentDB = new SessionDB(
											getApplicationContext());
									recentDB.update(session);
									msg.what = MSG_SAVE_SUCCESS;
								} else {
									msg.obj = getString(R.string.group_info_modify_failure);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already cleared isRequesting, this result is discarded
					// without a toast.
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Without a network, 1000 is handled at once with no dialog and no timeout.
			defaultHandler
					.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * The only caller passes cancelable=false. The cancel listener still removes the timeout if a
	 * cancel ever happens.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Nulling the field lets the handler call this on every message; the return value tells
	 * whether a dialog was open.
	 */
	private boolean dismissProgressDialog() {
		boolean dismiss = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			dismiss = true;
		}
		return dismiss;
	}

	/**
	 * The dialog is prefilled with the current name. dismiss is called only for non-empty input,
	 * and the new name changes only the TextView until Save.
	 */
	private void showInputGroupNameDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.group_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.please_input_group_name);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.group_name_cannot_is_null));
						} else {
							dialog.dismiss();
							name.setText(temp);
						}
					}
				});
		builder.show();
	}
	
	private void showHeadimgDialog() {
		// Item order gives the index passed to pictureChoose: 0 is camera, 1 is album.
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.headimg);
		builder.addItem(R.drawable.ic_camea, getString(R.string.camera));
		builder.addItem(R.drawable.ic_image, getString(R.string.images));
		builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pictureChoose(which);
					}
				});
		builder.show();
	}
	
	/**
	 * Requires mounted external storage and creates the image directory if missing. Indices other
	 * than 0 and 1 start nothing.
	 */
	public void pictureChoose(int which) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File(Globals.IMAGE_SAVEPATH);
			if (!f.exists()) {
				f.mkdirs();
			}
			// Fixed file names, so each pick overwrites the previous temp images. protraitFile
			// always points at the cropped file.
			String org = "temp_org.jpg";
			String crop = "temp.jpg";

			protraitFile = new File(Globals.IMAGE_SAVEPATH + crop);

			orgUri = Uri.fromFile(new File(Globals.IMAGE_SAVEPATH, org));
			cropUri = Uri.fromFile(protraitFile);

			if (which == 1) {
				startActionPickCrop(cropUri);
			} else if (which == 0) {
				startActionCamera(orgUri);
			}

		} else {
			showToast(getString(R.string.no_sdcard));
		}
	}

	/**
	 * The camera writes to orgUri; onActivityResult then crops it into cropUri.
	 */
	private void startActionCamera(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 将拍照结果保存至output的Uri中
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_GETIMAGE_CAMEAR);
	}

	/**
	 * Asks the picker for a 1:1 crop of 192x192 written to cropUri, so the album path returns
	 * already cropped.
	 */
	private void startActionPickCrop(Uri output) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 192);
		intent.putExtra("outputY", 192);
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.select_image)), REQUEST_GETIMAGE_ALBUM);
	}

	private void startActionCrop(Uri data, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 192);
		intent.putExtra("outputY", 192);
		startActivityForResult(intent, REQUEST_GETIMAGE_CUT);
	}

	/**
	 * Camera goes to crop, which returns as REQUEST_GETIMAGE_CUT; the album returns directly. Both
	 * end by reading protraitFile. Results other than RESULT_OK are ignored, so cancelling keeps
	 * the previous picture and path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_GETIMAGE_CAMEAR:
				startActionCrop(orgUri, cropUri);
				break;
			case REQUEST_GETIMAGE_ALBUM:
			case REQUEST_GETIMAGE_CUT:
				haveProtrait = true;
				protraitPath = protraitFile.getPath();
				Uri.parse("file://" + protraitPath);
				// Only a 96x96 preview is shown; the full cropped file is what doSave uploads.
				img.setImageBitmap(BitmapUtils.zoomBitmap(
						BitmapFactory.decodeFile(protraitPath), 96, 96));
				break;
			default:
				break;
			}
		}
	}
}
