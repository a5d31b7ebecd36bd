/*
 * Checks the update path by rewriting the version JSON in the server's data directory to announce
 * version 2.0.0 and, when asked, writing the update file beside it; tearDown puts back the
 * original JSON bytes and deletes that file. The start screen's dialog and the More tab's
 * check-update row both lead to UpdateActivity with the download URL. The download must end at 100
 * percent, show its state in the last notification and hand the file to the package installer,
 * while a missing file ends with an error toast and notification and leaves an earlier local copy
 * as it was.
 */
package com.garrivik.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.StartActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Server;
import com.garrivik.testsupport.Stand;

/** A newer version in the version JSON -> dialog -> UpdateActivity downloads it with progress in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * The served version JSON, its bytes before the test, and the update file publishNewVersion
	 * wrote (null when none was written).
	 */
	private File json;
	private byte[] oldJson;
	private File apk;

	@Before
	public void setUp() throws Exception {
		Server.start();
		json = new File(Stand.store().dataDir, "hongyun_ys_version.json");
		// Saved before any test rewrites the file, so tearDown restores it byte for byte.
		oldJson = Files.readAllBytes(json.toPath());
	}

	@After
	public void tearDown() throws Exception {
		Files.write(json.toPath(), oldJson);
		// apk stays null when a test publishes without a file.
		if (apk != null) {
			apk.delete();
		}
	}

	/** Serves a version 2.0.0 (code 2) whose file is apkName; returns the file's bytes (none written when absent). */
	private byte[] publishNewVersion(String apkName, boolean withFile) throws Exception {
		// A 307200-byte body where byte i is i*31 cut to 8 bits, e.g. index 9 gives 279, stored as
		// 23, so the downloaded copy can be compared byte for byte.
		byte[] content = new byte[300 * 1024];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31);
		}
		if (withFile) {
			apk = new File(Stand.store().dataDir, apkName);
			Files.write(apk.toPath(), content);
		}
		// the app reads this file as GBK: non-ASCII text goes as \\u escapes, as in the served file
		String v = "[{\"appName\":\"\\u533b\\u751f\\u5708\",\"force_update\":false,\"versionName\":\"2.0.0\",\"versionCode\":\"2\","
				+ "\"downloadServer\":\"http://files.example/\",\"apkFile\":\"" + apkName + "\",\"versiondescribed\":\"\\u65b0\\u7248\\u672c\"}]";
		// The text is pure ASCII once escaped, so its UTF-8 bytes read the same under GBK.
		Files.write(json.toPath(), v.getBytes(StandardCharsets.UTF_8));
		return content;
	}

	private static String lastNotificationText() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// The latest notification carries the download's final state; String.valueOf gives "null"
		// if the text extra is missing.
		return String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void startOffersTheNewVersionAndDownloadsIt() throws Exception {
		String name = "ta_update_" + System.nanoTime() + ".apk";
		byte[] content = publishNewVersion(name, true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The dialog comes up only after the start screen has read the version file, so it is
		// polled for up to 15 s.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.upgrad_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent i = App.nextStarted(start, 2000);
		assertEquals(UpdateActivity.class.getName(), i.getComponent().getClassName());
		// The URL is downloadServer with apkFile appended.
		assertEquals("http://files.example/" + name, i.getStringExtra("extra.EXTRA_UPDATE_URL"));
		UpdateActivity update = App.launch(i);
		App.waitFor(update::isFinishing, 15000);

		assertEquals(100, ((ProgressBar) update.findViewById(R.id.progressBar)).getProgress());
		assertEquals("100%", App.text(update, R.id.progress_text));
		assertEquals(update.getString(R.string.download_finish), lastNotificationText());
		// the downloaded file goes to the package installer
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is pointed at the downloaded file, whose bytes must equal the published
		// content.
		assertArrayEquals(content, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aMissingUpdateFileEndsWithAnError() throws Exception {
		String name = "ta_missing_" + System.nanoTime() + ".apk";
		publishNewVersion(name, false);
		// an earlier copy under the same name is kept when the download fails
		File earlier = new File(Globals.FILE_SAVEPATH, name);
		earlier.getParentFile().mkdirs();
		Files.write(earlier.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		UpdateActivity update = App.follow(start, 2000);
		App.waitFor(update::isFinishing, 15000);
		assertEquals(update.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
		assertEquals(update.getString(R.string.download_error), lastNotificationText());
		assertEquals("old", new String(Files.readAllBytes(earlier.toPath()), StandardCharsets.UTF_8));
	}

	/** More's "check update": the same version -> "no update"; a newer one -> its description and UpdateActivity. */
	@Test
	public void moreChecksForUpdates() throws Exception {
		Stand.signedIn("张医生", 0);
		MainActivity main = AccountSettingsTest.moreTab();

		// layout07 is the check-update row; with the original JSON no newer version is served, so
		// the not_update toast is expected.
		main.findViewById(R.id.layout07).performClick();
		App.waitFor(() -> main.getString(R.string.not_update).equals(ShadowToast.getTextOfLatestToast()), 10000);

		String name = "ta_update_" + System.nanoTime() + ".apk";
		publishNewVersion(name, true);
		main.findViewById(R.id.layout07).performClick();
		// A newer version shows a dialog whose message view holds the description, so the wait
		// looks for that text rather than any dialog.
		App.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.message_textView) != null
					&& "新版本".equals(((TextView) d.findViewById(R.id.message_textView)).getText().toString());
		}, 10000);
		// Confirming the dialog must start UpdateActivity with the same URL as the start-screen
		// path.
		App.ok();
		Intent i = App.nextStarted(main, 2000);
		assertNotNull(i);
		assertEquals(UpdateActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://files.example/" + name, i.getStringExtra("extra.EXTRA_UPDATE_URL"));
	}
}
