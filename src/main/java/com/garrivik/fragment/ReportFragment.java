/*
 * Shows one Report as a collapsible section: a header with the report name, and a list of item
 * rows plus an optional summary row that is hidden until the header row is tapped. The report
 * travels through the fragment arguments set in newInstance and is read back in onCreate.
 * onCreateView then binds the views, builds the rows in dataToView and wires the header listener.
 * Tapping an item row opens a one-option dialog that copies that item's name and result to the
 * clipboard.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Report;
import com.garrivik.bean.ReportItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.widget.ListDialog;

/**
 *报告 
 */
public class ReportFragment extends Fragment implements View.OnClickListener {

	private Context context;
	private Report report;
	private ClientController controller;
	private Context mContext;
	private TextView textView01;
	private LinearLayout linearLayout01;
	private RelativeLayout layout01;
	private ImageView rightimg;
	/**
	 * Tracks whether the item list is expanded; it starts false to match the list being hidden in
	 * dataToView.
	 */
	boolean isClick = false;
	private String userId;

	public static ReportFragment newInstance(Report report) {
		ReportFragment fragment = new ReportFragment();
		Bundle bundle = new Bundle();
		// The key "report" must match the one read in onCreate, or the report comes back null.
		bundle.putSerializable("report", report);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		// getArguments is null unless the fragment was built through newInstance.
		report = (Report) getArguments().getSerializable("report");
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_report, container, false);
		linearLayout01 = (LinearLayout) view.findViewById(R.id.linearLayout01);
		textView01 = (TextView) view.findViewById(R.id.textView01);
		layout01 = (RelativeLayout) view.findViewById(R.id.layout01);
		rightimg = (ImageView) view.findViewById(R.id.rightimg);
		controller = ClientController.getController(getActivity());
		userId = getActivity().getSharedPreferences("config", 0).getString(
				"userid", "");
		dataToView(inflater);
		setListener();
		return view;
	}

	private void dataToView(LayoutInflater inflater) {
		if (!TextUtils.isEmpty(report.getName())) {
			textView01.setText(report.getName());
		} else {
			textView01.setVisibility(View.GONE);
		}
		// Clears old rows so that creating the view again does not duplicate them.
		linearLayout01.removeAllViews();
		for (int i = 0; i < report.getList().size(); i++) {
			ReportItem item = report.getList().get(i);
			View view = null;
			boolean isShowLine = true;
			// The divider is dropped only under the last item, and only when no summary row
			// follows. For example, with 3 items and no summary, index 2 has no line; with a
			// summary, all three keep their lines.
			if (i == report.getList().size() - 1
					&& TextUtils.isEmpty(report.getSummary())) {
				isShowLine = false;
			}
			// Types 1 and 2 become text rows and type 3 an image row. Any other type creates no
			// row and is skipped, yet the later rows still carry their true list index.
			if (item.getType() == 2
					|| item.getType() == 1) {
				view = createTextView(inflater, item, isShowLine);
			} else if (item.getType() == 3) {
				view = createImageView(inflater, item, isShowLine);
			}
			if (view != null) {
				// The tag holds the list index, which onClickListener reads back to choose the
				// item to copy.
				view.setTag(Integer.valueOf(i));
				view.setOnClickListener(onClickListener);
				linearLayout01.addView(view);
			}
			// Collapses the list. This runs inside the loop, so with no items the visibility stays
			// as the layout defines it.
			linearLayout01.setVisibility(View.GONE);
		}

		// The summary row is added last and gets no tag or listener, so tapping it opens no
		// dialog.
		if (!TextUtils.isEmpty(report.getSummary())) {
			View summaryView = createSummaryView(inflater, report.getSummary());
			linearLayout01.addView(summaryView);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unboxes the index stored by dataToView; only item rows carry this listener.
			int pos = (Integer) v.getTag();
			showMenuDialog(pos);
		}
	};

	private View createTextView(LayoutInflater inflater, ReportItem item,
			boolean isShowLine) {
		View view = inflater.inflate(R.layout.layout_report_item_text, null);
		TextView textView01 = (TextView) view.findViewById(R.id.textView01);
		TextView textView02 = (TextView) view.findViewById(R.id.textView02);
		TextView textView03 = (TextView) view.findViewById(R.id.textView03);
		TextView textView04 = (TextView) view.findViewById(R.id.textView04);
		View line = view.findViewById(R.id.line);
		if (TextUtils.isEmpty(item.getName())) {
			// A nameless item shows a placeholder string instead of an empty cell.
			textView01.setText(getString(R.string.report_blank));
		} else {
			textView01.setText(item.getName());
		}
		// Result and abnormal flag are joined with no separator; a null part appears as the text
		// "null".
		textView02
				.setText(item.getResult() + item.getAbnormal());

		if (!TextUtils.isEmpty(item.getReference())) {
			// The reference and unit are put into string templates, and each line is hidden when
			// its value is empty.
			textView03.setText(String.format(mContext.getString(R.string.ref_mh),
					item.getReference()));
		} else {
			textView03.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(item.getUnit())) {
			textView04.setText(String.format(mContext.getString(R.string.unit_mh),
					item.getUnit()));
		} else {
			textView04.setVisibility(View.GONE);
		}
		if (!isShowLine)
			line.setVisibility(View.GONE);
		return view;
	}

	private View createImageView(LayoutInflater inflater, ReportItem item,
			boolean isShowLine) {
		// The image row shows no item data; only its divider responds to isShowLine.
		View view = inflater.inflate(R.layout.layout_report_item_img, null);
		View line = view.findViewById(R.id.line);
		if (!isShowLine)
			line.setVisibility(View.GONE);
		return view;
	}

	private View createSummaryView(LayoutInflater inflater, String summary) {
		View view = inflater.inflate(R.layout.layout_report_item_summary, null);
		TextView textView01 = (TextView) view.findViewById(R.id.textView01);
		if (!TextUtils.isEmpty(summary)) {
			textView01.setText(summary);
		} else {
			textView01.setText(mContext.getString(R.string.no_abnormal));
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout01:
			// Flips the list visibility and the arrow icon together, keeping isClick in step with
			// what is shown.
			if (isClick) {
				rightimg.setImageResource(R.drawable.drop_dwon_selector);
				linearLayout01.setVisibility(View.GONE);
				isClick = false;
			} else {
				rightimg.setImageResource(R.drawable.pullup_selector);
				linearLayout01.setVisibility(View.VISIBLE);
				isClick = true;
			}
			break;

		default:
			break;
		}
	}

	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(context);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Index 0 is the only option the dialog offers: copy.
				if (which == 0) {
					String contextStr = report.getList().get(pos).getName()
							+ "  " + report.getList().get(pos).getResult();
					int sdkInt = Build.VERSION.SDK_INT;
					// Versions above HONEYCOMB use the content ClipboardManager; HONEYCOMB and
					// older fall to the text ClipboardManager. The else-if always holds when the
					// first test fails.
					if (sdkInt > Build.VERSION_CODES.HONEYCOMB) {
						android.content.ClipboardManager copy = (android.content.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(contextStr);// 新版本用setText方法
					} else if (sdkInt <= Build.VERSION_CODES.HONEYCOMB) {
						android.text.ClipboardManager copyL = (android.text.ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						copyL.setText(contextStr);
					}
					Toast.makeText(context, getString(R.string.copy_tip),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}

	private void setListener() {
		// Only the header row routes to this fragment's onClick; item rows use onClickListener
		// instead.
		layout01.setOnClickListener(this);
	}
}
