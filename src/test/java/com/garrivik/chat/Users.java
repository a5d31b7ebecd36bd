package com.garrivik.chat;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrivik.service.http.HttpUserService;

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
