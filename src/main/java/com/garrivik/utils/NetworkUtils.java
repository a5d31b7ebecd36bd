package com.garrivik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;

import org.json.JSONObject;

public class NetworkUtils {

	/**
	 * 判断是否有可用的网络连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A screen's request to the server, run by request(...) on the screen's worker thread.
	 */
	public interface Request {
		/** Asks the server; returns its answer, or null when there is none. */
		String send() throws Exception;

		/** Reads an answer of code 2 into msg (what and obj). */
		void onSuccess(JSONObject answer, Message msg) throws Exception;
	}

	/**
	 * Runs request and returns the message for the screen's handler: what onSuccess made of an
	 * answer of code 2; else Globals.MSG_FAILURE with the answer's desc (without an answer, the
	 * text of an unreachable server), or Globals.MSG_EXCPTION with the exception.
	 */
	public static Message request(Context context, Request request) {
		Message msg = new Message();
		msg.what = Globals.MSG_FAILURE;
		msg.obj = context.getString(R.string.cannot_connection_server);
		try {
			String result = request.send();
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				if (obj.getInt("code") == 2) {
					request.onSuccess(obj, msg);
				} else {
					msg.obj = obj.getString("desc");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			msg.what = Globals.MSG_EXCPTION;
		}
		return msg;
	}

	/**
	 * The text a handler shows for the message of a failed request (Globals.MSG_*): no
	 * connection, a timeout while the request is still waited for, the exception or the failure
	 * text; null when there is nothing to show.
	 */
	public static String getFailureText(Context context, Message msg, boolean isRequesting) {
		switch (msg.what) {
		case Globals.MSG_NETWORK_ERROR:
			return context.getString(R.string.no_connection);
		case Globals.MSG_TIME_OUT:
			return isRequesting ? context.getString(R.string.connection_timeout) : null;
		case Globals.MSG_EXCPTION:
			return context.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage();
		case Globals.MSG_FAILURE:
			return (String) msg.obj;
		default:
			return null;
		}
	}
}
