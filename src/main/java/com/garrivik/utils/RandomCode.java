/*
 * Makes a four-character captcha picture. createBitmap picks a new code from CHARS, stores it in
 * code, then draws each character with a random colour, slant and position and crosses them with
 * lines. getCode gives "" until the first picture is drawn.
 */
package com.garrivik.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Local picture captcha: createBitmap draws a new random code, getCode returns the code of the
 * last picture drawn.
 */
public class RandomCode {
	// Letters and digits that are easy to tell apart (no 0/O, 1/I/L).
	private static final char[] CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ".toCharArray();
	private static final int CODE_LENGTH = 4;
	private static final int WIDTH = 120;
	private static final int HEIGHT = 48;
	private static final int FONT_SIZE = 32;
	private static final int LINE_COUNT = 4;

	private final Random random = new Random();
	private String code = "";

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		code = sb.toString();

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(FONT_SIZE);
		paint.setFakeBoldText(true);
		// step = 120 / 5 = 24, so character i starts at x between 12 + 24i and 12 + 24i + 11. For
		// i = 3 that is 84 to 95.
		int step = WIDTH / (CODE_LENGTH + 1);
		for (int i = 0; i < CODE_LENGTH; i++) {
			paint.setColor(randomColor());
			// Skew ranges from -0.5 to 0.5 in tenths.
			paint.setTextSkewX((random.nextInt(11) - 5) / 10f);
			int x = step / 2 + i * step + random.nextInt(step / 2);
			// The baseline runs from 32 to 47, so a 32-pixel glyph fits within the 48-pixel
			// height.
			int y = FONT_SIZE + random.nextInt(HEIGHT - FONT_SIZE);
			canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
		}
		// A few random lines over the text.
		paint.setStrokeWidth(2);
		for (int i = 0; i < LINE_COUNT; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
					random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}

	private int randomColor() {
		// Each channel stays under 160, keeping text and lines darker than the light grey
		// background.
		return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
	}
}
