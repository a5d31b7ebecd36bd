package com.garrivik.widget;

import android.content.Context;

import com.garrivik.medicalcircle.ys.R;

/**
 * A dialog with one field, the name of the prescription to send (01).
 * Built through Builder, which inflates dialog_send_drugs; the buttons work as DrugsDialog tells.
 */
public class SendDrugsDialog extends DrugsDialog {

	SendDrugsDialog(Context context) {
		super(context, R.id.editText01);
	}

	public static class Builder extends DrugsDialog.Content<Builder, SendDrugsDialog> {
		public Builder(Context context) {
			super(context, R.layout.dialog_send_drugs);
		}

		@Override
		SendDrugsDialog newDialog() {
			return new SendDrugsDialog(context);
		}
	}
}
