package com.garrivik.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A dialog with two fields, a drug name (01) and its dosage (02).
 * Built through Builder, which inflates dialog_drugs_input; the buttons work as DrugsDialog tells.
 */
public class DrgusInputDialog extends DrugsDialog {

	DrgusInputDialog(Context context) {
		super(context, R.id.editText01);
	}

	public String getContent02() {
		// The live field, so it reflects what the user typed.
		return ((TextView) findViewById(R.id.editText02)).getText().toString().trim();
	}

	public static class Builder extends DrugsDialog.Content<Builder, DrgusInputDialog> {
		private String content02;

		public Builder(Context context) {
			super(context, R.layout.dialog_drugs_input);
		}

		public void setContent02(String content02) {
			this.content02 = content02;
		}

		@Override
		DrgusInputDialog newDialog() {
			return new DrgusInputDialog(context);
		}

		@Override
		void bind(DrgusInputDialog dialog, View layout) {
			super.bind(dialog, layout);
			if (content02 != null) {
				((TextView) layout.findViewById(R.id.editText02)).setText(content02);
			}
		}
	}
}
