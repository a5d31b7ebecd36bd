package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.medicalcircle.ys.R;

/**
 * This is a dialog with six text fields, built through Builder, which inflates
 * dialog_service_set_input.
 */
public class ServiceSetInputDialog extends Dialog {

	public ServiceSetInputDialog(Context context, int theme) {
		super(context, theme);
	}

	public ServiceSetInputDialog(Context context) {
		super(context);
	}

	public String getContent01() {
		// This reads the live field, so it reflects user edits. It needs the layout set by
		// Builder.create(); without it findViewById finds no view.
		return ((EditText) findViewById(R.id.editText01)).getText().toString().trim();
	}

	public String getContent02() {
		return ((EditText) findViewById(R.id.editText02)).getText().toString().trim();
	}

	public String getContent03() {
		return ((EditText) findViewById(R.id.editText03)).getText().toString().trim();
	}

	public String getContent04() {
		return ((EditText) findViewById(R.id.editText04)).getText().toString().trim();
	}

	public String getContent00() {
		return ((EditText) findViewById(R.id.editText00)).getText().toString().trim();
	}

	public String getContent05() {
		return ((EditText) findViewById(R.id.editText05)).getText().toString().trim();
	}

	
	/**
	 * This Builder class is collect the dialog configuration
	 * 
	 * 
	 */
	public static class Builder {
		private Context context;
		private String title;

		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;

		private String content00;
		private String content01;
		private String content02;
		private String content03;
		private String content04;

		private String content05;

		
		private String TAG = "CustomDialog";
		
		
		/** The return YES or NO listener */
		DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		
		
		/**
		 * These setters return void, unlike the title and button setters, so they cannot be
		 * chained.
		 */
		public void setContent00(String content00) {
			this.content00 = content00;
		}
		
		public void setContent01(String content01) {
			this.content01 = content01;
		}

		public void setContent02(String content02) {
			this.content02 = content02;
		}

		public void setContent03(String content03) {
			this.content03 = content03;
		}

		public void setContent04(String content04) {
			this.content04 = content04;
		}

		
		/**
		 * This returns the preset text, not what the user typed; the dialog's getContent05 gives
		 * the typed text.
		 */
		public String getContent05() {
			return content05;
		}

		public void setContent05(String content05) {
			this.content05 = content05;
		}

		
		
		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			// The cast holds only for plain string resources; styled text comes back as a
			// CharSequence that is not a String.
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}


		

		/**
		 * Set the positive button text and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button text and it's listener
		 * 
		 * @param negativeButtonText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

	
		/**
		 * Create a custom dialog
		 * 
		 * @return
		 */
		public ServiceSetInputDialog create() {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// instantiate the dialog with the custom Theme
			final ServiceSetInputDialog dialog = new ServiceSetInputDialog(
					context, R.style.CustomDialog);

			View layout = inflater.inflate(R.layout.dialog_service_set_input,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// set the dialog title
			((TextView) layout.findViewById(R.id.title_textView)).setText(title);

			// set the confirm button
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.positive_button))
						.setText(positiveButtonText);
				((Button) layout.findViewById(R.id.positive_button))
						.setOnClickListener(new View.OnClickListener() {
							// 确定
							public void onClick(View v) {
								// The listener is read from this Builder at click time. A later
								// setPositiveButton changes the action of a dialog already
								// created, but not its label. This button does not dismiss the
								// dialog; the listener must close it if needed.
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onClick(
													dialog,
													DialogInterface.BUTTON_POSITIVE);
								}
							}
						});
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.positive_button).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.negative_button))
						.setText(negativeButtonText);
				((Button) layout.findViewById(R.id.negative_button))
						.setOnClickListener(new View.OnClickListener() {
							// 取消并关闭当前对话框
							public void onClick(View v) {
								// The dialog is closed before the listener is told, so the
								// listener sees it already dismissed.
								dialog.dismiss();
								if (negativeButtonClickListener != null) {
									negativeButtonClickListener
											.onClick(
													dialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							}
						});
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.negative_button).setVisibility(
						View.GONE);
			}

			// set the content message
			if (content00 != null) {
				((EditText) layout.findViewById(R.id.editText00)).setText(content00);
			}
			
			// set the content message
			if (content01 != null) {
				((EditText) layout.findViewById(R.id.editText01)).setText(content01);
			}
			// set the content message
			if (content02 != null) {
				((EditText) layout.findViewById(R.id.editText02)).setText(content02);
			}
			// set the content message
			if (content03 != null) {
				((EditText) layout.findViewById(R.id.editText03)).setText(content03);
			}
			// set the content message
			if (content04 != null) {
				((EditText) layout.findViewById(R.id.editText04)).setText(content04);
			}

			// set the content message
			if (content05 != null) {
				((EditText) layout.findViewById(R.id.editText05)).setText(content05);
			}

			
			
			// The presets were copied into the fields above, so setContent calls after create() do
			// not reach this dialog. A null preset leaves the layout's own text.
			dialog.setContentView(layout);
			return dialog;
		}

		public void show() {
			// A new dialog is built on every call, so each show() starts with the fields reset to
			// the presets.
			ServiceSetInputDialog dia = create();
			dia.show();
		}
	}
}
