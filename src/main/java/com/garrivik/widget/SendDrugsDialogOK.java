package com.garrivik.widget;

import android.content.Context;

import com.garrivik.medicalcircle.ys.R;

/**
 * A confirm dialog before sending the prescription; content 01 is the text shown.
 * Built through Builder, which inflates dialog_drugs_message; the buttons work as DrugsDialog tells.
 */
public class SendDrugsDialogOK extends DrugsDialog {

	SendDrugsDialogOK(Context context) {
		super(context, R.id.textView01);
	}

	public static class Builder extends DrugsDialog.Content<Builder, SendDrugsDialogOK> {
		public Builder(Context context) {
			super(context, R.layout.dialog_drugs_message);
		}

		@Override
		SendDrugsDialogOK newDialog() {
			return new SendDrugsDialogOK(context);
		}
	}
}
