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
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.StartActivity;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

import stubserver.StubServer;

/** A1 start, A3 password login, A4 QQ / Weibo login, A5 guest login. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
	}

	@After
	public void tearDown() {
		// demo mode is a static switch: leave it off for the other tests of this JVM
		TestData.TEST_DATA = false;
	}

	static Activity startApp() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	static void typeAndLogin(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_loginBtn).performClick();
	}

	/** The test: start, no user -> login with an account registered on the stand-in -> main screen and its tabs. */
	@Test
	public void startSignInLandsOnMainWithTabs() throws Exception {
		JSONObject u = Accounts.register();
		LoginActivity login = App.follow(startApp(), 15000);
		typeAndLogin(login, u.getString("username"), Accounts.PASSWORD);
		MainActivity main = App.follow(login, 10000);

		assertEquals(u.getString("id"), Accounts.prefs().getString("userid", ""));
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("session", tabs.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("session").isAdded());
		tabs.setCurrentTabByTag("more");
		App.waitFor(() -> main.findViewById(R.id.logout_button) != null, 2000);
		assertEquals("我", ((TextView) main.findViewById(R.id.title_textView)).getText().toString());
	}

	@Test
	public void startShowsVersionDigitsAndGoesToMainWhenSignedIn() throws Exception {
		Accounts.signIn(Accounts.register());
		Activity start = startApp();
		// manifest versionName 1.0.0
		App.waitFor(() -> ((ImageView) start.findViewById(R.id.second)).getDrawable() != null, 5000);
		assertEquals(R.drawable.version_one, shadowOf(((ImageView) start.findViewById(R.id.second)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.version_zero, shadowOf(((ImageView) start.findViewById(R.id.fourth)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.version_zero, shadowOf(((ImageView) start.findViewById(R.id.sixth)).getDrawable()).getCreatedFromResId());
		assertEquals(MainActivity.class.getName(), App.nextStarted(start, 15000).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordUnknownAccountAndEmptyFieldsAreRefused() throws Exception {
		JSONObject u = Accounts.register();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = (EditText) login.findViewById(R.id.login_account);
		EditText pwd = (EditText) login.findViewById(R.id.login_password);

		typeAndLogin(login, u.getString("username"), "wrong1");
		App.waitFor(() -> login.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()), 10000);

		typeAndLogin(login, "nobody" + System.nanoTime(), Accounts.PASSWORD);
		App.waitFor(() -> login.getString(R.string.account_not_exist).equals(ShadowToast.getTextOfLatestToast()), 10000);

		typeAndLogin(login, u.getString("username"), "");
		assertEquals(login.getString(R.string.pwd_null), pwd.getError().toString());
		typeAndLogin(login, "", Accounts.PASSWORD);
		assertEquals(login.getString(R.string.account_null), account.getError().toString());

		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", Accounts.prefs().getString("userid", ""));
	}

	@Test
	public void qqLoginSignsInTheAccountBoundToTheOpenId() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_qqBtn).performClick();
		App.nextStarted(login, 10000);

		JSONObject u = StubServer.get().store.find("users", "qq_openid", LoginActivity.mTencent.getOpenId());
		assertNotNull(u);
		assertTrue(u.getString("name"), u.getString("name").startsWith("QQ用户"));
		assertEquals(u.getString("id"), Accounts.prefs().getString("userid", ""));
		assertEquals(1, Accounts.prefs().getInt("login_type", -1));
	}

	@Test
	public void weiboLoginSignsInTheAccountBoundToTheUid() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_wbBtn).performClick();
		App.nextStarted(login, 10000);

		String uid = com.sina.weibo.sdk.AccessTokenKeeper.readAccessToken(login).getUid();
		JSONObject u = StubServer.get().store.find("users", "wb_uid", uid);
		assertNotNull(u);
		assertTrue(u.getString("name"), u.getString("name").startsWith("微博用户"));
		assertEquals(u.getString("id"), Accounts.prefs().getString("userid", ""));
		assertEquals(2, Accounts.prefs().getInt("login_type", -1));
	}

	/** guest / 123456 switches to the code's demo answers; a later start with the guest stored stays in demo mode. */
	@Test
	public void guestLoginUsesTheDemoAnswers() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndLogin(login, "guest", "123456");
		assertEquals(MainActivity.class.getName(), App.nextStarted(login, 10000).getComponent().getClassName());
		assertTrue(TestData.TEST_DATA);
		assertEquals("guest", Accounts.prefs().getString("nickname", ""));

		TestData.TEST_DATA = false;
		Activity start = startApp();
		assertEquals(MainActivity.class.getName(), App.nextStarted(start, 15000).getComponent().getClassName());
		assertTrue(TestData.TEST_DATA);
	}
}
