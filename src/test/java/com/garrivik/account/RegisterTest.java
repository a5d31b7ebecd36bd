/*
 * Drives the registration and password-recovery screens under Robolectric against a server started
 * before each test, checking both the screen's reaction (toasts, field errors, the next activity)
 * and the records the server ends up holding. The user-name flow reads the drawn captcha out of
 * RegisterActivity2 by reflection and fills the form through fillRegister2. The mobile flows go
 * through verifyMobile, which asks for an SMS code and types the one the server issued. A
 * successful registration is checked by signedInAutomatically, which follows the register screen
 * to LoginActivity and then MainActivity and ties the stored user to the saved user id.
 */
package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.FindPwdActivity;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.MobileVerifyActivity;
import com.garrivik.medicalcircle.ys.activity.RegisterActivity;
import com.garrivik.medicalcircle.ys.activity.RegisterActivity2;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Register by user name, the SMS code flows: register by mobile, find password (change mobile: AccountSettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() {
		// Runs before every test, so the server is up before any activity is built or any record
		// is looked up.
		Server.start();
	}

	/** The captcha the screen draws (a user reads it off the image). */
	static String captcha(RegisterActivity2 a) throws Exception {
		// The captcha sits in the private field randomCode; reading it by reflection gives the
		// value the screen draws, and a renamed field fails here with NoSuchFieldException.
		Field f = RegisterActivity2.class.getDeclaredField("randomCode");
		f.setAccessible(true);
		return (String) f.get(a);
	}

	/**
	 * Fills every field the screen checks, with the password and its confirmation equal, and ticks
	 * the agreement box; the caller picks the user name and captcha so a test can make exactly one
	 * input wrong.
	 */
	static void fillRegister2(RegisterActivity2 reg, String username, String captcha) {
		App.type(reg, R.id.editText_name, username);
		App.type(reg, R.id.editText01, "pw123456");
		App.type(reg, R.id.editText02, "pw123456");
		App.type(reg, R.id.editText03, "李医生");
		App.type(reg, R.id.editText_code, captcha);
		((CheckBox) reg.findViewById(R.id.ifReadChk)).setChecked(true);
	}

	@Test
	public void registerByUserNameThenSignsInAutomatically() throws Exception {
		// Starts from the login screen so its register button is covered too, then takes the
		// RegisterActivity2 that button started.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_registerBtn).performClick();
		RegisterActivity2 reg = App.follow(login, 2000);

		// The nanoTime suffix, e.g. "reg123456789", gives a name no earlier run has registered.
		String username = "reg" + System.nanoTime();
		// The test expects the lower-cased captcha to be accepted, so the screen's comparison must
		// ignore case.
		fillRegister2(reg, username, captcha(reg).toLowerCase());
		reg.findViewById(R.id.next_button).performClick();
		signedInAutomatically(reg, "username", username, "李医生");
		assertEquals(reg.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
	}

	/** The new user is signed in at once (LoginActivity started with the account) and lands on the main screen. */
	private static void signedInAutomatically(Activity reg, String field, String value, String name) throws Exception {
		// Registration is expected to start LoginActivity with the new account, which then starts
		// MainActivity; each step waits up to 10 s because it goes through the server.
		LoginActivity auto = App.follow(reg, 10000);
		assertEquals(MainActivity.class.getName(), App.nextStarted(auto, 10000).getComponent().getClassName());
		// field is the column the account was created by ("username" or "mobile"), so one helper
		// checks both registration paths; the saved "userid" preference must match that record's
		// id.
		JSONObject u = Stand.store().find("users", field, value);
		assertEquals(name, u.getString("name"));
		assertEquals(u.getString("id"), Stand.prefs().getString("userid", ""));
	}

	@Test
	public void wrongCaptchaAndTakenUserNameAreRefused() throws Exception {
		// An existing user supplies a taken name for the second attempt.
		JSONObject taken = Stand.user(Stand.newUser("张医生", 0));
		RegisterActivity2 reg = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
		String username = "reg" + System.nanoTime();

		// Appending "x" makes only the captcha wrong; the refusal is local, checked at once, and
		// no user with the fresh name may exist afterwards.
		fillRegister2(reg, username, captcha(reg) + "x");
		reg.findViewById(R.id.next_button).performClick();
		assertEquals(reg.getString(R.string.code_error), ShadowToast.getTextOfLatestToast());
		assertNull(Stand.store().find("users", "username", username));

		// The captcha is read anew rather than reused, so the taken name is the only fault left.
		fillRegister2(reg, taken.getString("username"), captcha(reg));
		reg.findViewById(R.id.next_button).performClick();
		// The taken-name refusal needs a server reply, so the toast is polled; afterwards no next
		// screen may have been started.
		App.waitFor(() -> reg.getString(R.string.already_username).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/** Enters the mobile, asks for the code and types the one the stand-in sent. */
	static void verifyMobile(MobileVerifyActivity verify, String mobile) {
		// The code only exists after the send button is pressed, so the order send, wait for the
		// code, type it, next cannot change.
		App.type(verify, R.id.editText01, mobile);
		verify.findViewById(R.id.send_button).performClick();
		App.type(verify, R.id.editText02, Accounts.awaitCode(mobile));
		verify.findViewById(R.id.next_button).performClick();
		// Ends the countdown on the verify screen once the next step has been triggered.
		Accounts.stopCountdown(verify);
	}

	@Test
	public void registerByMobileWithTheSmsCode() throws Exception {
		RegisterActivity2 byName = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
		byName.findViewById(R.id.mobile_register_button).performClick();
		MobileVerifyActivity verify = App.follow(byName, 2000);
		// The default -1 makes a missing "type" extra fail the check rather than match by chance.
		assertEquals(MobileVerifyActivity.TYPE_REGISTER_ACCOUNT, verify.getIntent().getIntExtra("type", -1));
		// Keeps a fresh mobile's length but swaps its first three digits, e.g. "13812345678"
		// becomes "19912345678".
		String mobile = "199" + Stand.mobile().substring(3);
		verifyMobile(verify, mobile);

		RegisterActivity reg = App.follow(verify, 2000);
		App.type(reg, R.id.editText01, "pw654321");
		App.type(reg, R.id.editText02, "pw654321");
		App.type(reg, R.id.editText03, "王医生");
		((CheckBox) reg.findViewById(R.id.ifReadChk)).setChecked(true);
		reg.findViewById(R.id.next_button).performClick();
		// Looking the user up by "mobile" confirms the account was made with the verified number.
		signedInAutomatically(reg, "mobile", mobile, "王医生");
	}

	@Test
	public void findPasswordWithTheSmsCodeThenSignInWithTheNewOne() throws Exception {
		JSONObject u = Stand.user(Stand.newUser("张医生", 0));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_findPwdBtn).performClick();
		// The find-password button opens the same verify screen used for registration.
		MobileVerifyActivity verify = App.follow(login, 2000);
		verifyMobile(verify, u.getString("mobile"));

		FindPwdActivity find = App.follow(verify, 2000);
		App.type(find, R.id.editText01, "newpw999");
		App.type(find, R.id.editText02, "newpw999");
		find.findViewById(R.id.next_button).performClick();
		// Waiting for the screen to finish means the request has completed, so the success toast
		// is already the latest one.
		App.waitFor(find::isFinishing, 10000);
		assertEquals(find.getString(R.string.find_pwd_success), ShadowToast.getTextOfLatestToast());

		// Reuses the first login screen with the mobile as account to prove the new password
		// works.
		StartLoginTest.typeAndLogin(login, u.getString("mobile"), "newpw999");
		assertEquals(MainActivity.class.getName(), App.nextStarted(login, 10000).getComponent().getClassName());
	}

	@Test
	public void aWrongSmsCodeOrNoCodeAsked() throws Exception {
		// Built straight from an intent in find-password mode, so the checks need no earlier
		// screen.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MobileVerifyActivity.class).putExtra("type", MobileVerifyActivity.TYPE_FIND_PASSWORD);
		MobileVerifyActivity verify = Robolectric.buildActivity(MobileVerifyActivity.class, i).setup().get();
		String mobile = Stand.mobile();

		// A code typed before any was requested is refused with please_get_verifycode, not with
		// the wrong-code message.
		App.type(verify, R.id.editText01, mobile);
		App.type(verify, R.id.editText02, "123456");
		verify.findViewById(R.id.next_button).performClick();
		assertEquals(verify.getString(R.string.please_get_verifycode), ShadowToast.getTextOfLatestToast());

		verify.findViewById(R.id.send_button).performClick();
		// Picks whichever of two codes differs from the issued one, e.g. issued "000000" gives
		// "111111", so this attempt is always wrong.
		String wrong = Accounts.awaitCode(mobile).equals("000000") ? "111111" : "000000";
		App.type(verify, R.id.editText02, wrong);
		verify.findViewById(R.id.next_button).performClick();
		assertEquals(verify.getString(R.string.verifycode_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(verify).getNextStartedActivity());
		// Ends the countdown the send click started before the send button is used again below.
		Accounts.stopCountdown(verify);

		// A five-digit mobile is refused on the field itself, as an EditText error rather than a
		// toast.
		App.type(verify, R.id.editText01, "12345");
		verify.findViewById(R.id.send_button).performClick();
		assertEquals(verify.getString(R.string.mobile_error), ((EditText) verify.findViewById(R.id.editText01)).getError().toString());
	}
}
