/*
 * Binds Attachment entries to recycled item_file rows, with child views kept in a ViewHolder tag.
 * The icon comes from MedicalRecordAdapter.getImg for the file name, and the size text from
 * FileUtils.getFileSizeString.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.utils.FileUtils;

import java.util.ArrayList;

/**
 * Attachment rows: an icon chosen by the file's extension, the name and the size.
 */
public class FileAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Typed as ArrayList rather than List, so callers must pass that class.
	 */
	private ArrayList<Attachment> list;

	public FileAdapter(Activity activity, ArrayList<Attachment> list) {
		super();
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Attachment data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_file, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.size = (TextView) convertView.findViewById(R.id.size);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reuses MedicalRecordAdapter's static name-to-icon lookup, so attachments and medical
		// records show the same icon for a given name.
		viewHolder.img.setImageResource(MedicalRecordAdapter.getImg(data.getName()));
		viewHolder.name.setText(data.getName());
		// The raw size is turned into display text by FileUtils; this adapter does no unit
		// conversion itself.
		viewHolder.size.setText(FileUtils.getFileSizeString(data.getSize()));
		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
		TextView size;
	}
}
