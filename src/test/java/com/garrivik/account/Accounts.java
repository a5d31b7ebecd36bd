package com.garrivik.account;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrivik.service.http.HttpUserService;
import com.garrivik.testsupport.App;

import stubserver.StubServer;

/** Users of the area's tests: registered on the stand-in through the app's own call, signed in as LoginActivity does. */
class Accounts {

	static final String PASSWORD = "pw123456";

	/** A new doctor registered by user name; its row on the stand-in. */
	static JSONObject register() throws Exception {
		String username = "ta" + System.nanoTime();
		HttpUserService.register2(username, PASSWORD, "张医生", "0");
		return StubServer.get().store.find("users", "username", username);
	}

	/** A new doctor with a mobile number: a user-name account whose mobile the stand-in then holds. */
	static JSONObject registerWithMobile() throws Exception {
		JSONObject u = register();
		u.put("mobile", newMobile());
		return u;
	}

	/** A mobile number no user has (11 digits starting with 1). */
	static String newMobile() {
		long n = System.nanoTime() % 1000000000L;
		return "13" + String.format("%09d", n);
	}

	/** Writes the prefs "config" as LoginActivity.writeUserInfo does after a password login. */
	static void signIn(JSONObject u) {
		prefs().edit().putString("account", u.optString("username")).putString("password", PASSWORD)
				.putString("userid", u.optString("id")).putString("headimg", u.optString("imgurl"))
				.putString("nickname", u.optString("name")).putInt("review", u.optInt("isEmpower"))
				.putString("mobile", u.optString("mobile")).putString("username", u.optString("username")).commit();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Waits for the code the stand-in sent to the mobile and lets the screen take the server's answer first
	 * (as a user does, reading the SMS), then returns the code.
	 */
	static String awaitCode(String mobile) {
		App.waitFor(() -> sentCode(mobile) != null, 10000);
		long end = System.currentTimeMillis() + 300;
		App.waitFor(() -> System.currentTimeMillis() > end, 2000);
		return sentCode(mobile);
	}

	/** Ends the 60 s "get code again" countdown of a code screen, whose thread would go on posting after the test. */
	static void stopCountdown(Activity a) {
		ReflectionHelpers.setField(a, "timeCount", false);
	}

	/** The verification code the stand-in sent to the mobile (it prints it and keeps it in "verify_codes"). */
	static String sentCode(String mobile) {
		JSONObject r = StubServer.get().store.find("verify_codes", "mobile", mobile);
		return r == null ? null : r.optString("code");
	}
}
