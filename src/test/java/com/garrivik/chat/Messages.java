package com.garrivik.chat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Stand;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.TimeUtils;

/** The chat with another doctor, and the messages his app sends to the signed-in one through the stand-in's MessageService. */
class Messages {

	/** The chat with the user, as the conversation list opens it. */
	static ChatActivity openChat(String id, String name) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("session", App.session(id, name, 0));
		return Robolectric.buildActivity(ChatActivity.class, it).setup().get();
	}

	/** A text message of one user to another, "minutesAgo" minutes back. Returns its id. */
	static String say(String from, String to, String text, int minutesAgo) throws Exception {
		return send(from, to, 1, text, minutesAgo, new JSONArray());
	}

	/** A file (type 2 voice, 3 image, 4 file): uploaded to /fileUpload/Upload as the sender's app does, then sent. */
	static String sendFile(String from, String to, int type, String fileName, byte[] content, int minutesAgo) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		Files.write(f.toPath(), content);
		String url = new JSONObject(HttpUtils.doUploadFile(Globals.UPLOAD_URL, f.getAbsolutePath())).getString("url");
		JSONArray ap = new JSONArray().put(new JSONObject().put("url", url).put("file_name", fileName).put("file_size", content.length));
		return send(from, to, type, "[文件]", minutesAgo, ap);
	}

	/** Sent the way HttpMessageService.sendMessage sends a message to a user (tType 0). */
	private static String send(String from, String to, int type, String text, int minutesAgo, JSONArray appendixs) throws Exception {
		String id = "m" + System.nanoTime();
		JSONObject m = new JSONObject().put("id", id).put("type", type)
				.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis() - minutesAgo * 60000L))
				.put("to_id", to).put("to_img", "").put("to_name", Stand.user(to).optString("name")).put("from_id", from).put("from_img", "")
				.put("from_name", Stand.user(from).optString("name")).put("from_type", 0).put("tType", 0).put("content", text).put("extra", "")
				.put("appendixs", appendixs);
		JSONObject r = new JSONObject(HttpUtils.getData("http://api.healthapp.example:8080" + HttpMessageService.MESSAGE_SERVICE_METHOD
				+ "sendMessage&parmJson=" + URLEncoder.encode(m.toString(), "UTF-8"), "UTF-8"));
		assertEquals(2, r.getInt("code"));
		return id;
	}
}
