/*
 * Shows one file, taken from either a message item or an attachment, and lets the user open it or
 * download it first. The intent's type extra picks the source, and initViews labels button01 as
 * open when a local copy already exists. A click on button01 opens an existing file, or else
 * starts a DownloadThread into Globals.FILE_SAVEPATH with a progress dialog. The thread reports
 * back through onDownloadProgress and onDownloadFinish, which close the dialog, record the saved
 * path for a message item in MessageDB and open the file. Cancelling the dialog cancels the thread
 * and clears both references.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.MsgItem;
import com.garrivik.db.MessageDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.thread.DownloadThread;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.DocmentUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.widget.DownloadDialog;

import java.io.File;

public class FileDetailActivity extends BaseNotifActivity implements
		View.OnClickListener, DownloadThread.OnDownloadListener {
	private static String TAG = FileDetailActivity.class.getSimpleName();
	private Button backBtn;
	private Button button01;
	private Button button02;
	private TextView file_name;
	private TextView file_size;
	private ImageView file_icon;
	private Attachment attachment;
	private MsgItem item;
	
	/**
	 * Any value other than 0 is treated as an attachment, here and in every later branch.
	 */
	private int type; // 0.item 1.attachment
	private DownloadThread downloadThread;
	private DownloadDialog downloadDialog;
	private ClientController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		CommonApp.getInstance().addActivity(this);
		// Defaults to 0 when the extra is absent, so the data extra is then read as a MsgItem.
		type = getIntent().getIntExtra("type", 0);
		if(type==0){
			item = (MsgItem) getIntent().getSerializableExtra("data");
		}else{
			attachment = (Attachment) getIntent().getSerializableExtra("data");
		}
		initViews();
		setListener();
		controller = ClientController.getController(getApplicationContext());
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		file_icon = (ImageView) findViewById(R.id.file_icon);
		file_name = (TextView) findViewById(R.id.file_name);
		file_size = (TextView) findViewById(R.id.file_size);
		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		if(type==0){
			file_name.setText(item.getFileName());
			file_size.setText(FileUtils.getFileSizeString(item.getFileSize()));
			file_icon.setImageResource(CommonUtils.getFileIconId(item.getFileName()));
			// Message items carry their own saved path; an empty path or a missing file leaves
			// button01 with its layout text, so a click downloads.
			if(!TextUtils.isEmpty(item.getFilePath())){
				File file = new File(item.getFilePath());
				if(file.exists()){
					button01.setText(getString(R.string.open));
				}
			}
			
		}else{
			file_name.setText(attachment.getName());
			file_size.setText(FileUtils.getFileSizeString(attachment.getSize()));
			file_icon.setImageResource(CommonUtils.getFileIconId(attachment.getName()));
			// Attachments have no stored path, so one is built from the save directory plus the
			// bare file name and written back to the attachment; later open and finish steps read
			// it through getPath. For example, name "a/b/report.pdf" gives FILE_SAVEPATH +
			// "report.pdf".
			String filePath = Globals.FILE_SAVEPATH + localFileName(attachment.getName());
			attachment.setPath(filePath);
			File file = new File(filePath);
			if(file.exists()){
				button01.setText(getString(R.string.open));
			}
		}
		
	}

	private void setListener() {
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// -1 is Activity.RESULT_OK, returned on both back paths.
			setResult(-1);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			setResult(-1);
			finish();
			break;
		case R.id.button01: // 打开/下载
			if(type==0){
				// Existence is checked again at click time rather than trusting the button label,
				// so a file deleted in the meantime is downloaded again.
				if(!TextUtils.isEmpty(item.getFilePath()) && new File(item.getFilePath()).exists()){ // 打开
					try {
						Intent it = DocmentUtils.getOpenFileIntent(item.getFilePath());
						startActivity(it);
					} catch (Exception e) {
						// startActivity throws when no installed app handles the intent; any
						// exception here shows the install hint instead of crashing.
						showToast(getString(R.string.please_install_open_app));
						e.printStackTrace();
					}
				}else{
					// The dialog is created before the thread starts, so progress callbacks find
					// it set.
					getDownloadProgressDialog();
					// The remote address is a fixed prefix plus the item's file URL, and the local
					// name keeps only the last segment of the file name.
					downloadThread = new DownloadThread(this,
							"http://files.example/" + item.getFileUrl(), Globals.FILE_SAVEPATH,
							localFileName(item.getFileName()), false, this);
					downloadThread.start();
				}
				
			}else{
				if (new File(attachment.getPath()).exists()) { // 打开
					try {
						Intent it = DocmentUtils.getOpenFileIntent(attachment.getPath());
						startActivity(it);
					} catch (Exception e) {
						showToast(getString(R.string.please_install_open_app));
						e.printStackTrace();
					}	
				} else {
					getDownloadProgressDialog();
					downloadThread = new DownloadThread(this,
							"http://files.example/" + attachment.getUrl(), Globals.FILE_SAVEPATH,
							localFileName(attachment.getName()), false, this);
					downloadThread.start();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDownloadFinish(File file) {
		LogUtils.d(TAG, "onDownloadFinish");
		// The dialog is null if the user cancelled it, and then there is nothing to dismiss.
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
		}
		if(type==0){ //item
			if (file != null
					&& file.exists()) {
				button01.setText(getString(R.string.open));
				// 更新数据库
				MessageDB db = new MessageDB(this);
				// The path is updated both in memory and in MessageDB, keyed by sid and mid, so a
				// later visit to this item finds the file and offers open.
				item.setFilePath(file.getAbsolutePath());
				db.updateFilePath(item.getSid(), item.getMid(), item.getFilePath());
				try {
					Intent it = DocmentUtils.getOpenFileIntent(item.getFilePath());
					startActivity(it);
				} catch (Exception e) {
					showToast(getString(R.string.please_install_open_app));
					e.printStackTrace();
				}
			} else {
				showToast(getString(R.string.download_error));
			}
		}else{ //attachment
			if (file != null
					&& file.exists()) {
				button01.setText(getString(R.string.open));
				try {
					// Opens the path built in initViews, not the returned file's own path, relying
					// on the download having been given that same directory and bare name.
					Intent it = DocmentUtils.getOpenFileIntent(attachment.getPath());
					startActivity(it);
				} catch (Exception e) {
					showToast(getString(R.string.please_install_open_app));
					e.printStackTrace();
				}	
			} else {
				showToast(getString(R.string.download_error));
			}
		}
	}

	@Override
	public void onDownloadProgress(int totalSize, int dowloadSize) {
		// Progress that arrives after a cancel is ignored because the dialog reference has been
		// cleared.
		if(downloadDialog!=null){
			if(type==0){
				// The total shown is the size recorded on the item, cast to int, not the totalSize
				// argument reported by the thread.
				downloadDialog.setProgress((int)item.getFileSize(), dowloadSize);
				
			}else{
				downloadDialog.setProgress((int)attachment.getSize(), dowloadSize);
				
			}
		} 
	}

	private void getDownloadProgressDialog() {
		downloadDialog = new DownloadDialog(this);
		downloadDialog.setCanceledOnTouchOutside(false);
		// Cancelling stops the thread and nulls both references, so later finish and progress
		// callbacks see no dialog.
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(downloadThread!=null){
					downloadThread.cancel();
					downloadThread = null;
				}
				downloadDialog = null;
			}
		});
		downloadDialog.show();
	}
	
	
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps only the last path segment through File.getName and passes null through; for example,
	 * "docs/x.pdf" gives "x.pdf", and a plain "x.pdf" stays unchanged.
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		return new File(name).getName();
	}
}
