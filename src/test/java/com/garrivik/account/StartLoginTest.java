package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.StartActivity;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.test.TestData;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;

/** A1 start, A3 password login: the app's first screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	@Before
	public void setUp() {
		Server.start();
		TestData.TEST_DATA = false;
	}

	/** A user name and password registered on the stand-in through the app's own call. */
	static String[] newAccount() throws Exception {
		String username = "ta" + System.nanoTime();
		HttpUserService.register2(username, "pw123456", "张医生", "0");
		return new String[] { username, "pw123456" };
	}

	static Activity startApp() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	@Test
	public void startSignInLandsOnMainWithTabs() throws Exception {
		String[] acc = newAccount();
		Activity start = startApp();
		LoginActivity login = App.follow(start, 15000);

		((EditText) login.findViewById(R.id.login_account)).setText(acc[0]);
		((EditText) login.findViewById(R.id.login_password)).setText(acc[1]);
		login.findViewById(R.id.login_loginBtn).performClick();
		MainActivity main = App.follow(login, 10000);

		// the conversations tab first, then the "me" tab with its rows
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("session", tabs.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("session").isAdded());
		tabs.setCurrentTabByTag("more");
		App.waitFor(() -> main.findViewById(R.id.logout_button) != null, 2000);
		assertEquals("我", ((TextView) main.findViewById(R.id.title_textView)).getText().toString());
		assertEquals(acc[0], prefs().getString("username", ""));
	}

	@Test
	public void startShowsVersionDigitsAndGoesToMainWhenSignedIn() {
		prefs().edit().putString("userid", "1").commit();
		Activity start = startApp();
		App.waitFor(() -> ((ImageView) start.findViewById(R.id.second)).getDrawable() != null, 5000);
		// manifest versionName 1.0.0
		assertEquals(R.drawable.version_one, shadowOf(((ImageView) start.findViewById(R.id.second)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.version_zero, shadowOf(((ImageView) start.findViewById(R.id.sixth)).getDrawable()).getCreatedFromResId());
		assertEquals(MainActivity.class.getName(), App.nextStarted(start, 15000).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordUnknownAccountAndEmptyFieldsAreRefused() throws Exception {
		String[] acc = newAccount();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = (EditText) login.findViewById(R.id.login_account);
		EditText pwd = (EditText) login.findViewById(R.id.login_password);

		account.setText(acc[0]);
		pwd.setText("wrong");
		login.findViewById(R.id.login_loginBtn).performClick();
		App.waitFor(() -> login.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()), 10000);

		account.setText("nobody" + System.nanoTime());
		pwd.setText(acc[1]);
		login.findViewById(R.id.login_loginBtn).performClick();
		App.waitFor(() -> login.getString(R.string.account_not_exist).equals(ShadowToast.getTextOfLatestToast()), 10000);

		pwd.setText("");
		login.findViewById(R.id.login_loginBtn).performClick();
		assertEquals(login.getString(R.string.pwd_null), pwd.getError().toString());
		account.setText("");
		login.findViewById(R.id.login_loginBtn).performClick();
		assertEquals(login.getString(R.string.account_null), account.getError().toString());

		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs().getString("userid", ""));
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}
}
