/*
 * Robolectric tests of the account settings reached from the "me" tab: changing the password and
 * the mobile, binding a mobile, sending feedback, and logging out. They run against the test
 * server, and each test reads the server's account record through Stand.user. After the UI flow
 * finishes, asserts on that record show what the server actually stored. The tab helpers moreTab
 * and openRow are shared with the other account tests. Flows that start screens for a result hand
 * the result back by hand, and any screen with a resend countdown has that countdown stopped.
 */
package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.FeedbackActivity;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.MobileBindActivity;
import com.garrivik.medicalcircle.ys.activity.MobileVerifyActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyMobileActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyPasswordActivity;
import com.garrivik.medicalcircle.ys.activity.UserInfoActivity;
import com.garrivik.service.ReceiveService;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Change mobile, change password, bind mobile, feedback, logout: from the "me" tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	/**
	 * Only the server is started here; each test signs in its own user, because some tests need
	 * two fresh users or a QQ login.
	 */
	@Before
	public void setUp() {
		Server.start();
	}

	/** The main screen of a signed-in user, on its "me" tab. */
	static MainActivity moreTab() {
		// setup() runs the activity through create, start and resume, so the tab host exists
		// before its tab is switched.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("more");
		// The tab's fragment fills in after the switch, so the first row, layout01, appearing
		// shows that the rows can be clicked.
		App.waitFor(() -> main.findViewById(R.id.layout01) != null, 2000);
		return main;
	}

	/**
	 * Clicks a row and launches the activity it started, returning it typed as the caller's
	 * variable.
	 */
	static <T extends Activity> T openRow(MainActivity main, int row) {
		main.findViewById(row).performClick();
		return App.follow(main, 2000);
	}

	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		// The record read back here reflects what the server stores as requests are handled, which
		// is what the password asserts below depend on.
		JSONObject u = Stand.user(Stand.signedIn("张医生", 0));
		ModifyPasswordActivity m = openRow(moreTab(), R.id.layout05);

		// A wrong old password is typed with two matching new ones, so the old-password check is
		// the only one that can fail.
		App.type(m, R.id.editText01, "wrong-old");
		App.type(m, R.id.editText02, "newpw777");
		App.type(m, R.id.editText03, "newpw777");
		m.findViewById(R.id.next_button).performClick();
		App.waitFor(() -> m.getString(R.string.old_password_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The rejected attempt must leave the stored password as it was.
		assertEquals(Stand.PASSWORD, u.getString("psw"));

		App.type(m, R.id.editText01, Stand.PASSWORD);
		App.type(m, R.id.editText03, "newpw778");
		m.findViewById(R.id.next_button).performClick();
		// The new and confirm fields differ, and the error is read at once with no wait, so this
		// mismatch is caught on the screen before any request is sent.
		assertEquals(m.getString(R.string.pwd_not_match), ((EditText) m.findViewById(R.id.editText03)).getError().toString());

		App.type(m, R.id.editText03, "newpw777");
		m.findViewById(R.id.next_button).performClick();
		// A successful change closes the screen, so the toast is read only once the screen is
		// finishing.
		App.waitFor(m::isFinishing, 10000);
		assertEquals(m.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		assertEquals("newpw777", u.getString("psw"));
	}

	@Test
	public void changeMobileWithTheSmsCodeAndThePassword() throws Exception {
		JSONObject u = Stand.user(Stand.signedIn("张医生", 0));
		MainActivity main = moreTab();
		// Row layout04 opens the verification screen that comes before changing the mobile.
		MobileVerifyActivity verify = openRow(main, R.id.layout04);
		String mobile = Stand.mobile();
		RegisterTest.verifyMobile(verify, mobile);
		// Stops the verify screen's resend countdown, so its thread does not go on posting after
		// the test.
		Accounts.stopCountdown(verify);
		// The verify screen starts the next step for a result, and this intent is kept so the
		// result can be handed back to it afterwards.
		Intent next = shadowOf(verify).getNextStartedActivityForResult().intent;
		ModifyMobileActivity m = App.launch(next);
		// The verified number reaches the modify screen already filled in.
		assertEquals(mobile, ((EditText) m.findViewById(R.id.editText02)).getText().toString());

		App.type(m, R.id.editText03, "wrong-pw");
		m.findViewById(R.id.next_button).performClick();
		// A wrong password is refused by the server, which the toast reports.
		App.waitFor(() -> m.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()), 10000);

		App.type(m, R.id.editText03, Stand.PASSWORD);
		m.findViewById(R.id.next_button).performClick();
		App.waitFor(m::isFinishing, 10000);
		assertEquals(m.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		// The new number must be stored both on the server record and in the local preferences.
		assertEquals(mobile, u.getString("mobile"));
		assertEquals(mobile, Stand.prefs().getString("mobile", ""));
		// the verify screen closes with the result too
		shadowOf(verify).receiveResult(next, Activity.RESULT_OK, null);
		// Receiving RESULT_OK for the intent it started makes the verify screen finish as well.
		assertTrue(verify.isFinishing());
	}

	@Test
	public void bindMobileFromMyInfo() throws Exception {
		// Two new users are created: u is signed in, and other only provides a mobile number that
		// is already in use.
		JSONObject u = Stand.user(Stand.newUser("张医生", 0));
		JSONObject other = Stand.user(Stand.newUser("张医生", 0));
		Stand.signIn(u);
		UserInfoActivity info = openRow(moreTab(), R.id.layout01);
		info.findViewById(R.id.mobile_layout).performClick();
		Intent bindIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		MobileBindActivity bind = App.launch(bindIntent);

		// a number another user has is refused
		App.type(bind, R.id.editText01, other.getString("mobile"));
		// A code is really sent to the taken number, so the refusal below comes when the code is
		// submitted, not when it is sent.
		bind.findViewById(R.id.send_button).performClick();
		App.type(bind, R.id.editText02, Accounts.awaitCode(other.getString("mobile")));
		bind.findViewById(R.id.next_button).performClick();
		// Submitting the taken number with its valid code is refused with mobile_exist.
		App.waitFor(() -> bind.getString(R.string.mobile_exist).equals(ShadowToast.getTextOfLatestToast()), 10000);

		String mobile = Stand.mobile();
		App.type(bind, R.id.editText01, mobile);
		bind.findViewById(R.id.send_button).performClick();
		App.type(bind, R.id.editText02, Accounts.awaitCode(mobile));
		bind.findViewById(R.id.next_button).performClick();
		App.waitFor(() -> bind.getString(R.string.bind_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(mobile, u.getString("mobile"));
		// A successful bind sets RESULT_OK before the screen closes.
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		Accounts.stopCountdown(bind);

		// Hands bind's result intent back to my info as the system would; my info then writes the
		// number to preferences and shows it.
		shadowOf(info).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
		assertEquals(mobile, Stand.prefs().getString("mobile", ""));
		assertEquals(mobile, App.text(info, R.id.mobile_text));
	}

	@Test
	public void feedbackIsSent() throws Exception {
		JSONObject u = Stand.user(Stand.signedIn("张医生", 0));
		FeedbackActivity f = openRow(moreTab(), R.id.layout06);

		f.findViewById(R.id.bottom_button).performClick();
		// Empty content is refused on the screen; the toast is read with no wait, so no request is
		// made.
		assertEquals(f.getString(R.string.content_is_null), ShadowToast.getTextOfLatestToast());

		App.type(f, R.id.editText, "希望增加夜间模式");
		f.findViewById(R.id.bottom_button).performClick();
		App.waitFor(() -> f.getString(R.string.thank_you_feedback).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The stored feedback is matched on both this user's id and the exact text, so feedback
		// saved by other tests cannot match.
		assertNotNull(Stand.store().first("feedback",
				r -> u.optString("id").equals(r.optString("user_id")) && "希望增加夜间模式".equals(r.optString("content"))));
	}

	/** Signed in with QQ, receiving messages: logout unbinds on the server, stops receiving, clears the account and the QQ session. */
	@Test
	public void logoutFromTheMeTabGoesBackToLogin() throws Exception {
		// Signs in through the QQ button; the signed-in id is then read from preferences to look
		// up the server record.
		StartLoginTest.thirdPartyLogin(R.id.login_qqBtn);
		JSONObject u = Stand.user(Stand.prefs().getString("userid", ""));
		MainActivity main = moreTab();
		// Robolectric only records a started service without running it, so the ReceiveService
		// start recorded by sign-in is checked and then created by hand.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReceiveService.class.getName(), service.getComponent().getClassName());
		ServiceController<ReceiveService> receiving = Robolectric.buildService(ReceiveService.class, service).create();
		// The finally block destroys the service even when an assertion fails.
		try {
			logoutWhileReceiving(main, u);
		} finally {
			// the system stops it as asked: its polling thread must not live on into the next tests
			receiving.destroy();
		}
	}

	private static void logoutWhileReceiving(MainActivity main, JSONObject u) {
		// Waiting until the server holds a channel id for the user shows receiving has registered,
		// so logout has a registration to remove.
		App.waitFor(() -> !u.optString("channelId").isEmpty(), 10000);
		assertTrue(LoginActivity.mTencent.isSessionValid());

		// The QQ session must be valid beforehand, so that logout ending it is observable.
		main.findViewById(R.id.logout_button).performClick();
		App.ok();
		// Logout starts the login screen and finishes the main screen.
		Intent next = App.nextStarted(main, 10000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The server's channel id is cleared and the local user id is emptied.
		assertEquals("", u.optString("channelId"));
		assertEquals("", Stand.prefs().getString("userid", ""));
		// Logout must stop ReceiveService, which appears as the next service stop Robolectric
		// recorded.
		assertEquals(ReceiveService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(LoginActivity.mTencent.isSessionValid());
	}
}
