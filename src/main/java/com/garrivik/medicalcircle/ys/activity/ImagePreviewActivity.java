/*
 * Shows one picture full-screen, with an optional title and a back button that closes the screen.
 * onCreate reads the "name", "path" and "url" extras. It turns the local path, or the url when
 * there is no such file, into a uri with getImageUri. ImageLoader then displays that uri with the
 * placeholder options from getDisplayOptions.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 单张图片预览：extras "name"(标题)、"path"(本地文件，存在时优先)、"url"(服务器文件名或完整地址)
 */
public class ImagePreviewActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private TextView title;
	private ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);
		CommonApp.getInstance().addActivity(this);
		back_button = (Button) findViewById(R.id.back_button);
		title = (TextView) findViewById(R.id.title);
		img = (ImageView) findViewById(R.id.img);
		back_button.setOnClickListener(this);

		String name = getIntent().getStringExtra("name");
		String path = getIntent().getStringExtra("path");
		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(name)) {
			title.setText(name);
		}
		String uri;
		// The local path wins only when the file is actually on disk. A stale or empty path falls
		// back to url, so the same screen works before and after a picture has been uploaded.
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			uri = getImageUri(path);
		} else {
			uri = getImageUri(url);
		}
		ImageLoader.getInstance().displayImage(uri, img, getDisplayOptions());
	}

	/**
	 * A local file path becomes a file:// uri, a full address is kept, and a server file name is
	 * put on the image host (AppUtils.getStandardImageUrl, as the chat and record lists show it).
	 */
	static String getImageUri(String s) {
		// A null uri makes ImageLoader show the showImageForEmptyUri drawable, so missing extras
		// give the default picture rather than an error.
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file://")
				|| s.startsWith("content://")) {
			return s;
		}
		if (s.startsWith("/") || new File(s).exists()) {
			return "file://" + s;
		}
		return AppUtils.getStandardImageUrl(s);
	}

	/**
	 * The same drawable is used while loading, for an empty uri and on failure. Memory and disk
	 * caching let a repeated preview of the same uri skip the network.
	 */
	static DisplayImageOptions getDisplayOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}
}
