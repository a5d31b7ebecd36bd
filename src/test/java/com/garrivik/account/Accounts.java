package com.garrivik.account;

import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;

import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Stand;

/** The SMS-code screens of the account tests: the code the stand-in sent, and their countdown ended. */
class Accounts {

	/**
	 * Waits for the code the stand-in sent to the mobile and lets the screen take the server's answer first
	 * (as a user does, reading the SMS), then returns the code.
	 */
	static String awaitCode(String mobile) {
		App.waitFor(() -> Stand.sentCode(mobile) != null, 10000);
		long end = System.currentTimeMillis() + 300;
		App.waitFor(() -> System.currentTimeMillis() > end, 2000);
		return Stand.sentCode(mobile);
	}

	/** Ends the 60 s "get code again" countdown of a code screen, whose thread would go on posting after the test. */
	static void stopCountdown(Activity a) {
		ReflectionHelpers.setField(a, "timeCount", false);
	}
}
