/*
 * Round-trips a QR card through real pixels. The card screen's bitmap is written to a PNG in the
 * cache dir, then a scan screen, signed in as a different user, is handed that file as a picked
 * image and must open the first user's card. Native graphics mode lets Bitmap.compress and
 * decoding work on actual pixel data. No server is started; each sign-in is a plain JSON object. A
 * blank white image must instead give a toast and leave the scan screen open.
 */
package com.garrivik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.QRCaptureActivity;
import com.garrivik.medicalcircle.ys.activity.QRCodeCardActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.testsupport.App;
import com.garrivik.testsupport.Stand;

/**
 * My QR card, read back from a picture by another doctor's scan. Real pixels need the native graphics
 * sandbox; its classes are not the other tests' ones, so this class uses no stand-in server (none is needed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCardTest {

	@Before
	public void setUp() throws Exception {
		// User 9001 owns the card; the scan must recover this id from the image alone.
		Stand.signIn(new JSONObject().put("id", "9001").put("name", "资料医生"));
	}

	@Test
	public void myQrCardScannedFromAPictureOpensMe() throws Exception {
		QRCodeCardActivity qr = Robolectric.buildActivity(QRCodeCardActivity.class).setup().get();
		assertEquals("资料医生", App.text(qr, R.id.name));
		// The image view must hold a BitmapDrawable, or this cast throws ClassCastException.
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless and ignores the quality value, so the saved pixels match the shown
			// code exactly.
			code.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// another doctor scans it
		Stand.signIn(new JSONObject().put("id", "9002").put("name", "扫码医生"));
		QRCaptureActivity scan = Robolectric.buildActivity(QRCaptureActivity.class).setup().get();
		scan.findViewById(R.id.pick_button).performClick();
		// The pick button starts a picker intent; the test answers it with receiveResult and a
		// file URI in place of a gallery app.
		Intent pick = shadowOf(scan).getNextStartedActivity();
		shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// Waits up to 15000 ms because the card is only started after the picked image has been
		// decoded.
		Intent detail = App.nextStarted(scan, 15000);
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("9001", ((Contact) detail.getSerializableExtra("contact")).getId());
		// After a successful scan the scan screen finishes itself.
		assertTrue(scan.isFinishing());
	}

	@Test
	public void aPictureWithoutACodeSaysSo() throws Exception {
		// A 200 by 200 ARGB_8888 bitmap filled with opaque white, so it contains no code to find.
		Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		blank.eraseColor(0xffffffff);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			blank.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		QRCaptureActivity scan = Robolectric.buildActivity(QRCaptureActivity.class).setup().get();
		scan.findViewById(R.id.pick_button).performClick();
		Intent pick = shadowOf(scan).getNextStartedActivity();
		shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		App.waitFor(() -> "图片中没有识别到二维码".equals(ShadowToast.getTextOfLatestToast()), 15000);
		// Unlike a successful scan, a failed decode leaves the screen open.
		assertEquals(false, scan.isFinishing());
	}
}
