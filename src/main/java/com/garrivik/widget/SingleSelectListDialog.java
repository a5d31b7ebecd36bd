package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;

import com.garrivik.medicalcircle.ys.R;

/**
 * A list dialog whose rows carry a radio mark, the current choice marked. A tapped row tells the
 * listener its index as "which"; the listener closes the dialog.
 */
public class SingleSelectListDialog extends Dialog {

	SingleSelectListDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder extends ListDialog.Items<Builder, SingleSelectListDialog> {
		public Builder(Context context) {
			super(context, 0);
		}

		public Builder setSelectPosition(int selectPosition) {
			this.selectPosition = selectPosition;
			return this;
		}

		@Override
		SingleSelectListDialog newDialog() {
			return new SingleSelectListDialog(context);
		}
	}
}
