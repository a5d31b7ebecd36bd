package com.garrivik.widget;

import android.content.Context;

import com.garrivik.medicalcircle.ys.R;

/**
 * A question dialog about saving the prescription; content 01 is the question shown.
 * Built through Builder, which inflates dialog_drugs_message; the buttons work as DrugsDialog tells.
 */
public class SendDrugsDialogNext extends DrugsDialog {

	SendDrugsDialogNext(Context context) {
		super(context, R.id.textView01);
	}

	public static class Builder extends DrugsDialog.Content<Builder, SendDrugsDialogNext> {
		public Builder(Context context) {
			super(context, R.layout.dialog_drugs_message);
		}

		@Override
		SendDrugsDialogNext newDialog() {
			return new SendDrugsDialogNext(context);
		}
	}
}
