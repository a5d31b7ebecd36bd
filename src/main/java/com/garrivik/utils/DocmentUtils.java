package com.garrivik.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DocmentUtils {
	/**
	 * Keys are lower-case extensions without the dot, so a lookup must lower-case its key first. A
	 * key found here wins over whatever the platform map would give for it.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("amr", "audio/amr");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("rar", "application/x-rar-compressed");
	}

	/**
	 * An ACTION_VIEW intent for the local file, typed by its extension (any type when unknown), so
	 * that an installed app can open it. startActivity throws when no app handles the type.
	 */
	public static Intent getOpenFileIntent(String path) {
		// Lower-casing lets "a/Report.PDF" give the suffix "pdf", which the table maps to
		// "application/pdf". A name with no dot gives "", which has no table entry.
		String suffix = FileUtils.getFileSuffix(path).toLowerCase();
		String type = MIME_TYPES.get(suffix);
		if (type == null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		}
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		return intent;
	}
}
