/*
 * Shows the signed-in user's QR card. The user id, nickname and head image path are read from the
 * "config" preferences. The id is wrapped in a JSON object and encoded by ZXing into a
 * black-and-white bitmap for the image view.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My QR card: the signed-in user's name, head image and a QR code of {"user_id": id}, the payload
 * FindFriendsActivity shows and QRCaptureActivity reads.
 */
public class QRCodeCardActivity extends BaseNotifActivity implements View.OnClickListener {

	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_card);
		CommonApp.getInstance().addActivity(this);
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		// Empty when no user id is stored. The card then still encodes {"user_id":""}, which
		// QRCaptureActivity reports as not a card.
		String userId = sp.getString("userid", "");
		((TextView) findViewById(R.id.name)).setText(sp.getString("nickname", ""));
		String headimg = sp.getString("headimg", "");
		// The head image is requested only when a path is stored, so an empty path leaves the
		// layout's default image.
		if (!TextUtils.isEmpty(headimg)) {
			ImageLoader.getInstance().displayImage("http://files.example/" + headimg,
					(ImageView) findViewById(R.id.img));
		}
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.imageView);
		try {
			JSONObject jo = new JSONObject();
			jo.put("user_id", userId);
			createQRImage(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void createQRImage(String text) {
		try {
			DisplayMetrics metric = getResources().getDisplayMetrics();
			// 200 dp converted to pixels and rounded. At density 2.0 this gives 400.5, so 400 px;
			// at 1.5 it gives 300.5, so 300 px.
			final int size = (int) (200 * metric.density + 0.5f);
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Row-major fill: each set module of the matrix becomes opaque black and each
					// clear one opaque white.
					pixels[y * size + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			imageView.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}
}
