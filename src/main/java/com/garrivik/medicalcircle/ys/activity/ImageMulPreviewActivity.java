/*
 * Pages through a list of images in a ViewPager, starting at a given index, with the title showing
 * the page as position/total. readExtras fills the list and start index, onCreate repairs missing
 * or out-of-range values, and the adapter creates one ImageView per page, loading it with
 * ImageLoader through ImagePreviewActivity's URI conversion and display options.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 多图预览：extras "imgs"(本地路径或服务器文件名)和 "pos"(起始下标)，左右滑动切换
 */
public class ImageMulPreviewActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private TextView title;
	private ViewPager viewPager;

	/**
	 * Protected so a subclass's readExtras can fill them from other extra keys.
	 */
	protected ArrayList<String> imgs;
	protected int pos;

	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_mul_preview);
		CommonApp.getInstance().addActivity(this);
		readExtras();
		if (imgs == null) {
			imgs = new ArrayList<String>();
		}
		// An index outside the list falls back to 0: pos 5 with three images opens the first; with
		// no images it is also 0.
		if (pos < 0 || pos >= imgs.size()) {
			pos = 0;
		}
		options = ImagePreviewActivity.getDisplayOptions();
		back_button = (Button) findViewById(R.id.back_button);
		title = (TextView) findViewById(R.id.title);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		back_button.setOnClickListener(this);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitleText(position);
			}
		});
		viewPager.setCurrentItem(pos);
		// Set directly for the starting page rather than left to the page listener.
		setTitleText(pos);
	}

	@SuppressWarnings("unchecked")
	protected void readExtras() {
		imgs = (ArrayList<String>) getIntent().getSerializableExtra("imgs");
		pos = getIntent().getIntExtra("pos", 0);
	}

	private void setTitleText(int position) {
		if (imgs.size() > 0) {
			// Position 0 of three images reads "1/3"; an empty list shows no title.
			title.setText((position + 1) + "/" + imgs.size());
		} else {
			title.setText("");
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

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new ImageView per page; it is returned as the page key, which isViewFromObject
			// compares by identity.
			ImageView iv = new ImageView(ImageMulPreviewActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			imageLoader.displayImage(ImagePreviewActivity.getImageUri(imgs.get(position)), iv, options);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view so pages the ViewPager discards are not kept in the container.
			container.removeView((View) object);
		}
	}
}
