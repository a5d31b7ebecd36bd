/*
 * Shows a medical examination report received as a serialized intent extra, adds one
 * ReportFragment per Report group, and lets the viewer share the report with chosen contacts as
 * chat messages. onCreate reads the extras and, when a report arrived, queues message 1003 so that
 * myHandler builds the fragments and swaps the loading view for the content. A share starts from
 * the contact picker's result and runs through doShare, which shows a progress dialog, arms a 30
 * second timeout on defaultHandler, and stores and sends the messages on a worker thread. The
 * isRequesting flag is shared by both handlers and the worker, and the first message handled
 * clears it.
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
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.ReportFragment;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * 检查报告详情
 * 
 */
public class MedicalExaminationReportActivity2 extends BaseNotifActivity
		implements View.OnClickListener {
	/**
	 * The what code by which defaultHandler reports that the loop over the selected contacts
	 * finished without throwing; its value is 1, so it does not collide with the 1000-1004 codes.
	 */
	private static final int MSG_SHARE_SUCCESS = 1;

	private Button back_button;
	private Button share_button;
	private Button right_button;
	private LinearLayout container_layout;

	private View contentLayout;
	private View loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	
	private ClientController controller;
	private String userId;
	private boolean isSelf;
	/**
	 * Set by doShare before the worker starts and cleared after any message either handler
	 * processes; the worker's result and the timeout toast only take effect while it is still
	 * true.
	 */
	private boolean isRequesting = false;
	private String id;
	private String date;
	private String doctor;
	private String summary;
	
	/**
	 * Always replaced in getIntentData by the report extra, so it is null when the intent carries
	 * none.
	 */
	private MedicalReport report = new MedicalReport();
	/**
	 * The share progress dialog; it is non-null only between getDefaultProgressDialog and
	 * dismissProgressDialog.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_examination_report);

		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", MODE_PRIVATE).getString(
				"userid", "");
		
		date = getString(R.string.date);
		doctor = getString(R.string.doctor);
		summary = getString(R.string.summary);

		// The extras are read first so the report check below sees them; views and listeners exist
		// before 1003 is handled because sendEmptyMessage only queues it.
		getIntentData();
		initViews();
		setListener();
		
		// With no report extra nothing is queued, so the loading layout set up in initViews stays
		// on screen.
		if(report != null)
			myHandler.sendEmptyMessage(1003);
	}

	/**获取传递过来的数据*/
	private void getIntentData(){
		report = (MedicalReport) getIntent().getSerializableExtra("report");
		id = getIntent().getStringExtra("id");
		isSelf = getIntent().getBooleanExtra("isSelf", false);
	}
	
	/**获取控件*/
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		share_button = (Button) findViewById(R.id.share_button);
		right_button = (Button) findViewById(R.id.right_button);
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);
		// The content stays hidden behind the loading layout until message 1003 arrives.
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);

		container_layout = (LinearLayout) findViewById(R.id.container_layout);

		// Both buttons stay invisible unless message 1003 is handled with isSelf set.
		share_button.setVisibility(View.INVISIBLE);
		right_button.setVisibility(View.INVISIBLE);
	}

	/**数据绑定View上*/
	private void dataToView() {
		// Clears earlier child views so that a repeated 1003 does not stack fragment views; a
		// single transaction then adds one ReportFragment per group in list order, and an empty
		// list adds none.
		container_layout.removeAllViews();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment;
		for (Report temp : report.getList()) {
			fragment = ReportFragment.newInstance(temp);
			ft.add(R.id.container_layout, fragment);
		}
		ft.commit();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:// 返回
			finish();
			break;
		case R.id.share_button:// 分享: the contacts chosen come back as request 6 (doShare)
			// Opens the contact picker with an empty preselection list and the share title.
			controller.goContactSelectActivity(this, new ArrayList<Contact>(), getString(R.string.share_medical_record));
			break;
		}
	}

	private void setListener(){
		back_button.setOnClickListener(this);
		share_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
	}
	
	/**
	 * 1.创建Handler来处理<b>不带延时动画</b>的消息。
	 * 注意：所有消息都需先将在前面<b>myHandler.removeCallbacks(timeout)</b>,否则有可能发生超时错误。
	 */
	private final Handler myHandler = new Handler() {
		// Runs the normal dispatch first, then cancels the pending timeout; codes 1000, 1001, 1002
		// and 1004 stop the footer spinner and show the reload text.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000: // 无网络连接
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				toast(getString(R.string.no_connection));
				break;
			case 1001: // 请求超时
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// The timeout toast appears only while a request is still marked as pending.
				if (isRequesting)
					toast(getString(R.string.connection_timeout));
				break;
			case 1002: // 请求异常
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// For this code msg.obj must hold the Exception.
				toast(getString(R.string.contection_excption)+((Exception) msg.obj).getMessage());
				break;
			case 1003: // 报告数据就绪
				dataToView();
				if (isSelf) {
					right_button.setVisibility(View.VISIBLE);
					share_button.setVisibility(View.VISIBLE);
				}
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case 1004: // 失败提示
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null)
					toast((String)msg.obj);
				break;
			}
			// Because the flag is cleared after every code, the first message handled wins.
			isRequesting = false;
		};
	};
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		switch (arg0) {
		case 6: // 选择分享联系人
			if (arg1 == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Contact> tempList = (ArrayList<Contact>) arg2.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(arg0, arg1, arg2);
	}

	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	/**显示默认ProgressDialog，取消时移除超时回调*/
	private void getDefaultProgressDialog(String message, boolean cancelable){
		// Builds a fresh dialog on each call; its cancel listener disarms defaultTimeout so that a
		// cancelled share does not produce a later timeout toast.
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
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
	
	/**关闭ProgressDialog*/
	private boolean dismissProgressDialog(){
		// Returns true only when a dialog was open; nulling the field turns a second call into a
		// no-op that returns false.
		boolean result = false;
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}
	/**
	 * Posted 30 seconds after a share starts; it reaches defaultHandler as 1001, which dismisses
	 * the dialog and, if the share is still pending, shows the timeout toast.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
	/**
	 * 1.创建Handler来处理<b>带延时默认动画</b>的消息。
	 * 注意：所有消息都需先将在前面<b>defaultHandler.removeCallbacks(defaultTimeout)</b>,否则有可能发生超时错误。
	 */
	private final Handler defaultHandler = new Handler() {
		// Every code first disarms defaultTimeout and dismisses the dialog, then shows a toast: no
		// connection for 1000, timeout for 1001, the exception text for 1002, success for
		// MSG_SHARE_SUCCESS, or the msg.obj string for 1004.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000: // 无网络连接
				toast(getString(R.string.no_connection));
				break;
			case 1001: // 请求超时
				if (isRequesting)
					toast(getString(R.string.connection_timeout));
				break;
			case 1002: // 请求异常
				toast(getString(R.string.contection_excption)+((Exception) msg.obj).getMessage());
				break;
			case MSG_SHARE_SUCCESS:
				toast(getString(R.string.share_success));
				break;
			case 1004: // 失败提示
				if (msg.obj != null)
					toast((String)msg.obj);
				break;
			}
			isRequesting = false;
		};
	};
	/**
	 * (1)创建发送消息的单独线程 (2)调用HttpMessageService.sendMessage()发送消息
	 * 注意：先调用handler.postDelayed(defaultTimeout, 30000)启动延时动画及超时逻辑
	 */
	private void doShare(final ArrayList<Contact> tempList) {
		// Without a connection, no dialog or timer is started and 1000 goes straight to
		// defaultHandler for the no-connection toast.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			// The flag is set before the timer is armed, so either the timeout or the worker's
			// result can claim it first.
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 30 * 1000);
			new Thread() {
				public void run() {
					final Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String name = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
						String img = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
						MessageDB messageDB = new MessageDB(getApplicationContext());
						SessionDB sessionDB = new SessionDB(getApplicationContext());
						// Contacts are handled in turn. If one throws, the earlier contacts are
						// already stored and sent, the rest are skipped, and the outcome becomes
						// 1002; an empty list skips the loop and reports success.
						for (Contact temp : tempList) {
							// Looks up the existing type-0 session between this user and the
							// contact; a missing one is built in memory here and persisted by save
							// below.
							Session session = sessionDB.get(userId, temp.getId(), 0);
							if (session == null) {
								session = new Session();
								session.setUid(userId);
								session.setSid(temp.getId());
								session.setName(temp.getName());
								session.setImg(temp.getImg());
								session.setTime(System.currentTimeMillis());
								session.setType(0);
							}
							// 构建消息
							MsgItem item = new MsgItem();
							item.setUid(session.getUid());
							item.setSid(session.getSid());
							item.setType(23);
							// The timestamp is the local clock plus the value of the controller
							// context's getErrorTime().
							item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(name);
							item.setImg(img);
							// The text fills the share format with the sender's nickname, the
							// report date and the hospital; the extra carries the report id from
							// the intent.
							item.setMsg(String.format(getString(R.string.share_case_history_format2), name,report.getDate(),report.getHospital()));
							item.setExtra(id);
							// The message is stored and the session updated with it as its last
							// message before the HTTP send, so both records are written even if
							// the send throws.
							messageDB.insert(item);
							session.setMsg(item.getMsg());
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);
							// 发送消息
							HttpMessageService.sendMessage(getApplicationContext(), session, item);
						}
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// The result is dispatched on the main thread only if no timeout has cleared
					// isRequesting, so a share that finishes after 30 seconds shows nothing.
					defaultHandler.post(new Runnable() {
						public void run() {
							if (isRequesting)
								defaultHandler.dispatchMessage(msg);
						}
					});
				}
			}.start();
		} else
			defaultHandler.sendEmptyMessage(1000);
	}

	/**跳转到MedicalExaminationReportActivity
	 * @param activity 当前Activity上下文
	 * @param id 病例ID
	 * @param isSelf 是否是个人中心，不是则获取不到分享按钮与right_button */
	public static void jump(Activity activity,String id,boolean isSelf){
		Intent it = new Intent(activity, MedicalExaminationReportActivity.class);
		it.putExtra("id", id);
		it.putExtra("isSelf", isSelf);
		activity.startActivity(it);
	}
}
