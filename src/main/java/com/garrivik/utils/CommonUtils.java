package com.garrivik.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garrivik.medicalcircle.ys.R;

public class CommonUtils {

	/**
	 * dp to pixels for the screen density, rounded.
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Icon for a file by its extension, ignoring case (the same choice as the record and
	 * performance adapters). Null, empty or unlisted names give ic_unknow.
	 */
	public static int getFileIconId(String fileName) {
		int id = R.drawable.ic_unknow;
		if (!TextUtils.isEmpty(fileName)) {
			String name = fileName.toLowerCase();
			if (name.endsWith(".doc") || name.endsWith(".docx")) {
				id = R.drawable.ic_word;
			} else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
				id = R.drawable.ic_exit;
			} else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
				id = R.drawable.ic_ppt;
			} else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
				id = R.drawable.ic_mp3;
			} else if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
				id = R.drawable.ic_mp4;
			} else if (name.endsWith(".pdf")) {
				id = R.drawable.ic_pdf;
			} else if (name.endsWith(".txt")) {
				id = R.drawable.ic_txt;
			}
		}
		return id;
	}
}
