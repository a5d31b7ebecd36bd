/*
 * Keeps the pager of ImageMulPreviewActivity and only reads the list and start index from other
 * extra keys, since onCreate calls readExtras first.
 */
package com.garrivik.medicalcircle.ys.activity;

import java.util.ArrayList;

/**
 * 多图预览，extras 为 "image_urls" 和 "image_index"(ClientController.goImageMulPreviewActivity2)；
 * 其余与 ImageMulPreviewActivity 相同。
 */
public class ImageMulPreviewActivity2 extends ImageMulPreviewActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void readExtras() {
		imgs = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
		pos = getIntent().getIntExtra("image_index", 0);
	}
}
