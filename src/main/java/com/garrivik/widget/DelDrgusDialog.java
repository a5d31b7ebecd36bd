package com.garrivik.widget;

import android.content.Context;

import com.garrivik.medicalcircle.ys.R;

/**
 * A confirm dialog before deleting a prescription or a drug; content 01 is the text shown.
 * Built through Builder, which inflates dialog_drugs_message; the buttons work as DrugsDialog tells.
 */
public class DelDrgusDialog extends DrugsDialog {

	DelDrgusDialog(Context context) {
		super(context, R.id.textView01);
	}

	public static class Builder extends DrugsDialog.Content<Builder, DelDrgusDialog> {
		public Builder(Context context) {
			super(context, R.layout.dialog_drugs_message);
		}

		@Override
		DelDrgusDialog newDialog() {
			return new DelDrgusDialog(context);
		}
	}
}
