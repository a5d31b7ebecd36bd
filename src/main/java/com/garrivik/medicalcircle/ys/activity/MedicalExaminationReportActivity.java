/*
 * Shows a medical examination report loaded from the server and, when opened with isSelf set, lets
 * the user share it with chosen contacts as chat messages. onCreate reads the report id and isSelf
 * flag from the intent and builds the views; getData then runs the HTTP request on a background
 * thread. It groups the returned items into per-department Report sections inside the shared
 * report field and posts a result code to myHandler, which renders one ReportFragment per section
 * or shows a reload prompt. Shared contacts come back through onActivityResult to doShare, which
 * stores and sends one message per contact and reports to defaultHandler. Both flows arm a delayed
 * timeout runnable and share the isRequesting flag, which each handler clears after any message.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MedicalReport;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Report;
import com.garrivik.bean.ReportItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.ReportFragment;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalExaminationReportActivity extends BaseNotifActivity implements View.OnClickListener {
	
	private Button back_button,share_button,right_button;
	private View contentLayout,loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private LinearLayout container_layout;
	private ClientController controller;
	/**
	 * Set true when a load or share starts and cleared by either handler after any message;
	 * background threads post their result only while it is still true, so a result that arrives
	 * after the timeout handler has run is dropped.
	 */
	private boolean isRequesting = false;
	private String userId,id;
	/**
	 * Filled by the loading thread and read by dataToView and by doShare's message text; its list
	 * holds one Report per department code.
	 */
	private MedicalReport report = new MedicalReport();
	private final static int MSG_SHARE_SUCCESS = 1;
	private boolean isSelf;
	/**
	 * Localized item names; an item whose name equals one of these becomes a field of its section
	 * instead of a row, so matching depends on the server's item names equalling this resource
	 * text.
	 */
	private String date,doctor,summary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_examination_report);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", 0).getString("userid", "");
		id = getIntent().getStringExtra("id");
		isSelf = getIntent().getBooleanExtra("isSelf", false);
		date = getString(R.string.date);
		doctor = getString(R.string.doctor);
		summary = getString(R.string.summary);
		// Views must exist before listeners are set and before getData, because the handlers touch
		// them.
		initViews();
		setListener();
		getData();
	}
	
	private void initViews(){
		back_button = (Button)findViewById(R.id.back_button);
		share_button = (Button)findViewById(R.id.share_button);
		right_button = (Button)findViewById(R.id.right_button);
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		// Content stays hidden behind the loading footer until myHandler receives 1003.
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		container_layout = (LinearLayout)findViewById(R.id.container_layout);
		// Both buttons stay hidden unless a load succeeds with isSelf set.
		share_button.setVisibility(View.INVISIBLE);
		right_button.setVisibility(View.INVISIBLE);
	}
	
	private void setListener(){
		back_button.setOnClickListener(this);
		share_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
	}
	
	private void dataToView(){
		// Clears old views, then adds one ReportFragment per section in a single transaction, in
		// the order sections were first seen in the items array.
		container_layout.removeAllViews();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for(Report temp : report.getList()){
			Fragment fragment = ReportFragment.newInstance(temp);
			ft.add(R.id.container_layout, fragment);
		}
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			finish();
			break;
		case R.id.share_button:
			// An empty preselection is passed; onActivityResult reads the chosen contacts back
			// under request code 6.
			ArrayList<Contact> selects = new ArrayList<Contact>();
			controller.goContactSelectActivity(MedicalExaminationReportActivity.this, selects, getString(R.string.share_medical_record));
			
			break;
		case R.id.listview_foot_more:
			// The reload text retries the load; a tap while a request runs is ignored.
			if(!isRequesting){
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				// addReportItem appends to sections found by id, so without clearing, a retry
				// would add every row a second time.
				report.getList().clear();
				getData();
			}
			break;
		}
	}
	
	private void getData(){
		if(NetworkUtils.isNetworkConnected(this)){
			isRequesting = true;
			// If these 20 seconds pass first, myHandler shows the timeout and clears isRequesting,
			// so the thread's later result is not posted.
			myHandler.postDelayed(timeout, 20000L);
			new Thread(){
				public void run(){
					super.run();
					// The message defaults to 1004 with a cannot-connect text, so a null response
					// ends as 1004; a code other than 2 keeps 1004 but swaps in the server's desc.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpCaseService.getMedicalReport(userId, id);
						if(result != null){
							JSONObject jo = new JSONObject(result);
							if(jo.getInt("code") == 2){
								JSONObject resultObj = jo.getJSONObject("result");
								report.setDate(JsonUtils.getJSONString(resultObj, "ck_Final_time"));
								report.setHospital(JsonUtils.getJSONString(resultObj, "hospital"));
								
								JSONArray resArray = jo.getJSONObject("result").getJSONArray("items");
								// Each item becomes a type-2 ReportItem grouped by ck_cDeptCode;
								// for example, items with codes A, B, A yield two sections, A
								// holding two entries, unless an item's name matches doctor, date
								// or summary.
								for(int i = 0; i < resArray.length(); i++){
									JSONObject resObj = resArray.getJSONObject(i);
									ReportItem item = new ReportItem();
									item.setType(2);
									item.setId(resObj.getString("ck_iid"));
									item.setName(resObj.getString("ck_vItemName"));
									item.setResult(resObj.getString("cd_result"));
									item.setReference(resObj.getString("cd_RRs"));
									item.setAbnormal(resObj.getString("cd_Abnormal"));
									item.setParentId(resObj.getString("ck_cDeptCode"));
									item.setParentName(resObj.getString("dp_vname"));
									addReportItem(item);
								}
								msg.what = 1003;
							}else{
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including a missing JSON key, becomes 1002 carrying the
						// exception, whose message the handler appends to its toast.
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				};
			}.start();
			
		}else{
			// Without a network no thread or timeout is started; 1000 goes straight to the
			// handler.
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void addReportItem(ReportItem item){
		// Finds the section by parent id, creating and appending it on first sight with the item's
		// parent name.
		Report temp = getParent(item.getParentId());
		if(temp == null){
			temp = new Report();
			temp.setId(item.getParentId());
			temp.setName(item.getParentName());
			report.getList().add(temp);
		}
		// Doctor, date and summary items set section fields, and a later duplicate overwrites the
		// earlier value; all other items become rows.
		if(doctor.equals(item.getName())){
			temp.setDoctor(item.getResult());
		}else if(date.equals(item.getName())){
			temp.setDate(item.getResult());
		}else if(summary.equals(item.getName())){
			temp.setSummary(item.getResult());
		}else{
			temp.getList().add(item);
		}
	}
	
	private Report getParent(String id){
		// Linear search by id; returns null when no section matches.
		for(Report temp : report.getList()){
			if(temp.getId().equals(id)){
				return temp;
			}
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 6:
			// Only an OK result triggers sharing; super is still called for every request code.
			if(resultCode == Activity.RESULT_OK){
				@SuppressWarnings("unchecked")
				ArrayList<Contact> tempList =  (ArrayList<Contact>)data.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	ProgressDialog dialog;
	/**
	 * Replaces the dialog field with a new dialog; canceling it also removes the share timeout.
	 */
	private void getDefaultProgressDialog(String msg,boolean cancelable){
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns whether a dialog was dismissed; nulling the field makes a second call a no-op.
	 */
	private boolean dismissProgressDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	private void doShare(final ArrayList<Contact> tempList){

		if(NetworkUtils.isNetworkConnected(this)){

			getDefaultProgressDialog(getString(R.string.sending),false);
			
			isRequesting = true;
			// Share timeout is 30 seconds, reported through defaultHandler as 1001.
			defaultHandler.postDelayed(defaultTimeout, 30000L);
			
			new Thread(){
				public void run(){
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String userName = getSharedPreferences("config", 0).getString("nickname", "");
						String headImg = getSharedPreferences("config", 0).getString("headimg", "");
						MessageDB messageDB = new MessageDB(getApplicationContext());
						SessionDB sessionDB = new SessionDB(getApplicationContext());
						// For each contact, an existing type-0 session is reused or a new one
						// built, then a type-23 message carrying the report id is inserted, the
						// session's last message and time updated and saved, and the message sent;
						// an exception stops the loop, leaving earlier contacts already sent.
						for(Contact temp : tempList){
							Session session = sessionDB.get(userId, temp.getId(), 0);
							if(session == null){
								session = new Session();
								session.setUid(userId);
								session.setSid(temp.getId());
								session.setName(temp.getName());
								session.setImg(temp.getImg());
								session.setTime(System.currentTimeMillis());
								session.setType(0);
							}
							MsgItem item = new MsgItem();
							item.setUid(session.getUid());
							item.setSid(session.getSid());
							item.setType(23);
							// Adds the client context's error-time offset to the local clock for
							// the message time.
							item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(userName);
							item.setImg(headImg);
							// The text uses the nickname plus the date and hospital that getData
							// stored in report.
							item.setMsg(String.format(getString(R.string.share_case_history_format2), userName, report.getDate(), report.getHospital()));
							item.setExtra(id);
							messageDB.insert(item);
							
							session.setMsg(item.getMsg());
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);
							
							HttpMessageService.sendMessage(getApplicationContext(), session, item);
						}
						// Reached only after every contact is processed; an empty list also
						// reports success with nothing sent.
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
			
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	// Posts a timeout message (1001) to the loading handler
	private final Runnable timeout = new Runnable(){
		
		@Override
		public void run() {
			// Sent to myHandler as 1001, which resets the footer and shows a timeout toast while
			// isRequesting is still true.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	// Posts a timeout message (1001) to the sharing handler
	private final Runnable defaultTimeout = new Runnable(){
		
		@Override
		public void run() {
			// Sent to defaultHandler as 1001, which dismisses the progress dialog.
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
	
	private final Handler defaultHandler = new Handler(){
		
		@Override
		public void dispatchMessage(Message msg) {
			// Every message cancels the pending share timeout and dismisses the dialog before the
			// toast is chosen.
			super.dispatchMessage(msg);
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch(msg.what){
			case MSG_SHARE_SUCCESS:
				toast(getString(R.string.share_success));
				break;
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				// The timeout toast shows only while a share is still marked running.
				if(isRequesting){
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1004:
				if(msg.obj != null){
					toast((String)msg.obj);
				}
				break;
			case 1002:
				toast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			}
			isRequesting = false;
		}
	};
	
	private final Handler myHandler = new Handler(){
		
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any message, success or failure, cancels the pending load timeout.
			myHandler.removeCallbacks(timeout);
			switch(msg.what){
			case 1003:
				dataToView();
				// Owner-only actions appear only when the activity was opened with isSelf set.
				if(isSelf){
					right_button.setVisibility(View.VISIBLE);
					share_button.setVisibility(View.VISIBLE);
				}
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case 1000:
				// Every failure path resets the footer to the reload text, which onClick uses to
				// retry.
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if(isRequesting){
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if(msg.obj != null){
					toast((String)msg.obj);
				}
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				toast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			}
			isRequesting = false;
		}
	};
	
	public static void jump(Activity activity, String id, boolean isSelf){
		// Passes the id and isSelf extras that onCreate reads back.
		Intent it = new Intent(activity, MedicalExaminationReportActivity.class);
		it.putExtra("id", id);
		it.putExtra("isSelf", isSelf);
		activity.startActivity(it);
	}
}
