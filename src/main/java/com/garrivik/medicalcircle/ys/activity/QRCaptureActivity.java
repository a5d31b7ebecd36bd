/*
 * Lets the user pick a picture, reads a QR code from it on a background thread, and opens the user
 * whose id the code carries. A pick button tap opens the picker through ClientController, and
 * onActivityResult hands the chosen URI to decode. The worker thread scales the picture down,
 * decodes the code with ZXing and parses its JSON. It then posts one of three result codes to
 * myHandler. The handler runs on the main thread, where it hides the progress bar and either opens
 * the user detail screen and closes or shows a toast.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.JsonUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Reads a user's QR card from a picture chosen with the system picker and opens that user, as a
 * search result does. The card holds {"user_id": id} (QRCodeCardActivity, FindFriendsActivity).
 */
public class QRCaptureActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * Result codes posted from the decode thread to myHandler; each ends one decode.
	 */
	private static final int MSG_FOUND = 1;
	private static final int MSG_NO_CODE = 2;
	private static final int MSG_NOT_CARD = 3;
	/** Pictures are scaled down until both sides are at most this many pixels. */
	private static final int MAX_SIDE = 1024;

	private ClientController controller;
	private Button pick_button;
	private ProgressBar progressBar;
	/**
	 * Set when decode starts and cleared by myHandler on every result, so taps on the pick button
	 * do nothing while a picture is being read.
	 */
	private boolean isDecoding = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_capture);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		Button back_button = (Button) findViewById(R.id.back_button);
		pick_button = (Button) findViewById(R.id.pick_button);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		back_button.setOnClickListener(this);
		pick_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.pick_button:
			if (!isDecoding) {
				controller.goImageSelect(this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful picker result that carries a URI starts a decode; a cancelled pick
		// leaves the screen as it is.
		if (requestCode == ClientController.REQUEST_IMAGE && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			decode(data.getData());
		}
	}

	private void decode(final Uri uri) {
		isDecoding = true;
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				super.run();
				Message msg = new Message();
				// Starts as MSG_NO_CODE, so a null bitmap or any exception from loading, decoding
				// or parsing ends with the "not found" toast.
				msg.what = MSG_NO_CODE;
				try {
					Bitmap bitmap = loadBitmap(uri);
					if (bitmap != null) {
						String text = readQRCode(bitmap);
						JSONObject jo = JsonUtils.getJSONObject(text);
						// When JsonUtils gives no object, or the object has no non-empty user_id,
						// the picture holds a QR code that is not a card.
						String id = jo == null ? "" : JsonUtils.getJSONString(jo, "user_id");
						if (TextUtils.isEmpty(id)) {
							msg.what = MSG_NOT_CARD;
						} else {
							msg.what = MSG_FOUND;
							msg.obj = id;
						}
					}
				} catch (Exception e) {
					// no QR code found in the picture, or it could not be read
					e.printStackTrace();
				}
				// myHandler was built on the main thread with the activity, so the result is
				// handled there and can touch views.
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	private Bitmap loadBitmap(Uri uri) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the picture's size without allocating pixels. The stream is
		// then closed and opened again, because that pass has consumed it.
		opts.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		int sample = 1;
		// Doubles the sample size until both sides, divided by it, are within MAX_SIDE. For a
		// 3000x2000 picture: 3000 > 1024 gives 2, then 1500 > 1024 gives 4, and 750 and 500 both
		// fit, so the picture decodes at about 750x500.
		while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is false and this pass really decodes pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private String readQRCode(Bitmap bitmap) throws Exception {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel. A 1024x1024 bitmap needs about a million ints here, which is the
		// reason for the downscaling.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// TRY_HARDER lets the reader spend longer searching the image, and UTF-8 matches the
		// character set QRCodeCardActivity writes with. When no code is found, QRCodeReader
		// throws, which the decode thread turns into MSG_NO_CODE.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every result, good or bad, frees the pick button and hides the progress bar before
			// the outcome is shown.
			isDecoding = false;
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_FOUND:
				Contact contact = new Contact();
				// Only the id is set on the Contact, as a search result would give. The screen
				// then finishes so that back returns past it.
				contact.setId((String) msg.obj);
				controller.goUserDetailActivity(QRCaptureActivity.this, contact);
				finish();
				break;
			case MSG_NOT_CARD:
				showToast(getString(R.string.ct_qr_not_card));
				break;
			case MSG_NO_CODE:
				showToast(getString(R.string.ct_qr_not_found));
				break;
			}
		}
	};

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
