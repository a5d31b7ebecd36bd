/*
 * Binds address book Contacts to item_contact_inv rows and picks each row's button state from the
 * contact's id and selected flag. Taps go back to the caller: ClientController's
 * goUserDetailActivity for a user, or the activity's showDialog with the mobile number and row
 * position for an invite. The adapter never changes the selected flag itself, so the list must be
 * updated and the adapter notified before a row can show as invited.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ContactInvActivity;
import com.garrivik.service.ClientController;

import java.util.List;

/**
 * Address book rows of ContactInvActivity: name, number and one button. A contact with an id is
 * already a user, and the button opens the user's details. A contact without an id can be invited
 * through the activity's showDialog; once invited (selected) the button is disabled.
 */
public class ContactInvAdapter extends BaseAdapter {

	private List<Contact> list;
	/**
	 * Typed as ContactInvActivity rather than a plain Activity because the invite button calls its
	 * showDialog.
	 */
	private ContactInvActivity activity;

	public ContactInvAdapter(List<Contact> list, ContactInvActivity activity) {
		super();
		this.list = list;
		this.activity = activity;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Contact data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_contact_inv, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.mobile = (TextView) convertView.findViewById(R.id.mobile);
			viewHolder.button = (Button) convertView.findViewById(R.id.inv_button);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		viewHolder.mobile.setText(data.getMobile());
		// The branches are checked in order, so a contact with an id shows the view button even
		// when it is also selected.
		if (!TextUtils.isEmpty(data.getId())) {
			// already a user of the app
			viewHolder.button.setEnabled(true);
			viewHolder.button.setText(R.string.adapter_view_user);
			// A new listener is attached on each bind and captures this row's data, replacing the
			// listener a recycled button held.
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClientController.getController(activity).goUserDetailActivity(
							activity, data);
				}
			});
		} else if (data.isSelected()) {
			// invitation already sent
			viewHolder.button.setEnabled(false);
			viewHolder.button.setText(R.string.adapter_invited);
			// The listener is cleared as well as the button being disabled, so a recycled button
			// keeps no action from another contact.
			viewHolder.button.setOnClickListener(null);
		} else {
			viewHolder.button.setEnabled(true);
			viewHolder.button.setText(R.string.adapter_invite);
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter position is passed along with the number, so the activity
					// receives which row was tapped.
					activity.showDialog(data.getMobile(), position);
				}
			});
		}
		return convertView;
	}

	static final class ViewHolder {
		TextView name;
		TextView mobile;
		Button button;
	}
}
