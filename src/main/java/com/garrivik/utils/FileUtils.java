package com.garrivik.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.garrivik.medicalcircle.ys.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			deleteFile(new File(path));
		}
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * The part after the last "/", e.g. "a/b/c.jpg" gives "c.jpg".
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Size for display: "512B", "1.5KB", "2.25MB", "1.1GB".
	 */
	public static String getFileSizeString(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * The extension of the file name without the dot, e.g. "a/b.jpg" gives "jpg"; "" when the
	 * name has none.
	 */
	public static String getFileSuffix(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * Local path of a picked file. A file Uri gives its path; a content Uri gives the file the
	 * provider names, or else its content is copied into Globals.TEMP_SAVEPATH (removed when the
	 * picking screen closes). null when the file cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		String name = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					String data = cursor.getString(index);
					if (!TextUtils.isEmpty(data) && new File(data).canRead()) {
						return data;
					}
				}
				index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (index >= 0) {
					name = getFileName(cursor.getString(index));
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (TextUtils.isEmpty(name)) {
			name = TextUtils.isEmpty(uri.getLastPathSegment()) ? "file" : getFileName(uri.getLastPathSegment());
		}
		// Copies the content so that the caller gets a real file to read and upload.
		File dir = new File(Globals.TEMP_SAVEPATH);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			dir = context.getCacheDir();
		}
		File file = new File(dir, name);
		try {
			InputStream in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			LogUtils.e(TAG, e.toString());
			return null;
		}
	}

	public static boolean isExist(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}
}
