/*
 * Sends GET, form POST and multipart upload requests. Each builds its connection through open,
 * which sets the shared timeouts and turns caching off, then reads the answer through readBody,
 * which checks the status first. Every method disconnects in a finally block, so the connection is
 * released whether a body, null or an IOException comes back.
 */
package com.garrivik.utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HttpURLConnection requests. Each returns the response body decoded with the given
 * encoding, or null when the server answers with a status other than 200. Connection errors are
 * thrown to the caller.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	/**
	 * Connect timeout 10 s. The 30 s read timeout bounds each wait for data, not the whole
	 * transfer.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * GET
	 */
	public static String getData(String url, String encoding) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("GET");
			return readBody(conn, encoding);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POST of form fields (application/x-www-form-urlencoded).
	 */
	public static String postData(String url, List<NameValuePair> params, String encoding) throws IOException {
		// Pairs are joined by '&', each name and value URL-encoded; a null value is sent as empty,
		// e.g. (a,"x y"),(b,null) gives "a=x+y&b=".
		StringBuilder form = new StringBuilder();
		for (NameValuePair p : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(p.getName(), encoding)).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), encoding));
		}
		// Encoded before connecting so that the exact byte length is known for fixed-length
		// streaming.
		byte[] body = form.toString().getBytes(encoding);
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
			// Content-Length is sent up front and the body is not buffered; writing a different
			// number of bytes than body.length fails the request.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readBody(conn, encoding);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Uploads one file as the "file" part of a multipart/form-data POST and returns the server's
	 * answer as UTF-8 text (the upload service answers {"url": ...}).
	 */
	public static String doUploadFile(String url, String path) throws IOException {
		File file = new File(path);
		// A random 24-character boundary, so the file's bytes are unlikely to contain the
		// separator.
		String boundary = "----" + StringUtils.randomString(24);
		byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		// The leading CRLF ends the file data before the closing boundary, which ends with "--".
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The total must equal the bytes written below, so the file must not change size
			// between here and the copy.
			conn.setFixedLengthStreamingMode((int) (head.length + file.length() + tail.length));
			OutputStream out = conn.getOutputStream();
			out.write(head);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			out.write(tail);
			out.close();
			// The upload answer is always decoded as UTF-8, whatever the file.
			return readBody(conn, "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String readBody(HttpURLConnection conn, String encoding) throws IOException {
		// For a GET this call is what sends the request. A non-200 body is not read, so callers
		// only see null.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			LogUtils.e(TAG, "http " + code + " " + conn.getURL());
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			// The whole body is gathered before decoding so that a multi-byte character split
			// across two reads stays intact.
			return new String(bos.toByteArray(), encoding);
		} finally {
			in.close();
		}
	}
}
