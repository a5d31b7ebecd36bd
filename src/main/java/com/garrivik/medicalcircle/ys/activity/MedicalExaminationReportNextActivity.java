/*
 * Loads one examination report by id over HTTP on a worker thread, fills the header views, and
 * lets the next button pass the parsed report to the detail screen through the controller. getData
 * arms a 20 second timeout, and the worker parses the JSON into the shared report, grouping items
 * by department code. The worker then posts 1003 on success, 1002 on an exception, or 1004
 * otherwise, and myHandler updates the footer and the info frame for each code. The volatile
 * isRequesting flag is cleared by the first handled message and by onDestroy, so a late result is
 * dropped.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.bean.MedicalReport;
import com.garrivik.bean.Report;
import com.garrivik.bean.ReportItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查报告详情
 * 
 */
public class MedicalExaminationReportNextActivity extends Activity implements View.OnClickListener {
	private View listview_footer;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private boolean isSelf;
	private Button back_button;
	private TextView number,name,sex,age,time,company;
	private Button btn_next;
	private FrameLayout frame_info;
	private View  empty;
	private TextView tv_address;
	
	/**
	 * Volatile because the worker reads the flag before posting while the main thread clears it.
	 */
	private volatile boolean isRequesting = true;
	private ClientController controller;
	private String userId;
	private String id;
	private String date;
	private String doctor;
	private String summary;
	/**
	 * Never reassigned, so it serves as the lock the worker holds while filling it and onClick
	 * holds while passing it on.
	 */
	private MedicalReport report = new MedicalReport();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.controller = ClientController.getController(getApplicationContext());
		this.userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		this.id = getIntent().getStringExtra("id");
		this.isSelf = getIntent().getBooleanExtra("isSelf", false);
		this.date = getString(R.string.date);
		this.doctor = getString(R.string.doctor);
		this.summary = getString(R.string.summary);
		
		setContentView(R.layout.activity_my_medical_records_next);
		initViews();
		setListener();
		// getData runs last so that all views exist before any message it queues is handled.
		getData();
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag stops the worker from posting a late result, and removing all
		// callbacks and messages drops the pending timeout.
		isRequesting = false;
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void initViews(){
		listview_footer = findViewById(R.id.footer);
		foot_more = (TextView) listview_footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) listview_footer.findViewById(R.id.listview_foot_progress);
		frame_info = (FrameLayout) findViewById(R.id.frame_info);
		
		number = (TextView) findViewById(R.id.number);
		name = (TextView) findViewById(R.id.name);
		sex = (TextView) findViewById(R.id.sex);
		age = (TextView) findViewById(R.id.age);
		company = (TextView) findViewById(R.id.company);
		time = (TextView) findViewById(R.id.date);
		btn_next = (Button) findViewById(R.id.btn_next);
		back_button = (Button) findViewById(R.id.back_button);
		this.empty = findViewById(R.id.empty);
		tv_address=(TextView) findViewById(R.id.tv_address);
	}
	
	private void setListener(){
		back_button.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.btn_next:
			// Passes the shared report. If it is pressed before the response arrives, the report has
			// no fields set and an empty list.
			synchronized (report) {
				controller.goMedicalExaminationReportActivity2(this,report,id,isSelf);
			}
			break;
		}
	}
	/**
	 * 获取检验报告
	 */
	private void getData(){
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The first message handled cancels this 20 second timeout.
			myHandler.postDelayed(timeout, 20* 1000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Defaults to 1004 with the cannot-connect text, which is what is shown when
					// the service returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpCaseService.getMedicalReport(userId, id);
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							// Code 2 marks success; any other code shows the server's desc text as
							// a 1004 message.
							if (jo.getInt("code") == 2) {
								JSONObject resultObj = jo.getJSONObject("result");
								synchronized (report) {
								report.setDate(JsonUtils.getJSONString(resultObj,"ck_Final_time"));
								report.setHospital(JsonUtils.getJSONString(resultObj,"hospital"));
								report.setGender(JsonUtils.getJSONString(resultObj,"pa_sex"));
								report.setName(JsonUtils.getJSONString(resultObj,"pa_vname"));
								report.setId(JsonUtils.getJSONString(resultObj,"ck_ichid"));
								report.setCode(JsonUtils.getJSONString(resultObj,"ck_ccode"));
								report.setDoctor(JsonUtils.getJSONString(resultObj,"t_doctor_mobile"));
								JSONArray resArray = jo.getJSONObject("result").getJSONArray("items");
								ReportItem item;
								JSONObject resObj;
								// Item fields use JSONObject.getString, which throws on a missing
								// key and turns the whole response into a 1002 message.
								for (int i = 0; i < resArray.length(); i++) {
									resObj = resArray.getJSONObject(i);
									item = new ReportItem();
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
								}
								msg.what = 1003;
							} else
								msg.obj = jo.getString("desc");
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Posts only if no timeout, earlier message or onDestroy has cleared the flag.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else
			myHandler.sendEmptyMessage(1000);
	}
	/**
	 * Called inside the report lock. Finds or appends the group for the item's department, so
	 * groups keep first-seen order; items named like the localized doctor, date or summary labels
	 * fill those group fields instead of joining the list. For example, items (A, Hb), (A, doctor
	 * label, result X) and (B, Glu) give group A with list [Hb] and doctor X, then group B with
	 * [Glu].
	 */
	private void addReportItem(ReportItem item) {
		Report temp = getParent(item.getParentId());
		if (temp == null) {
			temp = new Report();
			temp.setId(item.getParentId());
			temp.setName(item.getParentName());
			report.getList().add(temp);
		}
		if (doctor.equals(item.getName()))
			temp.setDoctor(item.getResult());
		else if (date.equals(item.getName())) {
			temp.setDate(item.getResult());
		} else if (summary.equals(item.getName())) {
			temp.setSummary(item.getResult());
		} else
			temp.getList().add(item);
	}
	/**
	 * 按科室分组数据
	 */
	private Report getParent(String id) {
		Report temp;
		Iterator<Report> iterator = report.getList().iterator();
		while (iterator.hasNext()) {
			temp = iterator.next();
			if (temp.getId().equals(id))
				return temp;
		}
		return null;
	}
	/**
	 * 获取到的数据赋值于view
	 */
	private void dataToView(){
		// The header shows the code, name, gender, date and hospital, with the hospital placed in
		// tv_address.
		if(report != null){
			number.setText(report.getCode());
			name.setText(report.getName());
			sex.setText(report.getGender());
			tv_address.setText(report.getHospital());
			time.setText(report.getDate());
		}
	}
	/**跳转到MedicalExaminationReportNextActivity
	 * @param activity 当前Activity上下文
	 * @param id 病例ID
	 * @param isSelf 是否是个人中心，不是则获取不到分享按钮与right_button */
	public static void jump(Activity activity,String id,boolean isSelf){
		Intent it = new Intent(activity, MedicalExaminationReportNextActivity.class);
		it.putExtra("id", id);
		it.putExtra("isSelf", isSelf);
		activity.startActivity(it);
	}

	/**启动超时*/
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	/**
	 * 1.创建Handler来处理<b>不带延时动画</b>的消息。
	 * 注意：所有消息都需先将在前面<b>myHandler.removeCallbacks(timeout)</b>,否则有可能发生超时错误。
	 */
	private final Handler myHandler = new Handler() {
		// Every message cancels the timeout; each failure code hides the progress bar and the info
		// frame and puts its text in the footer, while 1003 hides the footer and shows the frame.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			myHandler.removeCallbacks(timeout);
			switch (msg.what) {
			case 1000: // 无网络连接
				foot_more.setText(getString(R.string.no_connection));
				foot_progress.setVisibility(View.GONE);
				frame_info.setVisibility(View.GONE);
				break;
			case 1001: // 请求超时
				// Once the flag is false the timeout text is skipped, but the spinner and the
				// frame are still hidden.
				if (isRequesting)
					foot_more.setText(getString(R.string.connection_timeout));
				foot_progress.setVisibility(View.GONE);
				frame_info.setVisibility(View.GONE);
				break;
			case 1002: // 请求异常
				// For this code msg.obj must be the Exception.
				foot_more.setText(getString(R.string.contection_excption)+((Exception) msg.obj).getMessage());
				foot_progress.setVisibility(View.GONE);
				frame_info.setVisibility(View.GONE);
				break;
			case 1003: // 获取报告成功
				dataToView();
				listview_footer.setVisibility(View.GONE);
				frame_info.setVisibility(View.VISIBLE);
				break;
			case 1004: // 失败提示
				if (msg.obj != null)
					foot_more.setText((String)msg.obj);
				foot_progress.setVisibility(View.GONE);
				frame_info.setVisibility(View.GONE);
				break;
			}
			// Because the flag is cleared here, the first handled message is final.
			isRequesting = false;
		};
	};
}
