/*
 * Loads one drug record by the "id" Intent extra and shows its fields in seventeen TextViews.
 * getData checks the network, sets isRequesting, shows a cancellable progress dialog, posts a
 * 30-second timeout, and starts a worker thread. The worker calls HttpMedicineDicService.findById,
 * parses the JSON into a Drugs bean, and sends a single Message to myHandler on the main thread.
 * isRequesting, dialog and the timeout Runnable are shared between the worker, the handler and the
 * dialog's cancel listener. Whichever of result, timeout or user cancel comes first clears
 * isRequesting, so later arrivals are dropped or show no toast.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class DrugsDetail extends Activity implements View.OnClickListener {
	private Context context;
	private Button back_button;
	private String text;
	private TextView element, name, english_name, component_name,
			indications, dosage, adverseReaction, taboo, announcements,
			specialPerson, interaction, pharmacological, reposit, validity,
			approval_number, manufacturers, vender_add;
	private boolean isRequesting = false;
	private ProgressDialog dialog;
	private int id;
	/**
	 * Posted by getData with a 30000 ms delay; it runs on the main thread and only turns the
	 * deadline into a 1001 message.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Message codes: 1000 no network, 1001 timeout, 1002 exception, 1003 drug loaded, 1004 server
	 * text. Every message but the posted timeout Runnable, which only sends 1001, cancels the
	 * timeout, closes the dialog and clears isRequesting, so whichever of result and timeout
	 * arrives first is the one handled.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage has already run a posted Runnable; returning here keeps that
			// carrier message from dismissing the dialog and clearing isRequesting, which would
			// make the 1001 that follows show no toast.
			if (msg.getCallback() != null) {
				return;
			}
			// A result that arrives first cancels the pending timeout, so it cannot fire later.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:
				// After a user cancel, isRequesting is already false, so a timeout that still
				// fires shows nothing.
				if (isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				toastInfo(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// The key "d" and the Drugs type must match what the worker puts in its Bundle.
				Drugs d = (Drugs) msg.getData().getSerializable("d");
				component_name.setText(d.getComponent_name());
				name.setText(d.getName());
				element.setText(d.getElement());
				english_name.setText(d.getEnglish_name());
				indications.setText(d.getIndications());
				dosage.setText(d.getDosage());
				adverseReaction.setText(d.getAdverseReaction());
				taboo.setText(d.getTaboo());
				announcements.setText(d.getAnnouncements());
				specialPerson.setText(d.getSpecialPerson());
				interaction.setText(d.getInteraction());
				pharmacological.setText(d.getPharmacological());
				reposit.setText(d.getReposit());
				validity.setText(d.getValidity());
				approval_number.setText(d.getApproval_number());
				manufacturers.setText(d.getManufacturers());
				vender_add.setText(d.getVender_add());
				break;
			case 1004:
				// 1004 is the worker's default: findById returned null, or the JSON code was not
				// 2.
				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// Runs for every non-callback message, so the worker's pending check sees the request
			// as finished.
			isRequesting = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.detail_specification);
		initViews();
		Intent intent = getIntent();
		id = intent.getExtras().getInt("id");
		setListener();
		getData(id);
	}

	private void initViews() {
		element = (TextView) findViewById(R.id.element);
		name = (TextView) findViewById(R.id.name);
		english_name = (TextView) findViewById(R.id.english_name);
		component_name = (TextView) findViewById(R.id.component_name);
		indications = (TextView) findViewById(R.id.indications);
		dosage = (TextView) findViewById(R.id.dosage);
		adverseReaction = (TextView) findViewById(R.id.adverseReaction);
		taboo = (TextView) findViewById(R.id.taboo);
		announcements = (TextView) findViewById(R.id.announcements);
		specialPerson = (TextView) findViewById(R.id.specialPerson);
		interaction = (TextView) findViewById(R.id.interaction);
		pharmacological = (TextView) findViewById(R.id.pharmacological);
		reposit = (TextView) findViewById(R.id.reposit);
		validity = (TextView) findViewById(R.id.validity);
		approval_number = (TextView) findViewById(R.id.approval_number);
		manufacturers = (TextView) findViewById(R.id.manufacturers);
		vender_add = (TextView) findViewById(R.id.vender_add);
		back_button = (Button) findViewById(R.id.back_btn);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
	}

	private void toastInfo(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private void getData(final int id) {
		// With no network, 1000 is sent at once, with no dialog and no timeout, and isRequesting
		// stays false.
		if (NetworkUtils.isNetworkConnected(context)) {
			// Set before the thread starts so the worker's final check sees true unless a timeout
			// or cancel clears it first.
			isRequesting = true;
			getProgressDialog(getResources().getString(R.string.loading));
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					// The message starts as 1004 with the cannot-connect text and is changed only
					// on success or on an exception; for example, null gives 1004, {"code":1}
					// gives 1004, and a code-2 result missing "taboo" makes getString throw,
					// giving 1002.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpMedicineDicService.findById(id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success and fills the bean from the nested
							// "result" object.
							if (obj.getInt("code") == 2) {
								JSONObject resultObj = obj
										.getJSONObject("result");
								Drugs d = new Drugs();
								if (resultObj != null) {
									d.setComponent_name(resultObj
											.getString("component_name"));
									d.setName(resultObj.getString("name"));
									d.setEnglish_name(resultObj
											.getString("english_name"));
									d.setElement(resultObj.getString("element"));
									d.setIndications(resultObj
											.getString("indications"));
									d.setDosage(resultObj.getString("dosage"));
									d.setAdverseReaction(resultObj
											.getString("adverseReaction"));
									d.setTaboo(resultObj.getString("taboo"));
									d.setAnnouncements(resultObj
											.getString("announcements"));
									d.setSpecialPerson(resultObj
											.getString("specialPerson"));
									d.setInteraction(resultObj
											.getString("interaction"));
									d.setPharmacological(resultObj
											.getString("pharmacological"));
									d.setReposit(resultObj.getString("reposit"));
									d.setValidity(resultObj
											.getString("validity"));
									d.setApproval_number(resultObj
											.getString("approval_number"));
									// The JSON key "vender" fills the manufacturers field.
									d.setManufacturers(resultObj
											.getString("vender"));
									d.setVender_add(resultObj
											.getString("vender_add"));
								}
								Bundle bundle = new Bundle();
								bundle.putSerializable("d", d);
								msg.setData(bundle);
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout or a cancel was handled first, this result is dropped instead
					// of sent.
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
	 * Only defers to the superclass, as onPause does.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getProgressDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		// Back can cancel the dialog; the cancel listener then clears isRequesting so a late
		// result is dropped, but the timeout stays posted and fires with no toast.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only back_btn is registered with this listener.
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
