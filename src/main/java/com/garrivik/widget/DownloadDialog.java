package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A download progress dialog (dialog_download): a bar and the percentage. Back cancels it, which
 * the caller hears through its OnCancelListener.
 */
public class DownloadDialog extends Dialog {

	private ProgressBar progressBar;
	private TextView progressText;

	public DownloadDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.dialog_download);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progress_textView);
	}

	/** Shows downloadSize of totalSize bytes. */
	public void setProgress(int totalSize, int downloadSize) {
		int percent = 0;
		if (totalSize > 0) {
			percent = (int) (downloadSize * 100L / totalSize);
			if (percent > 100) {
				percent = 100;
			}
		}
		progressBar.setMax(100);
		progressBar.setProgress(percent);
		progressText.setText(percent + "%");
	}
}
