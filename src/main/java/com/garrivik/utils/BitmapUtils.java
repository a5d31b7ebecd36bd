package com.garrivik.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

	/**
	 * Scales the bitmap to width x height. A null bitmap gives null.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
