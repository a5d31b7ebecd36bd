/*
 * Shows one order fetched from the server and lets the user act on it by opening or adding,
 * agreeing, rejecting or cancelling. onCreate takes the order id from the intent, and getData then
 * fills the shared Order object on a background thread and posts a result code to myHandler, which
 * calls dataToView to fill the fields and pick the buttons by state and type. Each button opens a
 * confirmation dialog, and confirming calls a do* method that posts a status change on a
 * background thread and reports to defaultHandler. That handler updates the local state, redraws,
 * sends a chat message, and then finishes or navigates. Both request paths share isRequesting and
 * a 20-second timeout runnable that produces code 1001; a worker result is posted only while
 * isRequesting is still true.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Order;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A single onClick handles the back button, the four action buttons and the reload footer,
 * dispatching on view id.
 */
public class OrderDetailActivity extends BaseNotifActivity implements View.OnClickListener {
	
	/**
	 * Result codes for defaultHandler after a status change succeeds. They sit below 1000, so they
	 * don't collide with the shared codes 1000-1004 that both handlers also receive.
	 */
	private static final int MSG_CANCEL_SUCCESS = 1;
	private static final int MSG_AGREE_SUCCESS = 2;
	private static final int MSG_REJECT_SUCCESS = 3;
	private static final int MSG_OPEN_SUCCESS = 4;
	
	private String orderId;
	
	/**
	 * Set true when a request starts. Every handler dispatch clears it at the end, and so does
	 * cancelling the progress dialog. Worker threads post their result only while it is true, and
	 * the reload footer starts a new fetch only while it is false.
	 */
	private boolean isRequesting = false;
	private View contentLayout;
	private View loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private ClientController controller;
	private Button button01;
	private Button button02;
	private Button button03;
	private Button button04;
	private Button backBtn;
	private TextView state;
	private ProgressDialog dialog;
	private String userId;
	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private TextView textView05;
	private TextView textView06;
	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;
	
	/**
	 * Only the id is set before the fetch. getData's worker thread writes every other field, and
	 * dataToView and the do* methods read them on the UI thread after the 1003 result.
	 */
	private Order order=new Order();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		controller=ClientController.getController(this);
		// Read from the "config" preferences, with an empty-string fallback. It becomes the uid of
		// the type-3 session built after a successful open, and of sessions built in sendMessage.
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		userId = preferences.getString("userid", "");
		
		Intent intent=this.getIntent();
		String id=intent.getStringExtra("id");
		order.setId(id);
		
		initViews();
		setListener();
		// Must run after initViews and setListener, because myHandler writes to the loading views
		// and the footer text must already be clickable for a retry.
		getData();

	}

	private void initViews() {
		contentLayout = this.findViewById(R.id.scrollView);
		loadingLayout = this.findViewById(R.id.loading_layout);
		// The footer text also works as the retry control; onClick matches its id
		// listview_foot_more.
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		// Content stays hidden and the loading footer stays visible until a 1003 result swaps
		// them.
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		
		button01=(Button) findViewById(R.id.button01);
		button02=(Button) findViewById(R.id.button02);
		button03=(Button) findViewById(R.id.button03);
		button04=(Button) findViewById(R.id.button04);
		backBtn=(Button) findViewById(R.id.back_button);
		state=(TextView) findViewById(R.id.state);
		
		textView01=(TextView) findViewById(R.id.textView01);
		textView02=(TextView) findViewById(R.id.textView02);
		textView03=(TextView) findViewById(R.id.textView03);
		textView04=(TextView) findViewById(R.id.textView04);
		textView05=(TextView) findViewById(R.id.textView05);
		textView06=(TextView) findViewById(R.id.textView06);
		
		layout01=(LinearLayout) findViewById(R.id.layout01);
		layout02=(LinearLayout) findViewById(R.id.layout02);
		layout03=(LinearLayout) findViewById(R.id.layout03);
		layout04=(LinearLayout) findViewById(R.id.layout04);
		layout05=(LinearLayout) findViewById(R.id.layout05);
		layout06=(LinearLayout) findViewById(R.id.layout06);

	}
	
	@SuppressLint("SimpleDateFormat")
	private void dataToView(){
		
		
		textView01.setText(order.getId());
		textView02.setText(order.getBrName());
		textView03.setText(order.getYsName());
		textView04.setText(getString(R.string.detail_head_blank)+order.getContent());
		
		
		// sdf parses the server timestamps in "yyyy-MM-dd HH:mm:ss" form, and sdf2 reformats them
		// as the date part only. If parsing fails, the catch leaves st empty, so the row shows
		// blank text.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd");
		

		// type 0: VIP membership, 2: extra appointment, 1: paid consultation
		if(order.getType()==0){
			// Indexed by the duration string parsed as an int, so "2" selects the third entry,
			// R.string.yuan_yue. A non-numeric value or one outside 0-4 throws at the setText
			// below, and that throw is not caught here.
			int[] danwei={R.string.yuan_chi,R.string.yuan_zhou,R.string.yuan_yue,R.string.yuan_bannian,R.string.yuan_nian};
			String st = "";
			System.out.println("starttime------------->"+order.getStartTime());
			try {

				Date date=sdf.parse(order.getStartTime());
				Date date2=sdf.parse(order.getEndTime());
				// Both dates are joined with a single "-" into a range such as
				// start-date-end-date.
				st=sdf2.format(date).toString()+"-"+sdf2.format(date2).toString();
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			textView06.setText(st);
			textView05.setText(order.getPrice()+getString(danwei[Integer.parseInt(order.getDuration())]));
			
		}else if(order.getType()==2){
			textView05.setText(order.getPrice()+getString(R.string.yuan_jiahao));
			// For types 1 and 2, the sixth row is relabelled create_time and shows the order_time
			// date instead of a start-end range.
			TextView title06=(TextView) findViewById(R.id.title06);
			title06.setText(R.string.create_time);
			String st = "";
			try {
				Date date=sdf.parse(order.getTime());
				st=sdf2.format(date).toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			textView06.setText(st);
			// Only the label changes here. The visibility block below still decides whether
			// button01 is shown, so for type 2 it appears only in state 1.
			button01.setText(R.string.direct_plus);
		}else if(order.getType()==1){
			textView05.setText(order.getPrice()+getString(R.string.yuan));
			TextView title06=(TextView) findViewById(R.id.title06);
			title06.setText(R.string.create_time);
			String st = "";
			try {
				Date date=sdf.parse(order.getTime());
				st=sdf2.format(date).toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			textView06.setText(st);
		}
		
		
		// Resets all buttons to hidden and the state label to visible before choosing. dataToView
		// runs again on the same views after each action, so buttons from the previous state would
		// otherwise stay on screen.
		button01.setVisibility(View.GONE);
		button02.setVisibility(View.GONE);
		button03.setVisibility(View.GONE);
		button04.setVisibility(View.GONE);
		state.setVisibility(View.VISIBLE);
		
		// State 1 is the only state that shows actions, buttons 01-03, and it hides the text
		// label. Every other state keeps the buttons hidden and sets a label.
		if(order.getState()==1){
			state.setVisibility(View.GONE);
			button01.setVisibility(View.VISIBLE);
			button02.setVisibility(View.VISIBLE);
			button03.setVisibility(View.VISIBLE);
			
		}else if(order.getState()==1){
			button04.setVisibility(View.GONE);

		}else
		if(order.getState()==2){
			state.setText(R.string.order_cancel);
		}else
		if(order.getState()==3){
			state.setText(R.string.order_argee);
		}else
		if(order.getState()==4){
			state.setText(R.string.order_reject);
		}else
		if(order.getState()==5){
			// In state 5, only types 0 and 2 set a label. For type 1 the label keeps whatever text
			// it already had.
			if(order.getType()==0){
				state.setText(R.string.order_open);
			}else if(order.getType()==2){
				state.setText(R.string.done_plus);
			}
		}else
		if(order.getState()==6){
			state.setText(R.string.order_overdue);
		}else
		if(order.getState()==7){
			state.setText(R.string.order_pay);
		}else
		if(order.getState()==8){
			state.setText(R.string.order_bill);
		}
		
		// pending or agreed orders older than one day are shown as overdue
		if(order.getState()==1 || order.getState()==3){
			// 86400000 ms is 24 × 60 × 60 × 1000. An order time 25 hours back gives a difference
			// of 90,000,000, which is more than the limit, so the buttons are hidden again and the
			// label reads order_overdue.
			if(System.currentTimeMillis()-TimeUtils.toMilliseconds(order.getTime())>86400000L){
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				button03.setVisibility(View.GONE);
				button04.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				state.setText(R.string.order_overdue);
			}
		}
		
		
	}
	
	/**
	 * Every control routes to this activity's onClick.
	 */
	private void setListener() {
		loadingTextView.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
		button04.setOnClickListener(this);
		backBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.back_button:
			// RESULT_OK is returned whether or not anything changed on this screen.
			setResult(RESULT_OK);
			finish();
			break;
		
		case R.id.button01:
			if(order.getType()==0){
				// The raw start and end strings have '-' replaced by '/' and are joined with '-'.
				// The duration is parsed to an int, which showOpenDialog uses as an index into
				// R.array.duration.
				String time=order.getStartTime().replace("-", "/")+"-"+order.getEndTime().replace("-", "/");
				showOpenDialog(order.getBrName(), Integer.parseInt(order.getDuration()), time);
			}else{
				// Types 1 and 2 both use the plus dialog. Both dialogs confirm through doOpen,
				// which requests status 5.
				showPlusDialog(order.getBrName());
			}
			break;
		case R.id.button02:
			showAgreeDialog();
			break;
		case R.id.button03:
			showRejectDialog();
			break;
		case R.id.button04:
			showCancelDialog();
			break;
			
		case R.id.listview_foot_more:
			// A retry is ignored while a fetch is in flight. Otherwise it restores the loading
			// text and spinner that an error case replaced.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;

		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event, with repeat count 0, sets the result and finishes. The
		// event is still passed to super in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}

	private void getData(){
		// When offline, code 1000 is sent straight away, without setting isRequesting or
		// scheduling the timeout.
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// If no result arrives within 20000 ms, timeout dispatches 1001. Any result that
			// reaches myHandler removes this pending callback.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				public void run() {
					super.run();
					// The message starts as a 1004 carrying the generic cannot-connect text. A
					// null result, or a code other than 2, leaves it as a server error; a code
					// other than 2 replaces the text with the server's desc.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpMessageService.getOrderDetail(order.getId());
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							// A code of 2 counts as success. Any missing key makes getString or
							// getInt throw JSONException, which the catch turns into 1002 with the
							// exception as obj.
							if (jo.getInt("code") == 2) {
								JSONObject resObj=jo.getJSONObject("result");
								order.setDuration(resObj.getString("vip_duration"));
								order.setStartTime(resObj.getString("start_time"));
								order.setEndTime(resObj.getString("end_time"));
								order.setBrName(resObj.getString("br_name"));
								order.setYsName(resObj.getString("ys_name"));
								order.setPrice(resObj.getString("service_price"));
								order.setContent(resObj.getString("serice_content"));
								order.setTime(resObj.getString("order_time"));
								order.setState(resObj.getInt("state"));
								order.setBrId(resObj.getString("br_id"));
								order.setYsId(resObj.getString("ys_id"));
								order.setBrImg(resObj.getString("br_url"));
								order.setYsImg(resObj.getString("ys_url"));
								order.setType(resObj.getInt("type"));
								msg.what = 1003;
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already fired and cleared isRequesting, this late result
					// is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	// 1000: no connection, 1001: timeout, 1002: exception, 1003: success, 1004: server error
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// The toast shows only while isRequesting is true. A timeout that fires after a
				// result was handled finds it already cleared and stays silent.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// Only code 1002 carries an Exception in obj, so the cast holds for messages built
				// by getData.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
				
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast(msg.obj + "");
				}
				break;
			case 1003:
				// Fields are filled before the content is revealed, so the placeholder layout
				// never shows.
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Dispatches on myHandler directly, not through the queue. Because it was posted with
	 * postDelayed on that handler, it already runs on that handler's thread.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.dispatchMessage(msg);
		}
	};
	
	private void showToast(String message) {
		Toast toast = Toast.makeText(OrderDetailActivity.this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void showRejectDialog(){
		 // The negative button has no listener and only closes the dialog. The positive button
		 // sends the reject request.
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
	        builder.setTitle(R.string.reject_order);
	        builder.setMessage(getString(R.string.reject_order_message));
	        builder.setNegativeButton(R.string.cancel, null);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                doReject(order.getId());
	            }
	        });
	        builder.show();
	}
	
	private void showOpenDialog(String brName,int duration,String time){
		// The duration picks a label from R.array.duration, and then the order's br name, that
		// label and the time range fill direct_on_message.
		String[] durations=getResources().getStringArray(R.array.duration);
		String message=String.format(getString(R.string.direct_on_message), brName,durations[duration],time);
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
	        builder.setTitle(R.string.direct_on);
	        builder.setMessage(message);
	        builder.setNegativeButton(R.string.cancel, null);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                doOpen(order.getId());
	            }
	        });
	        builder.show();
	}
	
	private void showPlusDialog(String brName){
		// The plus dialog also confirms with doOpen, so it requests the same status 5 as the open
		// dialog.
		String message=String.format(getString(R.string.direct_on_plus), brName);
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
	        builder.setTitle(R.string.direct_plus);
	        builder.setMessage(message);
	        builder.setNegativeButton(R.string.cancel, null);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                doOpen(order.getId());
	            }
	        });
	        builder.show();
	}
	
	private void showAgreeDialog(){
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
	        builder.setTitle(R.string.online_pay);
	        builder.setMessage(getString(R.string.online_pay_message));
	        builder.setNegativeButton(R.string.cancel, null);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                doAgree(order.getId());
	            }
	        });
	        builder.show();
	}
	
	private void showCancelDialog(){
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
	        builder.setTitle(R.string.cancel_order);
	        builder.setMessage(getString(R.string.cancel_order_message));
	        builder.setNegativeButton(R.string.cancel, null);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                doCancel(order.getId());
	            }
	        });
	        builder.show();
	}
	
	/**
	 * Stores the dialog in the field so defaultHandler can dismiss it. If it is cancelled, the
	 * cancel listener drops the timeout and clears isRequesting, so the worker's later result is
	 * not posted. Each do* caller passes false for cancelable.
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
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Nulls the field after dismissing, so a second call returns false. defaultHandler calls it
	 * for every message, including the offline 1000 case where no dialog was created.
	 */
	private boolean dismissProgressDialog(){
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}else{
			return false;
		}
	}
	
/**
 * Receives the results of the status-change requests. Every message first cancels defaultTimeout
 * and dismisses the progress dialog, then acts on its code.
 */
private final Handler defaultHandler = new Handler() {
		
		@SuppressLint("ShowToast")
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch(msg.what){
			
			case MSG_CANCEL_SUCCESS:
				// The local state is set to the status that doCancel sent (2), and the screen is
				// redrawn without fetching again. The next three cases do the same with 3, 4 and
				// 5.
				order.setState(2);
				dataToView();
				break;
			case MSG_AGREE_SUCCESS:
				order.setState(3);
				dataToView();
				// After agreeing, a type-8 message is sent to the order's br id, and then the
				// activity closes with RESULT_OK.
				sendPayMessage(getApplicationContext());
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_REJECT_SUCCESS:
				order.setState(4);
				dataToView();
				String message=getString(R.string.i_am_sorry_reject_order);
				// Sends the i_am_sorry_reject_order text to the order's br contact before closing.
				HttpMessageService.sendTextMessage(getApplicationContext(), order.getBrId(), order.getBrName(), order.getBrImg(), message);
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_OPEN_SUCCESS:
				order.setState(5);
				dataToView();
				if(order.getType()==0){
					String mg=getString(R.string.i_open_you_vip);
					HttpMessageService.sendTextMessage(getApplicationContext(), order.getBrId(), order.getBrName(), order.getBrImg(), mg);
					
					// These bundle values exist only because doOpen adds them for type 0, the same
					// type this branch checks.
					String sid=msg.getData().getString("group_id");
					String name=msg.getData().getString("group_name");
					String img=msg.getData().getString("group_img");
					SessionDB recentDB=new SessionDB(getApplicationContext());
					// Looks up an existing type-3 session for this group. If there is none, it
					// builds one with zero unread and passes it to the chat screen without saving
					// it here. This branch opens the main and chat screens and does not finish
					// this activity.
					Session session=recentDB.get(userId, sid, 3);
					if(session==null){
						session=new Session();
						session.setUid(userId);
						session.setSid(sid);
						session.setName(name);
						session.setImg(img);
						session.setTime(System.currentTimeMillis());
						session.setType(3);
						session.setUnread(0);
					}
					controller.goMainActivity(OrderDetailActivity.this);
					controller.goChatActivity(OrderDetailActivity.this, session);
				}else{
					// Types other than 0 send the i_plus_for_you text and close with RESULT_OK.
					String mg=getString(R.string.i_plus_for_you);
					HttpMessageService.sendTextMessage(getApplicationContext(), order.getBrId(), order.getBrName(), order.getBrImg(), mg);
					setResult(RESULT_OK);
					finish();
				}
				break;
				
			// The shared error codes only show toasts here; unlike myHandler, there are no loading
			// views to reset.
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null) {
					showToast(msg.obj + "");
				}
				break;
			
			}
			isRequesting = false;
		}
	};
	/**
	 * Same pattern as timeout, but reported to defaultHandler, which also dismisses the progress
	 * dialog.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.dispatchMessage(msg);
		}
	};
	
	/**
	 * Requests status 2. The dialog is shown and isRequesting set before the thread starts, so the
	 * worker's isRequesting check already sees true.
	 */
	private void doCancel(final String orderId){
		if(NetworkUtils.isNetworkConnected(OrderDetailActivity.this)){
			getDefaultProgressDialog(getString(R.string.canceling_order),false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg=new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpMessageService.changeOrderStatus(order.getId(), String.valueOf(2), order.getBrName(), order.getYsName());
						if(result!=null){
							JSONObject obj=new JSONObject(result);
							if(obj.getInt("code")==2){
								// changeStatus 1 means the server applied the change. Any other
								// value keeps code 1004 with the cancel_failure text.
								if(obj.getJSONObject("result").getInt("changeStatus")==1){
									msg.what=MSG_CANCEL_SUCCESS;
								}else{
									msg.obj=getString(R.string.cancel_failure);
								}
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doAgree(final String orderId){
		if(NetworkUtils.isNetworkConnected(OrderDetailActivity.this)){
			getDefaultProgressDialog(getString(R.string.doing),false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg=new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						// Requests status 3 and reports MSG_AGREE_SUCCESS when changeStatus is 1,
						// or do_failure otherwise.
						String result = HttpMessageService.changeOrderStatus(order.getId(), String.valueOf(3),order.getBrName(), order.getYsName());
						if(result!=null){
							JSONObject obj=new JSONObject(result);
							if(obj.getInt("code")==2){
								if(obj.getJSONObject("result").getInt("changeStatus")==1){
									msg.what=MSG_AGREE_SUCCESS;
								}else{
									msg.obj=getString(R.string.do_failure);
								}
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doReject(final String orderId){
		if(NetworkUtils.isNetworkConnected(OrderDetailActivity.this)){
			getDefaultProgressDialog(getString(R.string.doing),false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg=new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						// Requests status 4 and reports MSG_REJECT_SUCCESS when changeStatus is 1,
						// or do_failure otherwise.
						String result = HttpMessageService.changeOrderStatus(order.getId(), String.valueOf(4),order.getBrName(), order.getYsName());
						if(result!=null){
							JSONObject obj=new JSONObject(result);
							if(obj.getInt("code")==2){
								if(obj.getJSONObject("result").getInt("changeStatus")==1){
									msg.what=MSG_REJECT_SUCCESS;
								}else{
									msg.obj=getString(R.string.do_failure);
								}
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doOpen(final String orderId){
		if(NetworkUtils.isNetworkConnected(OrderDetailActivity.this)){
			getDefaultProgressDialog(getString(R.string.doing),false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg=new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						// Requests status 5, the status used both to open a type-0 order and to
						// add a type-2 order.
						String result = HttpMessageService.changeOrderStatus(order.getId(), String.valueOf(5),order.getBrName(), order.getYsName());
						if(result!=null){
							JSONObject obj=new JSONObject(result);
							if(obj.getInt("code")==2){
								if(obj.getJSONObject("result").getInt("changeStatus")==1){
									if(order.getType()==0){
										Bundle bundle=new Bundle();
										// For type 0, the group fields come from result.result in
										// the response. A missing key throws, which ends as 1002
										// even after changeStatus was 1.
										bundle.putString("group_id", obj.getJSONObject("result").getJSONObject("result").getString("group_id"));
										bundle.putString("group_name", obj.getJSONObject("result").getJSONObject("result").getString("group_name"));
										bundle.putString("group_img", obj.getJSONObject("result").getJSONObject("result").getString("group_img"));
										msg.setData(bundle);
									}
									msg.what=MSG_OPEN_SUCCESS;
								}else{
									msg.obj=getString(R.string.do_failure);
								}
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=1002;
					}
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
/**
 * Reuses or builds a type-0 session with to_id, stores an outgoing type-1 text item locally,
 * updates the session's last message and time, saves it, and then sends the item through
 * HttpMessageService.
 */
private void sendMessage(String to_id,String to_name, String to_img,String msg) {
		
		getResources().getStringArray(R.array.duration);
		
		String userName = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
		String headImg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
		SessionDB sessionDB = new SessionDB(getApplicationContext());
		MessageDB messageDB = new MessageDB(getApplicationContext());

		Session session = sessionDB.get(userId, to_id,0);
		if (session == null) {
			session = new Session();
			session.setUid(userId);
			session.setSid(to_id);
			session.setName(to_name);
			session.setImg(to_img);
			// New session and item times add the client context's getErrorTime offset to the
			// device clock. The session time set further down uses the plain device clock.
			session.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
			session.setType(0);
		}

		MsgItem item = new MsgItem();
		item.setUid(session.getUid());
		item.setSid(session.getSid());
		item.setType(1);
		item.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
		item.setIncome(false);
		item.setMid(ChatUtils.getMessageId());
		item.setState(1);
		item.setSender(userId);
		item.setName(userName);
		item.setImg(headImg);
		item.setMsg(msg);
		messageDB.insert(item);

		session.setMsg(item.getMsg());
		session.setTime(System.currentTimeMillis());
		sessionDB.save(session);
		
		HttpMessageService.sendMessage(getApplicationContext(), session, item);
	}
	
	/**
	 * Works like sendMessage, but targets the order's br contact and builds a type-8 item. The
	 * userId read here is a local that shadows the field.
	 */
	private void sendPayMessage(Context context) {
		String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		String userName = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
		String headImg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
		SessionDB sessionDB = new SessionDB(context);
		MessageDB messageDB = new MessageDB(context);

		Session session = sessionDB.get(userId, order.getBrId(),0);
		if (session == null) {
			session = new Session();
			session.setUid(userId);
			session.setSid(order.getBrId());
			session.setName(order.getBrName());
			session.setImg(order.getBrImg());
			session.setTime(System.currentTimeMillis());
			session.setType(0);
		}

		// type 8: payment link message
		MsgItem item = new MsgItem();
		item.setUid(session.getUid());
		item.setSid(session.getSid());
		item.setType(8);
		item.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
		item.setIncome(false);
		item.setMid(ChatUtils.getMessageId());
		item.setState(1);
		item.setSender(userId);
		item.setName(userName);
		item.setImg(headImg);
		item.setMsg(getString(R.string.i_argee_you_order));
		// The order id travels in the item's extra field with the i_argee_you_order text.
		item.setExtra(order.getId());
		messageDB.insert(item);

		session.setMsg(item.getMsg());
		session.setTime(System.currentTimeMillis());
		sessionDB.save(session);
		
		HttpMessageService.sendMessage(context, session, item);
	}
}
