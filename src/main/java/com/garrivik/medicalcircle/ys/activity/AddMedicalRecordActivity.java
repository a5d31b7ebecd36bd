/*
 * Lets the user compose a medical record for the target given in the launching intent, made of
 * text (with an emoji panel), images and file attachments, and send it to the server. One
 * MedicalRecord holds the image paths and attachments that ImagesAdapter and FileAdapter display;
 * pickers and remove dialogs change those lists through its getters and then notify the matching
 * adapter. Send checks the input, stores the text and, when the network is up, starts DefaultTask.
 * The task uploads each file that has no URL yet, then posts the case through
 * HttpCaseService.addCase and reports the server's answer.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.garrivik.bean.MedicalRecord;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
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

public class AddMedicalRecordActivity extends BaseNotifActivity implements View.OnClickListener{
	private String TAG = "AddMedicalRecordActivity";
	
	private Button back_button,send_button,img_button,face_button,file_button;
	private EditText editText;
	private InputMethodManager imm;
	FaceFragment fragment_face;
	private WindowManager.LayoutParams params;
	
	private NoScrollListView listView;
	private FileAdapter fileAdapter;
	private NoScrollGridView gridView;
	ImagesAdapter adapter;
	/**
	 * Maps a local image path to the URL returned by its upload, so a send retried after a partial
	 * failure does not upload those images again.
	 */
	HashMap<String,String> uploadUrls;
	
	private ProgressDialog dialog;
	/**
	 * Holds the running send task so the progress dialog's cancel can reach it; it is cleared when
	 * the task finishes or is cancelled.
	 */
	private DefaultTask task;
	private MedicalRecord data = new MedicalRecord();
	/**
	 * content is set from the edit box on send and read by the background task, so it must be
	 * assigned before startTask runs.
	 */
	private String targetId,userId,content = "";
	private ClientController controller;
	
	private JazzyViewPager.TransitionEffect[] mEffects = new  JazzyViewPager.TransitionEffect[] {
		JazzyViewPager.TransitionEffect.Standard,
		JazzyViewPager.TransitionEffect.Tablet,
		JazzyViewPager.TransitionEffect.CubeIn,
		JazzyViewPager.TransitionEffect.CubeOut,
		JazzyViewPager.TransitionEffect.FlipVertical,
		JazzyViewPager.TransitionEffect.FlipHorizontal,
		JazzyViewPager.TransitionEffect.Stack,
		JazzyViewPager.TransitionEffect.ZoomIn,
		JazzyViewPager.TransitionEffect.ZoomOut,
		JazzyViewPager.TransitionEffect.RotateUp,
		JazzyViewPager.TransitionEffect.RotateDown,
		JazzyViewPager.TransitionEffect.Accordion
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_medical_record);
		targetId = getIntent().getStringExtra("targetId");
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		
		 // An image path passed by the caller is added before initViews and setAdapter, so the
		 // grid starts visible and already shows it.
		 String path = getIntent().getStringExtra("path");
		 if(!TextUtils.isEmpty(path))
			 data.getImgs().add(path);
		
		// Views must be looked up before listeners are set and adapters attached, or those calls
		// would act on null fields.
		initData();
		initViews();
		setListeners();
		setAdapter();
	}

	/**
	 * Both adapters get the lists from data's getters; every later change goes through the same
	 * getters, followed by notifyDataSetChanged.
	 */
	private void setAdapter() {
		adapter=new ImagesAdapter(this, data.getImgs());
		gridView.setAdapter(adapter);
		
		fileAdapter = new FileAdapter(this, data.getAttachments());
		listView.setAdapter(fileAdapter);
	}

	private void initData() {
		uploadUrls = new HashMap<String,String>();
		controller = ClientController.getController(getApplicationContext());
	}

	private void initViews() {
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		params = this.getWindow().getAttributes();
		
		back_button = (Button) this.findViewById(R.id.back_button);
		send_button = (Button) this.findViewById(R.id.send_button);
		editText = (EditText) this.findViewById(R.id.editText);
		img_button = (Button) this.findViewById(R.id.img_button);
		face_button = (Button) this.findViewById(R.id.face_button);
		file_button = (Button)this.findViewById(R.id.file_button);
		
		listView = (NoScrollListView)this.findViewById(R.id.listView);
		gridView=(NoScrollGridView)findViewById(R.id.gridView_add_image);
		
		// The emoji panel starts hidden and writes into editText once setMsgEt links them.
		fragment_face = (FaceFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_face);
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(editText);
		
		// The grid is only shown when there is at least one image; the same check is repeated
		// after every change to the list.
		if(data.getImgs().size()>0)
			gridView.setVisibility(View.VISIBLE);
		else
			gridView.setVisibility(View.GONE);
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
				boolean result = false;
				// Returning true consumes Back here, so it only closes the panel and leaves the
				// keyboard and the screen as they are.
				if(keyCode ==  KeyEvent.KEYCODE_BACK  )  
				{  
					// Back closes the emoji panel first when it is open
					if(params.softInputMode ==  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE 
							&& fragment_face.getView().getVisibility() == View.VISIBLE){
						fragment_face.getView().setVisibility(View.GONE);
						result = true;
					}
				} 
				return result;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to the image count is the cell just past the last image, e.g.
				// position 2 with two images, and it opens the multi-select picker with the
				// current list; any lower position asks to remove that image.
				if(position==data.getImgs().size()){
					ClientController.getController(getApplicationContext()).goImageMulSelectActivity(
							AddMedicalRecordActivity.this, data.getImgs());	
				}else{
					showRemoveImgDialog(position);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showRemoveFileDialog(position);
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.send_button:
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			// Attachments alone do not count as content: empty text with one file and no images is
			// refused with a toast.
			content = editText.getText().toString();
			if(TextUtils.isEmpty(content) && data.getImgs().size()==0){
				showToast(getString(R.string.content_is_null));
				return;
			}
			data.setContent(content);
			startTask();
			break;
		case R.id.img_button:
			ClientController.getController(getApplicationContext()).goImageMulSelectActivity(
					AddMedicalRecordActivity.this, data.getImgs());	
			break;
		case R.id.face_button:
			// The panel toggles; when opening, the keyboard is hidden first so the two are not
			// shown together.
			if (fragment_face.getView().getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
			} else {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// Give the soft keyboard a moment to hide before showing the panel
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				fragment_face.getView().setVisibility(View.VISIBLE);
			}
			break;
		case R.id.file_button:
			controller.goFileSelect(AddMedicalRecordActivity.this);
			break;
		}
	}
	
	/**
	 * The position is captured when the dialog opens and removed only if the user confirms; cancel
	 * does nothing.
	 */
	private void showRemoveFileDialog(final int position){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_remove_file);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				data.getAttachments().remove(position);
				fileAdapter.notifyDataSetChanged();
			}
		});
		builder.show();
	}
	
	private void showRemoveImgDialog(final int position){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_remove_img);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				data.getImgs().remove(position);
				adapter.notifyDataSetChanged();
				// Removing the last image hides the grid again.
				if(data.getImgs().size()>0)
					gridView.setVisibility(View.VISIBLE);
				else
					gridView.setVisibility(View.GONE);
			}
		});
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		switch (requestCode) {
		// Request 3 carries the picked file's URI in getData; it is turned into a local path, and
		// an empty path shows a toast without adding an attachment.
		case 3:
			if (resultCode == RESULT_OK) {
				Uri uri = it.getData();
				String path = FileUtils.getPath(this, uri);
				if(TextUtils.isEmpty(path)){
					toast(getString(R.string.get_file_path_failure));
					break;
				}
				File file = new File(path);
				Attachment attachment = new Attachment();
				attachment.setName(FileUtils.getFileName(path));
				attachment.setPath(path);
				// File.length returns 0 when the path names no readable file, so such an
				// attachment is listed with size 0.
				attachment.setSize(file.length());
				attachment.setType(1);
				data.getAttachments().add(attachment);
				fileAdapter.notifyDataSetChanged();
			}
			break;
		// Request 11 returns the full selection under "files", which replaces the image list
		// rather than adding to it.
		case 11: 
			if(resultCode==RESULT_OK){
				data.getImgs().clear();
		     	data.getImgs().addAll(it.getStringArrayListExtra("files"));
		     	adapter.notifyDataSetChanged();
		     	if(data.getImgs().size()>0)
					gridView.setVisibility(View.VISIBLE);
				else
					gridView.setVisibility(View.GONE);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, it);
	}

	/**
	 * The dialog cannot be closed by touching outside, but Back cancels it and, through
	 * cancelTask, the upload.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(AddMedicalRecordActivity.this);
		dialog.setMessage(getResources().getString(R.string.sending));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AddMedicalRecordActivity.this.cancelTask();
			}
		});
		dialog.show();
	}
	
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs the send off the UI thread; every failure comes back as a plain string, which
	 * onPostExecute shows as a toast.
	 */
	class DefaultTask extends AsyncTask<String, Integer, String>{
		private static final String TAG = "DefaultTask";

		@Override
		protected void onPreExecute() {
			getProgressDialog();
		}
		@Override
		protected void onPostExecute(String result) {
			// A cancelled AsyncTask gets onCancelled instead of this method, so a cancelled send
			// shows no result toast.
			if(dialog!=null){
				dialog.dismiss();
				dialog = null;
			}
			task = null;
			if(TextUtils.isEmpty(result)){
				showToast(getString(R.string.cannot_connection_server));
			}else{
				// Non-JSON text is an error message built in doInBackground (upload failure or
				// exception) and is shown as it is.
				if(!JsonUtils.isJson(result)){
					showToast(result);
				}else{
					try {
						JSONObject jo = new JSONObject(result);
						int code = jo.getInt("code");
						// Success needs both code 2 and result.caseCode 1; only then does the
						// screen return RESULT_OK and close. Any other code shows the server's
						// desc, and a parse error is only logged.
						if(code ==2){
							JSONObject jResult = jo.getJSONObject("result");
							int caseCode = jResult.getInt("caseCode");
							if(caseCode==1){
								showToast(getString(R.string.add_case_success));
								setResult(RESULT_OK);
								finish();
							}else
								showToast(getString(R.string.add_case_failue));
						}else
							showToast(jo.getString("desc"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				String dir = "dachebao/ylq/files/"+TimeUtils.getDateyyyyMMdd(System.currentTimeMillis());
				ArrayList<Attachment> attachments = new ArrayList<Attachment>();
				// Images are uploaded first and end up before the file attachments in the list
				// sent to the server.
				for(String temp:data.getImgs()){
					Attachment attachment = new Attachment();
					attachment.setName(FileUtils.getFileName(temp));
					attachment.setSize(new File(temp).length());
					attachment.setPath(temp);
					// A cached URL skips the upload; a fresh upload's "url" is cached before
					// moving on.
					String url = uploadUrls.get(temp);
					if(TextUtils.isEmpty(url)){
						String json = HttpUtils.doUploadFile("http://files.example:8080/fileUpload/Upload", temp);
						LogUtils.d(TAG, "upload result="+json);
						// A null response or empty url stops the whole send at once. Uploads that
						// already worked stay cached for the next try.
						if(json==null){
							return getString(R.string.upload_image_error);
						}
						
						JSONObject jo = new JSONObject(json);
						String filename = jo.getString("url");
						if(TextUtils.isEmpty(filename)){
							return getString(R.string.upload_image_error);
						}else{
							uploadUrls.put(temp, filename);
							attachment.setUrl(filename);
						}
					}else{
						attachment.setUrl(url);
					}
					attachments.add(attachment);
				}
				for(Attachment temp:data.getAttachments()){
					// For files the URL is kept on the Attachment itself, so files already
					// uploaded are skipped when the send is retried.
					if(TextUtils.isEmpty(temp.getUrl())){
						String json = HttpUtils.doUploadFile("http://files.example:8080/fileUpload/Upload", temp.getPath());
						LogUtils.d(TAG, "upload result="+json);
						
						if(json==null){
							return getString(R.string.upload_file_error);
						}
						JSONObject jo = new JSONObject(json);
						String filename = jo.getString("url");
						if(TextUtils.isEmpty(filename)){
							return getString(R.string.upload_file_error);
						}else{
							temp.setUrl(filename);
						}
					}
					attachments.add(temp);
				}
				// The case is posted with the current time and the combined list; the raw response
				// string is handed to onPostExecute.
				String json = HttpCaseService.addCase(userId, targetId, content, 
						TimeUtils.fromMilliseconds(System.currentTimeMillis()),attachments);
				return json;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage()+"");
				// Any exception, including a malformed upload response, becomes the
				// connection-error text plus the exception message.
				return getString(R.string.contection_excption)+e.getMessage();
			}
		}
	}
	
	private void  startTask(){
		// Without a connection no task is created and only a toast is shown.
		if (NetworkUtils.isNetworkConnected(this)) {
			task = new DefaultTask();
			task.execute();
		} else {
			showToast(getString(R.string.no_connection));
		}
	}
	
	private void cancelTask() {
		if (null != task){
			// cancel(true) may interrupt the upload under way; clearing the field lets a later
			// send start a new task.
			task.cancel(true);
			task = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event finishes the screen; repeats from a held key are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			finish();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		// The temporary save path is deleted every time the screen closes, whether after success,
		// Back or the back button.
		FileUtils.deleteFile(Globals.TEMP_SAVEPATH);
		super.finish();
	}
}
