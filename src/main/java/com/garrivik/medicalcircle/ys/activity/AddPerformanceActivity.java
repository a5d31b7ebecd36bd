/*
 * Lets the user compose a post of text, images and file attachments and send it to a server for
 * the target passed in the launching intent. The Performance object's image list and attachment
 * list back the grid and list adapters; click handlers and onActivityResult change those lists and
 * then refresh the adapters. The send button checks the input, stores the text and starts
 * DefaultTask. That task uploads every file that has no URL yet, posts the record through
 * HttpDoctorService.addPerformance and turns the JSON reply into a toast, closing the screen on
 * success.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.adapter.FileAdapter;
import com.garrivik.adapter.ImagesAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.Performance;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.NoScrollGridView;
import com.garrivik.widget.NoScrollListView;
import com.garrivik.widget.pageindicator.JazzyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 功能：发表病情描述
 */
public class AddPerformanceActivity extends BaseNotifActivity implements View.OnClickListener {
	private String TAG = "AddPerformanceActivity";
	private Button back_button,send_button,img_button,face_button,file_button;
	private NoScrollGridView gridView;
	private NoScrollListView listView;
	ImagesAdapter adapter;
	private InputMethodManager imm;
	private WindowManager.LayoutParams params;
	FaceFragment fragment_face;
	private EditText editText;
	/**
	 * Holds the running DefaultTask or null; cancelTask and onPostExecute both reset it, so a
	 * later send builds a fresh task.
	 */
	private DefaultTask task;
	private ClientController controller;
	/**
	 * Maps a local image path to its uploaded URL for the life of the activity, so a second send
	 * after a failure skips images that already uploaded.
	 */
	HashMap<String, String> uploadUrls;
	private FileAdapter fileAdapter;
	/**
	 * Its image and attachment lists are passed to the adapters in setAdapter, and the code below
	 * edits them and then calls notifyDataSetChanged.
	 */
	private Performance data = new Performance();
	private JazzyViewPager.TransitionEffect[] mEffects = {JazzyViewPager.TransitionEffect.Standard,
			JazzyViewPager.TransitionEffect.Tablet, JazzyViewPager.TransitionEffect.CubeIn,
			JazzyViewPager.TransitionEffect.CubeOut, JazzyViewPager.TransitionEffect.FlipVertical,
			JazzyViewPager.TransitionEffect.FlipHorizontal, JazzyViewPager.TransitionEffect.Stack,
			JazzyViewPager.TransitionEffect.ZoomIn, JazzyViewPager.TransitionEffect.ZoomOut,
			JazzyViewPager.TransitionEffect.RotateUp, JazzyViewPager.TransitionEffect.RotateDown,
			JazzyViewPager.TransitionEffect.Accordion};
	private String targetId;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_performance);
		targetId = getIntent().getStringExtra("targetId");
		// Falls back to an empty user id when none was saved in the config preferences.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		String filePath = getIntent().getStringExtra("path");
		// An optional image path from the intent is added before initViews, so the grid visibility
		// check there already counts it.
		if(!TextUtils.isEmpty(filePath)) {
			data.getImgs().add(filePath);
		}
		// setAdapter must come after initViews, because it uses the grid and list views found
		// there.
		initData();
		initViews();
		setListeners();
		setAdapter();
	}

	private void setAdapter() {
		adapter = new ImagesAdapter(AddPerformanceActivity.this, data.getImgs());
		gridView.setAdapter( adapter);
		fileAdapter = new FileAdapter(AddPerformanceActivity.this, data.getAttachments());
		listView.setAdapter(fileAdapter);
	}

	private void initData() {
		uploadUrls = new HashMap<>();
		controller = ClientController.getController(getApplicationContext());
	}

	private void initViews() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		params = getWindow().getAttributes();
		back_button = (Button) findViewById(R.id.back_button);
		send_button = (Button) findViewById(R.id.send_button);
		editText = (EditText) findViewById(R.id.editText);
		img_button = (Button) findViewById(R.id.img_button);
		face_button = (Button) findViewById(R.id.face_button);
		file_button = (Button) findViewById(R.id.file_button);
		listView = (NoScrollListView) findViewById(R.id.listView);
		gridView = (NoScrollGridView) findViewById(R.id.gridView_add_image);
		fragment_face = (FaceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_face);
		// The emoji panel starts hidden, and setMsgEt ties it to the text field it writes into.
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(editText);
		if(data.getImgs().size() > 0) {
			gridView.setVisibility(View.VISIBLE);
		} else {
			gridView.setVisibility(View.GONE);
		}
	}

	private void setListeners() {
		back_button.setOnClickListener(this);
		send_button.setOnClickListener(this);
		img_button.setOnClickListener(this);
		face_button.setOnClickListener(this);
		file_button.setOnClickListener(this);
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Back is consumed only when the window's soft input mode is visible and the emoji
				// panel is showing; then the panel is hidden instead of letting the key through.
				if (keyCode == KeyEvent.KEYCODE_BACK && params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
					if (fragment_face.getView().getVisibility() == View.VISIBLE) {
						fragment_face.getView().setVisibility(View.GONE);
						flag = true;
					}
				}
				return flag;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position equal to the image count is the cell just after the last image and
				// opens the multi-select picker with the current list. Any other position asks
				// whether to remove that image; with 2 images, positions 0 and 1 remove and
				// position 2 opens the picker.
				if(position == data.getImgs().size()) {
					ClientController.getController(getApplicationContext()).goImageMulSelectActivity(AddPerformanceActivity.this, data.getImgs());
				} else {
					showRemoveImgDialog(position);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showRemoveFileDialog(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
			case R.id.send_button:
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The text goes into the content field because the background task reads it later.
				// Empty text with no images is rejected even if file attachments exist.
				content = editText.getText().toString();
				if(TextUtils.isEmpty(content) && data.getImgs().size() == 0) {
					showToast(getString(R.string.content_is_null));
					return;
				}
				data.setContent(content);
				startTask();
				break;
			case R.id.img_button:
				ClientController.getController(getApplicationContext()).goImageMulSelectActivity(this, data.getImgs());
				break;
			case R.id.face_button:
				// Toggles the emoji panel. When it is shown, the keyboard is hidden first and the
				// UI thread is blocked for 80 ms before the panel appears.
				if (fragment_face.getView().getVisibility() == View.VISIBLE) {
					fragment_face.getView().setVisibility(View.GONE);
				} else {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					try {
						Thread.sleep(80);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					fragment_face.getView().setVisibility(View.VISIBLE);
				}
				break;
			case R.id.file_button:
				controller.goFileSelect(this);
				break;
			default:
				break;
		}
	}

	private void showRemoveFileDialog(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_remove_file);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes by the position captured when the dialog was built.
				data.getAttachments().remove(position);
				fileAdapter.notifyDataSetChanged();
			}
		});
		builder.show();
	}

	private void showRemoveImgDialog(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_remove_img);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After removing an image, the grid is hidden once no images remain, matching the
				// check in initViews.
				data.getImgs().remove(position);
				adapter.notifyDataSetChanged();
				if(data.getImgs().size() > 0) {
					gridView.setVisibility(View.VISIBLE);
				} else {
					gridView.setVisibility(View.GONE);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// Request code 3 carries a picked file. Its URI is turned into a path; an empty path
			// gives a toast, otherwise an Attachment of type 1 is added. File.length gives 0 for a
			// file that does not exist.
			case 3:
				if(resultCode == RESULT_OK) {
					Uri uri = intent.getData();
					String path = FileUtils.getPath(this, uri);
					if(TextUtils.isEmpty(path)) {
						toast(getString(R.string.get_file_path_failure));
					} else {
						File file = new File(path);
						Attachment attachment = new Attachment();
						attachment.setName(FileUtils.getFileName(path));
						attachment.setPath(path);
						attachment.setSize(file.length());
						attachment.setType(1);
						data.getAttachments().add(attachment);
						fileAdapter.notifyDataSetChanged();
					}
				}
				break;
			// Request code 11 carries the full selection from the multi-select picker, so the
			// image list is replaced rather than appended.
			case 11:
				if (resultCode == RESULT_OK) {
					data.getImgs().clear();
					data.getImgs().addAll(intent.getStringArrayListExtra("files"));
					adapter.notifyDataSetChanged();
					if(data.getImgs().size() > 0) {
						gridView.setVisibility(View.VISIBLE);
					} else {
						gridView.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
		}
		// super runs for every request code, handled here or not.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/*下面是提交数据前处理网络状态*/
	private ProgressDialog dialog;

	private void getProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.sending));
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog with back stops the task, so onPostExecute does not run for that
		// send.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
		dialog.show();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void startTask() {
		// A new AsyncTask is made on each send, since one instance can only execute once.
		if (!NetworkUtils.isNetworkConnected(this)) {
			showToast(getString(R.string.no_connection));
		} else {
			task = new DefaultTask();
			task.execute();
		}
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish runs here on the first back press, and super.onKeyDown still gets the event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private String content = "";

	@Override
	public void finish() {
		// The temporary save path is deleted on every finish, after a successful send as well as
		// on back.
		FileUtils.deleteFile(Globals.TEMP_SAVEPATH);
		super.finish();
	}

	class DefaultTask extends AsyncTask<String, Integer, String> {

		private static final String TAG = "DefaultTask";

		@Override
		protected void onPreExecute() {
			getProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog and the task field are cleared before the result is read, so a later send
			// starts cleanly.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			task = null;
			// An empty result means no server reply, and a non-JSON result is an error message
			// from doInBackground shown as is. For JSON, code 2 with result.perCode 1 is success,
			// any other perCode is failure, and any other code shows desc. A parse error is only
			// printed.
			if (TextUtils.isEmpty(result)) {
				showToast(getString(R.string.cannot_connection_server));
			} else if (!JsonUtils.isJson(result)) {
				showToast(result);
			}else{
				try {
					JSONObject jo = new JSONObject(result);
					if(jo.getInt("code") == 2){
						JSONObject jsonObject = jo.getJSONObject("result");
						int perCode = jsonObject.getInt("perCode");
						if(perCode == 1) {
							showToast(getString(R.string.add_performance_success));
							setResult(RESULT_OK);
							finish();
						} else {
							showToast(getString(R.string.add_performance_failue));
						}

					}else{
						showToast(jo.getString("desc"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				String name = TimeUtils.getDateyyyyMMdd(System.currentTimeMillis());
				String module = "dachebao/ylq/files/"+name;

				//1、上传图片
				ArrayList<Attachment> attachments = new ArrayList<>();
				// Each image becomes an Attachment. A cached URL is reused; otherwise the file is
				// uploaded and the reply's url field is read. A null reply or empty url returns an
				// error string at once, so nothing is posted. Image attachments come before file
				// attachments in the list.
				for(String temp : data.getImgs()) {
					Attachment attachment = new Attachment();
					attachment.setName(FileUtils.getFileName(temp));
					attachment.setSize(new File(temp).length());
					attachment.setPath(temp);
					String url = uploadUrls.get(temp);
					if(TextUtils.isEmpty(url)) {
						String ret = HttpUtils.doUploadFile("http://files.example:8080/fileUpload/Upload", temp);
						LogUtils.d(TAG, "upload result="+ret);
						if(ret == null) {
							result = getString(R.string.upload_image_error);
							return result;
						} else {
							JSONObject obj = new JSONObject(ret);
							url = obj.getString("url");
							if(TextUtils.isEmpty(url)) {
								result = getString(R.string.upload_image_error);
								return result;
							} else {
								uploadUrls.put(temp, url);
								attachment.setUrl(url);
							}
						}
					} else {
						attachment.setUrl(url);
					}
					attachments.add(attachment);
				}
				//2、上传附件
				for(Attachment temp : data.getAttachments()) {
					if(TextUtils.isEmpty(temp.getUrl())) {
						String ret = HttpUtils.doUploadFile("http://files.example:8080/fileUpload/Upload", temp.getPath());
						LogUtils.d(TAG, "upload result="+ret);
						if(ret == null) {
							result = getString(R.string.upload_file_error);
							return result;
						} else {
							JSONObject obj = new JSONObject(ret);
							String url = obj.getString("url");
							if(TextUtils.isEmpty(url)) {
								result = getString(R.string.upload_file_error);
								return result;
							} else {
								temp.setUrl(url);
							}
						}
					}
					attachments.add(temp);
				}
				//3、发送数据到服务器，添加病情表
				result = HttpDoctorService.addPerformance(userId, targetId, content, TimeUtils.fromMilliseconds(System.currentTimeMillis()), attachments);

			} catch (Exception e) {
				// Any exception, including a JSON parse failure of an upload reply, becomes a
				// plain message, which onPostExecute shows as a toast because it is not JSON.
				Log.e(TAG, "" + e.getMessage());
				result = getString(R.string.contection_excption) + e.getMessage();
			}
			return result;
		}

	}
}
