/*
 * Robolectric tests for the About screen and the screens it leads to, all reached from the main
 * screen's "me" tab of a signed-in user. They check the version label and the agreement text, and
 * that each share and invite target ends in the share-success toast. They also check that the
 * message-reminder switches are written to preferences and read back, and that a new-message
 * broadcast vibrates only when the stored setting allows it. Screens are opened by clicking a row
 * or button and following the activity it starts, using AccountSettingsTest's tab helpers.
 */
package com.garrivik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AboutActivity;
import com.garrivik.medicalcircle.ys.activity.AgreementActivity;
import com.garrivik.medicalcircle.ys.activity.ContactInvActivity;
import com.garrivik.medicalcircle.ys.activity.DirectInvitationActivity;
import com.garrivik.medicalcircle.ys.activity.InviteFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.MessageReminderActivity;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.activity.ShareCircleActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;
import com.garrivik.widget.Switch;

/** About, agreement, message reminder settings, share the app and invite friends. */
@RunWith(RobolectricTestRunner.class)
public class AboutShareTest {

	/**
	 * Runs before every test, so each test finds a running server and a signed-in account, which
	 * the tab rows need before they open their screens.
	 */
	@Before
	public void setUp() throws Exception {
		Server.start();
		Stand.signedIn("张医生", 0);
	}

	/**
	 * Row layout08 of the me tab opens About. The method is package-private so other tests can
	 * reach About the same way.
	 */
	static AboutActivity about() {
		return AccountSettingsTest.openRow(AccountSettingsTest.moreTab(), R.id.layout08);
	}

	/**
	 * The toast record is cleared before the click, so a success toast left by an earlier target
	 * cannot satisfy this wait.
	 */
	private static void shares(Activity a, int button) {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		App.waitFor(() -> a.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()), 2000);
	}

	@Test
	public void aboutShowsTheVersionAndTheAgreement() {
		AboutActivity about = about();
		// The expected label joins a prefix to the app's version name, so a version change must be
		// made here too.
		assertEquals("版本 1.0.0", App.text(about, R.id.version));
		about.findViewById(R.id.agreement_button).performClick();
		AgreementActivity agreement = App.follow(about, 2000);
		String content = App.text(agreement, R.id.content);
		// Passing the content as the assertion message prints the whole text when the prefix check
		// fails.
		assertTrue(content, content.startsWith("用户服务协议\n一、"));
	}

	@Test
	public void shareTheAppToWeChatQqAndWeibo() {
		AboutActivity about = about();
		about.findViewById(R.id.share_button).performClick();
		ShareCircleActivity share = App.follow(about, 2000);
		// The four targets run one after another on the same screen, and each call clears the
		// toast first, so every target must raise its own success toast.
		shares(share, R.id.wx_button);
		shares(share, R.id.wxcircle_button);
		shares(share, R.id.qq_button);
		shares(share, R.id.weibo_button);
	}

	@Test
	public void inviteFriendsBySharingByMobileOrFromContacts() {
		AboutActivity about = about();
		about.findViewById(R.id.invite_button).performClick();
		InviteFriendsActivity invite = App.follow(about, 2000);
		// These three targets ask for a choice before sharing, and App.pick(1) answers with the
		// second entry; the toast is cleared on each pass for the same reason as in shares.
		for (int button : new int[] { R.id.wx_button, R.id.qq_button, R.id.weibo_button }) {
			ShadowToast.reset();
			invite.findViewById(button).performClick();
			App.pick(1);
			App.waitFor(() -> invite.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()), 2000);
		}
		invite.findViewById(R.id.mobile_button).performClick();
		// The mobile and contacts buttons share nothing themselves, so only the class of the
		// screen each one starts is checked, without launching it.
		assertEquals(DirectInvitationActivity.class.getName(), App.nextStarted(invite, 2000).getComponent().getClassName());
		invite.findViewById(R.id.contact_button).performClick();
		assertEquals(ContactInvActivity.class.getName(), App.nextStarted(invite, 2000).getComponent().getClassName());
	}

	@Test
	public void messageReminderSettingsAreKept() {
		MainActivity main = AccountSettingsTest.moreTab();
		MessageReminderActivity r = AccountSettingsTest.openRow(main, R.id.layout03);
		// Voice alerts start switched on for a fresh account.
		assertTrue(((Switch) r.findViewById(R.id.voice_switch)).isChecked());
		((Switch) r.findViewById(R.id.vibrate_switch)).setChecked(false);
		// The voice-type row opens a list, and picking entry 2 must show the alarm-tone label and
		// store 2 under voice_type.
		r.findViewById(R.id.voice_type_layout).performClick();
		App.pick(2);
		assertEquals("闹钟铃声", App.text(r, R.id.voice_type_text));

		// The screen has no save button, so a switch change must reach preferences as soon as it
		// is made.
		assertFalse(Stand.prefs().getBoolean("vibrate_alert", true));
		assertEquals(2, Stand.prefs().getInt("voice_type", 0));
		// A new instance, rather than the open one, proves that the screen restores its switches
		// and its label from preferences when it is created.
		MessageReminderActivity again = Robolectric.buildActivity(MessageReminderActivity.class).setup().get();
		assertFalse(((Switch) again.findViewById(R.id.vibrate_switch)).isChecked());
		assertTrue(((Switch) again.findViewById(R.id.voice_switch)).isChecked());
		assertEquals("闹钟铃声", App.text(again, R.id.voice_type_text));
	}

	@Test
	public void newMessageVibratesAsTheSettingSays() {
		MainActivity main = AccountSettingsTest.moreTab();
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// commit writes the value synchronously, so the setting is in place before the broadcast
		// is handled.
		Stand.prefs().edit().putBoolean("vibrate_alert", false).commit();
		main.sendBroadcast(new Intent(BaseNotifActivity.ACTION_NEW_MESSAGE).putExtra("name", "甲").putExtra("msg", "你好"));
		// The main looper runs the broadcast receiver here, and the vibrator is checked only after
		// that.
		App.idle();
		assertFalse(shadowOf(vibrator).isVibrating());

		// The same broadcast with the setting turned on must now start the vibrator, which shows
		// the receiver reads the preference on every message.
		Stand.prefs().edit().putBoolean("vibrate_alert", true).commit();
		main.sendBroadcast(new Intent(BaseNotifActivity.ACTION_NEW_MESSAGE).putExtra("name", "甲").putExtra("msg", "又来"));
		App.idle();
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}
