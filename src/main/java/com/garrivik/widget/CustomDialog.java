package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * A message dialog with a title and up to two buttons, built through Builder, which inflates
 * dialog_custom. Both buttons close the dialog before their listener is told.
 */
public class CustomDialog extends Dialog {

	CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder extends DialogBuilder.WithButtons<Builder, CustomDialog> {
		private String message;

		public Builder(Context context) {
			super(context, R.layout.dialog_custom, true);
		}

		public Builder setMessage(int message) {
			return setMessage(context.getString(message));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		@Override
		CustomDialog newDialog() {
			return new CustomDialog(context);
		}

		@Override
		void bind(CustomDialog dialog, View layout) {
			setText((TextView) layout.findViewById(R.id.message_textView), message);
		}
	}
}
