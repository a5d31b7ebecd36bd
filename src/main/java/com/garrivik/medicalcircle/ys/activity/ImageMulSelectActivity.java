/*
 * Shows every image path found in MediaStore in a grid and lets the user toggle images in and out
 * of a selection, starting from the paths passed in. The query runs on a worker thread and hands
 * its list or its exception to myHandler on the main thread, which fills the grid or shows the
 * empty view. The done button shows the selection size and returns the selection; back closes
 * without setting a result.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.medicalcircle.ys.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 多选图片：列出设备 MediaStore 中的图片，extra "selects" 为已选的本地路径，
 * 完成时以 RESULT_OK 返回 "files"(全部已选路径，按选择顺序)。
 */
public class ImageMulSelectActivity extends BaseNotifActivity implements View.OnClickListener {

	private Button back_button;
	private Button done_button;
	private TextView empty;
	private GridView gridView;

	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Selected paths in tap order; a path passed in but not listed by MediaStore stays selected,
	 * since only a tap on a listed image removes one.
	 */
	private ArrayList<String> selects;
	private ImageAdapter adapter;

	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_mul_select);
		CommonApp.getInstance().addActivity(this);
		selects = getIntent().getStringArrayListExtra("selects");
		if (selects == null) {
			selects = new ArrayList<String>();
		} else {
			// A copy, so toggling does not change the list inside the starting intent.
			selects = new ArrayList<String>(selects);
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory(true)
				.build();
		initViews();
		setListener();
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		done_button = (Button) findViewById(R.id.done_button);
		empty = (TextView) findViewById(R.id.empty);
		gridView = (GridView) findViewById(R.id.gridView);
		adapter = new ImageAdapter();
		gridView.setAdapter(adapter);
		// The count shown at start includes the paths passed in.
		updateDoneButton();
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		done_button.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				// Tapping toggles a path: with A, B and C selected, tapping B gives A, C, and
				// tapping it again gives A, C, B.
				if (selects.contains(path)) {
					selects.remove(path);
				} else {
					selects.add(path);
				}
				// Redraws the grid so every visible tile's mark follows the new selection.
				adapter.notifyDataSetChanged();
				updateDoneButton();
			}
		});
	}

	private void updateDoneButton() {
		done_button.setText(getString(R.string.acc_done_format, selects.size()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.done_button:
			Intent it = new Intent();
			// The whole selection, including paths passed in, goes back in selection order.
			it.putStringArrayListExtra("files", selects);
			setResult(RESULT_OK, it);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the paths of the device's images, newest first, on a worker thread.
	 */
	private void getData() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ArrayList<String> list = new ArrayList<String>();
				Message msg = new Message();
				msg.what = Globals.MSG_SUCCESS;
				Cursor cursor = null;
				try {
					// Only the file path column, newest added first.
					cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA }, null, null,
							MediaStore.Images.Media.DATE_ADDED + " DESC");
					if (cursor != null) {
						while (cursor.moveToNext()) {
							String path = cursor.getString(0);
							// Rows with no path are skipped, so list positions match image paths
							// only.
							if (!TextUtils.isEmpty(path)) {
								list.add(path);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = Globals.MSG_EXCPTION;
					msg.obj = e;
				} finally {
					// Closed in finally so the cursor is released after an exception too.
					if (cursor != null) {
						cursor.close();
					}
				}
				// The list is attached only on success; on failure obj keeps the exception for the
				// handler.
				if (msg.what == Globals.MSG_SUCCESS) {
					msg.obj = list;
				}
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	private final Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			// The default dispatch runs first, then the message is handled here; this handler is
			// created with the activity, so it runs on the main thread.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				images.clear();
				images.addAll((ArrayList<String>) msg.obj);
				adapter.notifyDataSetChanged();
				// An empty result shows the empty text.
				empty.setVisibility(images.size() == 0 ? View.VISIBLE : View.GONE);
				break;
			case Globals.MSG_EXCPTION:
				empty.setVisibility(View.VISIBLE);
				toast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			default:
				break;
			}
		}
	};

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled tiles reuse their holder; only new ones are inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_image_select, parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.mark = (ImageView) convertView.findViewById(R.id.mark);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = images.get(position);
			imageLoader.displayImage("file://" + path, holder.img, options);
			// The mark's selected state shows whether this path is in the selection.
			holder.mark.setSelected(selects.contains(path));
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView img;
		ImageView mark;
	}
}
