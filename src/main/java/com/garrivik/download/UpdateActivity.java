/*
 * Runs one apk download on a DownloadThread and mirrors its progress both in this screen and in
 * the shared status-bar notification. The activity is the thread's listener, so onDownloadProgress
 * and onDownloadFinish drive both displays. The forced flag decides whether the user may leave.
 * Without it, the background button closes the screen while the download keeps reporting. With it,
 * back and cancel both stop the thread. When the download ends, the file goes to the package
 * installer, or a failure text is shown.
 */
package com.garrivik.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.thread.DownloadThread;

import java.io.File;

/**
 * Downloads the new version's apk (extras from StartActivity / More: EXTRA_UPDATE_URL,
 * EXTRA_UPDATE_VERSION, EXTRA_IS_FORCE_UPDATE), shows the progress here and in the status bar,
 * then hands the file to the package installer. An optional update may go on in the background.
 */
public class UpdateActivity extends Activity implements View.OnClickListener,
		DownloadThread.OnDownloadListener {

	private TextView title_textView, progress_text;
	private ProgressBar progressBar;
	private Button cancel_button, background_button;

	private DownloadThread downloadThread;
	/**
	 * Read once from the intent. When true, the user cannot leave the screen while the download
	 * runs and can only cancel it.
	 */
	private boolean isForce;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		isForce = getIntent().getBooleanExtra(Globals.EXTRA_IS_FORCE_UPDATE, false);
		String url = getIntent().getStringExtra(Globals.EXTRA_UPDATE_URL);
		String version = getIntent().getStringExtra(Globals.EXTRA_UPDATE_VERSION);
		// A missing version extra fills the title's placeholder with an empty string instead of
		// the text "null".
		title = getString(R.string.update_downloading, version == null ? "" : version);

		title_textView = (TextView) findViewById(R.id.title_textView);
		progress_text = (TextView) findViewById(R.id.progress_text);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		cancel_button = (Button) findViewById(R.id.cancel_button);
		background_button = (Button) findViewById(R.id.background_button);
		title_textView.setText(title);
		progressBar.setMax(100);
		progress_text.setText("0%");
		cancel_button.setOnClickListener(this);
		background_button.setOnClickListener(this);
		if (isForce) {
			background_button.setVisibility(View.GONE);
		}

		// The notification is put up at 0% before the thread starts, so it exists before the first
		// progress report arrives.
		BackgroundNotification.showProgress(title, 0);
		downloadThread = new DownloadThread(getApplicationContext(), url, Globals.FILE_SAVEPATH,
				null, true, this);
		downloadThread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			cancelDownload();
			break;
		case R.id.background_button:
			// Closing the screen does not stop the thread. It keeps reporting to this activity,
			// which then updates only the notification.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * For a forced update, back cancels the download. Otherwise back gets the default handling and
	 * the download is left running, as with the background button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// a forced update cannot go on in the background
		if (keyCode == KeyEvent.KEYCODE_BACK && isForce) {
			cancelDownload();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The thread is cancelled and dropped before the notification is removed and the screen
	 * closed. The null check lets a later call skip a thread that is already gone.
	 */
	private void cancelDownload() {
		if (downloadThread != null) {
			downloadThread.cancel();
			downloadThread = null;
		}
		BackgroundNotification.cancel();
		finish();
	}

	@Override
	public void onDownloadProgress(int totalSize, int downloadSize) {
		// Multiplying as a long avoids int overflow: 30,000,000 bytes × 100 exceeds the int range.
		// For example, 500,000 of 2,000,000 gives 25. An unknown total (0 or less) shows 0%.
		int percent = totalSize > 0 ? (int) (downloadSize * 100L / totalSize) : 0;
		BackgroundNotification.showProgress(title, percent);
		// Once the screen is finishing, after the background button or a cancel, only the
		// notification is updated.
		if (!isFinishing()) {
			progressBar.setProgress(percent);
			progress_text.setText(percent + "%");
		}
	}

	@Override
	public void onDownloadFinish(File file) {
		// The thread has ended here, so a later cancelDownload has no thread to stop.
		downloadThread = null;
		if (file != null && file.exists()) {
			BackgroundNotification.showFinish(title, getString(R.string.download_finish));
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// The installer is started from the application context, which needs NEW_TASK, because
			// this activity may already be finishing.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(it);
		} else {
			BackgroundNotification.showFinish(title, getString(R.string.download_error));
			Toast.makeText(getApplicationContext(), getString(R.string.download_error),
					Toast.LENGTH_LONG).show();
		}
		// After the background button the screen is already finishing, so it is not finished a
		// second time.
		if (!isFinishing()) {
			finish();
		}
	}
}
