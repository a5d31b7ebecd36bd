/*
 * Binds answered consultations. For each row, bindState reads the unread count from ConsultDB for
 * this user and consultation, shows a review button for states 3 to 5, and shows an unread badge
 * when the count is not zero.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;

import com.garrivik.bean.Consultation;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;

import java.util.List;

/**
 * Answered consultations (ReplyConsultationFragment): avatar, name, content and the unread count
 * from ConsultDB, like ReplyConsultationAdapter. States 3, 4 and 5 show a button that opens the
 * patient's review.
 */
public class MedicalCenterReplyAdapter extends ConsultationRowAdapter {

	private String userId;
	private ConsultDB consultDB;

	public MedicalCenterReplyAdapter(Activity activity,
			List<Consultation> list, String userId) {
		super(activity, list);
		this.userId = userId;
		consultDB = new ConsultDB(activity);
	}

	@Override
	void bindState(ViewHolder holder, final Consultation data, int position) {
		// The count is read anew on every bind, so each shown row costs one database query.
		int total = consultDB.getUnreadCount(userId, 0, data.getFc_id());
		if (data.getState() == 3 || data.getState() == 4 || data.getState() == 5) {
			holder.bt_sub.setVisibility(View.VISIBLE);
			holder.bt_sub.setText(R.string.adapter_watch_comment);
			holder.bt_sub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClientController.getController(activity)
							.goWatchCommentsActivity(activity, data.getFc_id());
				}
			});
		} else {
			// Both branches set the button and badge state because a recycled row keeps what its
			// last bind left; a state-1 row drawn after a state-4 one would otherwise still show
			// the button.
			holder.bt_sub.setVisibility(View.GONE);
		}
		if (total == 0) {
			holder.unread.setVisibility(View.INVISIBLE);
		} else {
			holder.unread.setText(String.valueOf(total));
			holder.unread.setVisibility(View.VISIBLE);
		}
	}
}
