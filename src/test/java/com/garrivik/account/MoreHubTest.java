/*
 * Robolectric tests checking that each row of the two settings hubs starts the right screen, and
 * that each screen stays up once launched. The two hubs are the "me" tab of the main screen and
 * MoreActivity. Rows the hubs share are checked by one helper run on either host; the tab's extra
 * rows and MoreActivity's logout are checked separately. Every test starts with the server running
 * and a user signed in.
 */
package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AboutActivity;
import com.garrivik.medicalcircle.ys.activity.AssistantActivity;
import com.garrivik.medicalcircle.ys.activity.BackListActivity;
import com.garrivik.medicalcircle.ys.activity.ContactActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity4;
import com.garrivik.medicalcircle.ys.activity.FeedbackActivity;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MessageReminderActivity;
import com.garrivik.medicalcircle.ys.activity.MobileVerifyActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyPasswordActivity;
import com.garrivik.medicalcircle.ys.activity.MoreActivity;
import com.garrivik.medicalcircle.ys.activity.MyServiceActivity;
import com.garrivik.medicalcircle.ys.activity.UserInfoActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Each row of the "me" tab (MoreFragment in MainActivity) and of MoreActivity opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreHubTest {

	/**
	 * Screens opened from the rows load the signed-in user's data, so the server and the sign-in
	 * are needed before any click.
	 */
	@Before
	public void setUp() throws Exception {
		Server.start();
		Stand.signedIn("张医生", 0);
	}

	/** Clicks the row, checks the screen it starts and that the screen comes up. */
	private static Intent open(Activity host, int row, Class<?> screen) {
		// Checks the started class before launching the screen. It then asserts the screen did not
		// finish during setup, which catches a screen that closes at once; the simple name labels
		// that failure.
		host.findViewById(row).performClick();
		Intent i = App.nextStarted(host, 2000);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		Activity a = App.launch(i);
		assertFalse(screen.getSimpleName(), a.isFinishing());
		return i;
	}

	/** The rows both hubs have. */
	private static void openCommonRows(Activity host) {
		open(host, R.id.layout01, UserInfoActivity.class);
		open(host, R.id.layout02, MyServiceActivity.class);
		open(host, R.id.layout03, MessageReminderActivity.class);
		// The change-mobile row must pass type 3 to the verify screen; getIntExtra falls back to
		// 0, so a missing extra fails here.
		assertEquals(3, open(host, R.id.layout04, MobileVerifyActivity.class).getIntExtra("type", 0));
		open(host, R.id.layout05, ModifyPasswordActivity.class);
		open(host, R.id.layout06, FeedbackActivity.class);
		open(host, R.id.layout08, AboutActivity.class);
		open(host, R.id.layout09, AssistantActivity.class);
	}

	@Test
	public void meTabRowsOpenTheirScreens() {
		Activity main = AccountSettingsTest.moreTab();
		openCommonRows(main);
		// These three rows exist only on the me tab.
		open(main, R.id.layout10, ContactActivity.class);
		open(main, R.id.layout11, DoctorSearchActivity4.class);
		open(main, R.id.layout12, BackListActivity.class);
	}

	@Test
	public void moreActivityRowsOpenTheirScreensAndLogout() {
		// MoreActivity is built on its own, without the main screen.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		openCommonRows(more);

		more.findViewById(R.id.logout_button).performClick();
		// Logout on this hub also leads to the login screen and empties the stored user id.
		App.ok();
		assertEquals(LoginActivity.class.getName(), App.nextStarted(more, 10000).getComponent().getClassName());
		assertEquals("", Stand.prefs().getString("userid", ""));
	}
}
