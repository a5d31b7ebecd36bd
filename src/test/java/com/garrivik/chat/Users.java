package com.garrivik.chat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.TimeUtils;

/** Doctors of the chat tests: registered on the stand-in through the app's own calls, signed in as LoginActivity does. */
class Users {

	final String id;
	final String name;
	final String username;

	private Users(String id, String name, String username) {
		this.id = id;
		this.name = name;
		this.username = username;
	}

	/** Registers a new doctor (register2) and reads his id from the login answer. */
	static Users register(String name) throws Exception {
		String username = "tb" + System.nanoTime();
		JSONObject r = new JSONObject(HttpUserService.register2(username, "pw123456", name, "0"));
		assertEquals(1, r.getJSONObject("result").getInt("register"));
		JSONObject l = new JSONObject(HttpUserService.login_ys(username, "pw123456")).getJSONObject("result");
		assertEquals("1", l.getString("logincode"));
		return new Users(l.getJSONObject("result").getString("id"), name, username);
	}

	/** Makes the two contacts of each other: a friend request answered yes. */
	static void link(Users a, Users b) throws Exception {
		HttpUserService.requsetAddFriend(a.id, b.id, "");
		HttpUserService.agreeAddFriend(b.id, a.id, 1, "");
	}

	/**
	 * A message of this user to another (tType 0) or to a group (tType 1), sent the way
	 * HttpMessageService.sendMessage sends it, "minutesAgo" minutes back. Returns its id.
	 */
	String say(String toId, String toName, int tType, int type, String text, int minutesAgo) throws Exception {
		return send(toId, toName, tType, type, text, minutesAgo, new JSONArray());
	}

	/** A file of this user (type 2 voice, 3 image, 4 file): uploaded to /fileUpload/Upload as his app does, then sent to the other. */
	String sendFile(String toId, String toName, int type, String fileName, byte[] content, int minutesAgo) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		Files.write(f.toPath(), content);
		String url = new JSONObject(HttpUtils.doUploadFile(Globals.UPLOAD_URL, f.getAbsolutePath())).getString("url");
		JSONArray ap = new JSONArray().put(new JSONObject().put("url", url).put("file_name", fileName).put("file_size", content.length));
		return send(toId, toName, 0, type, "[文件]", minutesAgo, ap);
	}

	private String send(String toId, String toName, int tType, int type, String text, int minutesAgo, JSONArray appendixs) throws Exception {
		String id = "m" + System.nanoTime();
		JSONObject m = new JSONObject().put("id", id).put("type", type)
				.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis() - minutesAgo * 60000L))
				.put("to_id", toId).put("to_img", "").put("to_name", toName).put("from_id", this.id).put("from_img", "")
				.put("from_name", name).put("from_type", 0).put("tType", tType).put("content", text).put("extra", "")
				.put("appendixs", appendixs);
		JSONObject r = new JSONObject(HttpUtils.getData("http://api.healthapp.example:8080" + HttpMessageService.MESSAGE_SERVICE_METHOD
				+ "sendMessage&parmJson=" + URLEncoder.encode(m.toString(), "UTF-8"), "UTF-8"));
		assertEquals(2, r.getInt("code"));
		return id;
	}

	/** The prefs "config" LoginActivity writes after a sign-in. */
	Users signIn() {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		e.putString("account", username);
		e.putString("password", "pw123456");
		e.putString("userid", id);
		e.putString("headimg", "");
		e.putString("nickname", name);
		e.putInt("review", 0);
		e.putString("mobile", "");
		e.putString("username", username);
		e.commit();
		return this;
	}
}
