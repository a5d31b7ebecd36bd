/*
 * Shows the drug lines of one record, looked up by the "id" extra and the stored user id. onCreate
 * reads those ids, builds the list with a footer button that closes the screen, then getData
 * fetches on a background thread, parses the JSON into Drugs and posts a Message to myHandler. The
 * handler runs on the main thread, cancels the 30-second timeout, appends results to the shared
 * list or writes an error into the loading block, and clears isRequesting. Because the worker
 * posts only while isRequesting is still true, a reply arriving after the timeout message has been
 * handled is dropped.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.UseDrugsAdapter;
import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUseDrugsService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UseDrugsDetails extends Activity implements View.OnClickListener {

	private NoScrollListView listView;

	private LinearLayout loadView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private LinearLayout loadCanle;
	private TextView btn_drugs_canle;

	/**
	 * Record id taken from the launching intent's "id" extra; it is sent with userId on each
	 * fetch.
	 */
	private String pre_id;
	private TextView details_name;
	private UseDrugsAdapter adapter;
	private ClientController controller;
	private Context context;
	private String userId;
	private boolean isRequesting = false;
	private ProgressDialog dialog;
	/**
	 * Backing list shared with the adapter; only the handler appends to it, on the main thread,
	 * and it always follows up with notifyDataSetChanged.
	 */
	private List<Drugs> list = new ArrayList<Drugs>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_drugs_details);
		// The ids must be read and the adapter built in initViews before getData runs, since the
		// handler touches the adapter and views on its first message.
		getLocalInfo();
		initViews();
		setListener();
		getData();
	}

	private void getLocalInfo() {
		context = getApplicationContext();
		// The launching intent must carry extras; getExtras() returns null otherwise and this call
		// fails.
		pre_id = getIntent().getExtras().getString("id");
		System.out.println("pre_id----->>>>"+pre_id);
		controller = ClientController.getController(getApplicationContext());
		// Defaults to an empty string when no "userid" is stored under "config".
		userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString(
				"userid", "");
	}

	private void initViews() {
		listView = (NoScrollListView) findViewById(R.id.listView);
		details_name = (TextView) findViewById(R.id.details_name);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer layout is inflated detached, its loadCanle container is looked up inside it
		// and added as the list footer; its button ends the activity.
		loadCanle = (LinearLayout) inflater.inflate(R.layout.drugs_canle_list_footer, null,false).findViewById(
				R.id.loadCanle);
		btn_drugs_canle = (TextView) loadCanle
				.findViewById(R.id.btn_drugs_canle);
		btn_drugs_canle.setGravity(Gravity.CENTER);
		listView.addFooterView(loadCanle);
		adapter = new UseDrugsAdapter(this, list);
		listView.setAdapter(adapter);

		// loadView, its spinner and its text come from the main layout, not the footer; the
		// handler reports status through them.
		loadView = (LinearLayout) findViewById(R.id.loadView);
		foot_progress = (ProgressBar) findViewById(R.id.listview_foot_progress);
		foot_more = (TextView) findViewById(R.id.listview_foot_more);
	}

	private void setListener() {
		btn_drugs_canle.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_drugs_canle:
			finish();
			break;
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static final int SUCCESS = 1;
	/**
	 * Overrides dispatchMessage rather than handleMessage, calling super first, so every message,
	 * whatever its what code, cancels the pending timeout, dismisses any dialog and resets
	 * isRequesting.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			// 1004: the server replied null or with a code other than 2; obj holds the
			// cannot-connect text shown in the loading block.
			case 1004:
				adapter.notifyDataSetChanged();
				Object info = msg.obj;
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(String.valueOf(info));
				break;
			case 1000:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.no_connection);
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.connection_timeout);
				break;
			// 1002: obj is the exception caught on the worker thread; its message is appended to
			// the error text.
			case 1002:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			// SUCCESS carries the parsed Drugs list in obj and the record name in the data bundle
			// under "pre_name".
			case SUCCESS:
				list.addAll((List<Drugs>) msg.obj);
				adapter.notifyDataSetChanged();
				String name = msg.getData().getString("pre_name");
				details_name.setText(name);
				System.out.println("success----");
				// With at least one row the loading block is hidden; an empty result keeps it
				// visible and swaps the spinner for a no-data text.
				if (list.size() > 0) {
					loadView.setVisibility(View.GONE);
				} else {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("没有数据");
				}
				break;
			}
			isRequesting = false;
		}

	};
	/**
	 * Armed when a request starts; if it fires first, its 1001 message resets isRequesting so the
	 * worker's late result is discarded.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Example: when connected, isRequesting becomes true and the 30 s timeout is armed; a code-2
	 * reply with three array entries yields three Drugs and one SUCCESS message. Offline goes
	 * straight to 1000 without arming a timeout.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as 1004 so a null body or a non-2 code falls through with the
					// cannot-connect text.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUseDrugsService.findPre(userId,pre_id);
						System.out.println("pre_id------->"+pre_id);
						System.out.println("result-->"+result);
						if (result != null) {
							// Expected shape: code, then result holding name and a precom_name
							// array of objects with precom_name and precom_deosage; any missing
							// key throws and becomes 1002.
							JSONObject object = new JSONObject(result);
							int code = object.getInt("code");
							if (code == 2) {

								 int id = object.getJSONObject("result").getInt("id");
								 String pre_name = object.getJSONObject("result").getString("name");
								JSONArray array = object.getJSONObject("result")
										.getJSONArray("precom_name");
								List<Drugs> items = new ArrayList<Drugs>();
								for (int i = 0; i < array.length(); i++) {
									Drugs d = new Drugs();
									d.setName(array.getJSONObject(i).getString(
											"precom_name"));
									d.setDosage(array.getJSONObject(i)
											.getString("precom_deosage"));
									items.add(d);
								}
								msg.obj = items;

								Bundle bundle = new Bundle();
								bundle.putString("pre_name", pre_name);
								msg.setData(bundle);

								msg.what = SUCCESS;
								System.out.println("pre_name--->"+pre_name);
							}
						}

					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					// Checked on the worker thread, so a reply that arrives after the timeout has
					// been handled is not posted.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}

			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Builds and shows a cancellable spinner stored in dialog; the handler dismisses it and clears
	 * the field on the next message.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
