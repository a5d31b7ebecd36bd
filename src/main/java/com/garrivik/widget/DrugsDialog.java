package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * The dialogs about a prescription or a drug (DelDrgusDialog, SendDrugsDialog, SendDrugsDialogNext,
 * SendDrugsDialogOK, DrgusInputDialog): content 01 stands in the view field01 of their layout, a
 * TextView where it is only shown, an EditText where the user types it. The positive button does
 * not dismiss the dialog; its listener closes it when done. The negative button closes it before
 * its listener runs.
 */
abstract class DrugsDialog extends Dialog {

	int field01;

	DrugsDialog(Context context, int field01) {
		super(context, R.style.CustomDialog);
		this.field01 = field01;
	}

	public String getContent01() {
		// The live view, so a field reflects what the user typed.
		return ((TextView) findViewById(field01)).getText().toString().trim();
	}

	/** The Builder of these dialogs; the layout's field01 starts with content 01 when it is set. */
	abstract static class Content<B extends Content<B, D>, D extends DrugsDialog>
			extends DialogBuilder.WithButtons<B, D> {
		private String content01;

		Content(Context context, int layout) {
			super(context, layout, false);
		}

		public void setContent01(String content01) {
			this.content01 = content01;
		}

		@Override
		void bind(D dialog, View layout) {
			if (content01 != null) {
				((TextView) layout.findViewById(dialog.field01)).setText(content01);
			}
		}
	}
}
