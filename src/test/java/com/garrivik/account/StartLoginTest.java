/*
 * Covers the start and login screens: start leading to login and then the main screen with its
 * tabs, the version digits drawn on the start screen, refused logins, the two third-party login
 * buttons and the guest login. The server is started before each test, and tearDown clears the
 * static TestData.TEST_DATA switch the guest login sets, because statics outlive a test within the
 * JVM. startApp and typeAndLogin are package-visible and reused by the other account tests.
 * Signed-in state is read back from the "userid" and "login_type" preferences.
 */
package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ImageView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.StartActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** Start, password login, QQ / Weibo login, guest login. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	@Before
	public void setUp() {
		Server.start();
	}

	@After
	public void tearDown() {
		// demo mode is a static switch: leave it off for the other tests of this JVM
		TestData.TEST_DATA = false;
	}

	/**
	 * setup() runs create, start and resume, so the returned StartActivity is already on screen.
	 */
	static Activity startApp() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	static void typeAndLogin(LoginActivity login, String account, String password) {
		App.type(login, R.id.login_account, account);
		App.type(login, R.id.login_password, password);
		login.findViewById(R.id.login_loginBtn).performClick();
	}

	/** Start, no user -> login with an account registered on the stand-in -> main screen and its tabs. */
	@Test
	public void startSignInLandsOnMainWithTabs() throws Exception {
		JSONObject u = Stand.user(Stand.newUser("张医生", 0));
		// With no signed-in user, start leads to LoginActivity; the long wait covers the start
		// screen before it moves on.
		LoginActivity login = App.follow(startApp(), 15000);
		typeAndLogin(login, u.getString("username"), Stand.PASSWORD);
		MainActivity main = App.follow(login, 10000);

		assertEquals(u.getString("id"), Stand.prefs().getString("userid", ""));
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		// The main screen opens on the "session" tab with its fragment attached; the "more" tab
		// counts as shown once its logout button can be found.
		assertEquals("session", tabs.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("session").isAdded());
		tabs.setCurrentTabByTag("more");
		App.waitFor(() -> main.findViewById(R.id.logout_button) != null, 2000);
		// The title follows the tab, and on the more tab it reads 我.
		assertEquals("我", App.text(main, R.id.title_textView));
	}

	@Test
	public void startShowsVersionDigitsAndGoesToMainWhenSignedIn() throws Exception {
		// A signed-in user makes start go to MainActivity instead of the login screen.
		Stand.signedIn("张医生", 0);
		Activity start = startApp();
		// manifest versionName 1.0.0
		App.waitFor(() -> ((ImageView) start.findViewById(R.id.second)).getDrawable() != null, 5000);
		// With versionName 1.0.0 the images second, fourth and sixth show one, zero and zero.
		assertEquals(R.drawable.version_one, shadowOf(((ImageView) start.findViewById(R.id.second)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.version_zero, shadowOf(((ImageView) start.findViewById(R.id.fourth)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.version_zero, shadowOf(((ImageView) start.findViewById(R.id.sixth)).getDrawable()).getCreatedFromResId());
		assertEquals(MainActivity.class.getName(), App.nextStarted(start, 15000).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordUnknownAccountAndEmptyFieldsAreRefused() throws Exception {
		JSONObject u = Stand.user(Stand.newUser("张医生", 0));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = (EditText) login.findViewById(R.id.login_account);
		EditText pwd = (EditText) login.findViewById(R.id.login_password);

		// Server refusals come back as toasts and are polled; the empty fields below are refused
		// locally as field errors and checked at once.
		typeAndLogin(login, u.getString("username"), "wrong1");
		App.waitFor(() -> login.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()), 10000);

		typeAndLogin(login, "nobody" + System.nanoTime(), Stand.PASSWORD);
		App.waitFor(() -> login.getString(R.string.account_not_exist).equals(ShadowToast.getTextOfLatestToast()), 10000);

		typeAndLogin(login, u.getString("username"), "");
		assertEquals(login.getString(R.string.pwd_null), pwd.getError().toString());
		typeAndLogin(login, "", Stand.PASSWORD);
		assertEquals(login.getString(R.string.account_null), account.getError().toString());

		// After all four attempts no screen may have started and no user id may be saved, which
		// leaves the "" default.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", Stand.prefs().getString("userid", ""));
	}

	/** The QQ and the Weibo buttons each sign in the account the stand-in binds to their id (made at the first login). */
	@Test
	public void qqAndWeiboLoginSignInTheAccountBoundToTheirId() throws Exception {
		// The first login with each button creates an account bound to that id; it must be the one
		// signed in, with login_type 1 for this button and 2 for the other.
		thirdPartyLogin(R.id.login_qqBtn);
		assertSignedIn("qq_openid", LoginActivity.mTencent.getOpenId(), "QQ用户", 1);
		LoginActivity login = thirdPartyLogin(R.id.login_wbBtn);
		assertSignedIn("wb_uid", com.sina.weibo.sdk.AccessTokenKeeper.readAccessToken(login).getUid(), "微博用户", 2);
	}

	/**
	 * Waits only for some next activity to start, so callers check the outcome through the
	 * preferences and stored records.
	 */
	static LoginActivity thirdPartyLogin(int button) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		App.nextStarted(login, 10000);
		return login;
	}

	/** The user bound to the id is signed in, with the login type. */
	private static void assertSignedIn(String field, String id, String namePrefix, int loginType) throws Exception {
		JSONObject u = Stand.store().find("users", field, id);
		assertNotNull(u);
		// The name is passed as the assertion message, so a failure shows the actual name.
		assertTrue(u.getString("name"), u.getString("name").startsWith(namePrefix));
		assertEquals(u.getString("id"), Stand.prefs().getString("userid", ""));
		assertEquals(loginType, Stand.prefs().getInt("login_type", -1));
	}

	/** guest / 123456 switches to the code's demo answers; a later start with the guest stored stays in demo mode. */
	@Test
	public void guestLoginUsesTheDemoAnswers() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndLogin(login, "guest", "123456");
		assertEquals(MainActivity.class.getName(), App.nextStarted(login, 10000).getComponent().getClassName());
		assertTrue(TestData.TEST_DATA);
		assertEquals("guest", Stand.prefs().getString("nickname", ""));

		// Switched off by hand, so the second start must turn demo mode on again from the stored
		// guest.
		TestData.TEST_DATA = false;
		Activity start = startApp();
		assertEquals(MainActivity.class.getName(), App.nextStarted(start, 15000).getComponent().getClassName());
		assertTrue(TestData.TEST_DATA);
	}
}
