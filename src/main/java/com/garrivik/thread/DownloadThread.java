package com.garrivik.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Downloads one file by GET into saveDir. The listener is called on the UI thread: progress while
 * reading, then finish with the saved file, or with null when the download failed. A cancelled
 * download deletes what it wrote and calls nothing.
 */
public class DownloadThread extends Thread {

	public interface OnDownloadListener {
		void onDownloadProgress(int totalSize, int downloadSize);

		void onDownloadFinish(File file);
	}

	private String url;
	private String saveDir;
	private String fileName;
	private boolean overwrite;
	private OnDownloadListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled = false;

	/**
	 * @param fileName name to save under; null takes the last segment of the url
	 * @param overwrite true replaces a file of the same name, false saves under a free name
	 */
	public DownloadThread(Context context, String url, String saveDir, String fileName,
			boolean overwrite, OnDownloadListener listener) {
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.overwrite = overwrite;
		this.listener = listener;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		super.run();
		File file = null;
		HttpURLConnection conn = null;
		boolean opened = false;
		try {
			if (TextUtils.isEmpty(fileName)) {
				fileName = url.substring(url.lastIndexOf('/') + 1);
			}
			File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			file = new File(dir, fileName);
			if (!overwrite) {
				int dot = fileName.lastIndexOf('.');
				String base = dot > 0 ? fileName.substring(0, dot) : fileName;
				String ext = dot > 0 ? fileName.substring(dot) : "";
				for (int n = 1; file.exists(); n++) {
					file = new File(dir, base + "(" + n + ")" + ext);
				}
			}

			// non-ASCII characters (a file name in Chinese) are sent percent-encoded, as Android's HTTP stack does
			conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("http " + conn.getResponseCode());
			}
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			opened = true;
			byte[] buf = new byte[8192];
			int len;
			int done = 0;
			int lastPost = 0;
			try {
				while (!cancelled && (len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					done += len;
					if (done - lastPost >= 64 * 1024 || done == total) {
						lastPost = done;
						postProgress(total, done);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				file.delete();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null && opened) {
				file.delete();
			}
			file = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (cancelled) {
			return;
		}
		final File result = file;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled && listener != null) {
					listener.onDownloadFinish(result);
				}
			}
		});
	}

	private void postProgress(final int total, final int done) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled && listener != null) {
					listener.onDownloadProgress(total, done);
				}
			}
		});
	}
}
