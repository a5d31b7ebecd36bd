package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * The Builder the dialogs of this package share. create() makes the subclass's dialog, inflates the
 * layout given, shows the title in title_textView (hidden when there is none) and lets the subclass
 * fill the other views in bind. B is the Builder itself, D the dialog it makes.
 */
abstract class DialogBuilder<B extends DialogBuilder<B, D>, D extends Dialog> {
	Context context;
	private int layout;
	private String title;

	DialogBuilder(Context context, int layout) {
		this.context = context;
		this.layout = layout;
	}

	/** A new dialog of the subclass, in the CustomDialog style. */
	abstract D newDialog();

	/** Fills the views of the layout other than the title. */
	abstract void bind(D dialog, View layout);

	@SuppressWarnings("unchecked")
	B self() {
		return (B) this;
	}

	public B setTitle(int title) {
		return setTitle(context.getString(title));
	}

	public B setTitle(String title) {
		this.title = title;
		return self();
	}

	public D create() {
		D dialog = newDialog();
		View layout = LayoutInflater.from(context).inflate(this.layout, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setText((TextView) layout.findViewById(R.id.title_textView), title);
		bind(dialog, layout);
		dialog.setContentView(layout);
		return dialog;
	}

	public void show() {
		create().show();
	}

	/** Shows the text in the view, or hides the view when there is no text. */
	static void setText(TextView view, String text) {
		if (text != null) {
			view.setText(text);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The Builder of the dialogs with a positive_button and a negative_button, each hidden when it
	 * is given no text. The negative button closes the dialog before its listener runs; the positive
	 * one does so only when dismissOnPositive is set, else its listener closes the dialog when done.
	 */
	abstract static class WithButtons<B extends WithButtons<B, D>, D extends Dialog>
			extends DialogBuilder<B, D> {
		private boolean dismissOnPositive;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener;

		WithButtons(Context context, int layout, boolean dismissOnPositive) {
			super(context, layout);
			this.dismissOnPositive = dismissOnPositive;
		}

		public B setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return self();
		}

		public B setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return self();
		}

		@Override
		public D create() {
			D dialog = super.create();
			setButton(dialog, R.id.positive_button, positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE, dismissOnPositive);
			setButton(dialog, R.id.negative_button, negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE, true);
			return dialog;
		}

		private static void setButton(final Dialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which,
				final boolean dismiss) {
			TextView button = (TextView) dialog.findViewById(id);
			setText(button, text);
			if (text != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (dismiss) {
							dialog.dismiss();
						}
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				});
			}
		}
	}
}
