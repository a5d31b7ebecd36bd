/*
 * Shows a pull-to-refresh list of medical records for the user whose id arrives in the intent, and
 * loads them in pages of ten on a background thread. getData starts a request and arms a 30-second
 * timeout. The worker thread reports its outcome to myHandler as a message code, and the handler
 * updates the list, footer and paging window, then clears isRequesting. Pulling down resets to the
 * first page, scrolling the footer into view loads the next page, and a successful result from
 * request code 8 or 17 calls the list's clickRefresh.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MedicalRecordAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMedicalRecordsActivity extends BaseNotifActivity implements
		View.OnClickListener {
	
	private static String TAG = MyMedicalRecordsActivity.class.getSimpleName();
	
	private Button back_button, add_button;
	
	private View time_line;
	
	private boolean isResume = false;
	
	private PullToRefreshListview listView;
	
	private View loadMoreView,empty;
	
	private ProgressBar foot_progress;

	private TextView foot_more;
	
	private MedicalRecordAdapter adapter;
	
	/**
	 * Total record count reported by the server, overwritten on each successful page; while it
	 * exceeds start, more pages remain to load.
	 */
	private int totalCount = 0;
	
	private String id,userId;
	
	private final int ROW_COUNT = 10;
	
	/**
	 * Zero-based index window of the next page to fetch; the page number sent is start / ROW_COUNT
	 * + 1, so start 20 requests page 3.
	 */
	private int start = 0,end = 9;
	
	private List<MedicalRecord> list = new ArrayList<MedicalRecord>();
	
	private ClientController controller;
	
	/**
	 * Set by getData and cleared only at the end of handler dispatch; it blocks overlapping loads
	 * and refreshes, and lets a worker that finishes after its timeout was handled drop its
	 * message.
	 */
	private boolean isRequesting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_medical_records);
		CommonApp.getInstance().addActivity(this);
		id = getIntent().getStringExtra("id");
		controller = ClientController.getController(getApplicationContext());
		// Mode 0 is MODE_PRIVATE; a missing "userid" yields "", so userId is never null for the
		// comparison in initViews.
		SharedPreferences mySharedPreferences = MyMedicalRecordsActivity.this.getSharedPreferences("config", 0);  
		userId = mySharedPreferences.getString("userid", "");
		initViews();
		setListener();
		// The adapter must exist before getData, because every handler branch calls
		// adapter.notifyDataSetChanged.
		setAdapter();
		getData();
	}

	private void initViews(){
		add_button = (Button) findViewById(R.id.add_button);
		back_button = (Button) findViewById(R.id.back_button);
		time_line = findViewById(R.id.time_line);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer is disabled so it acts only as a load-more indicator, not as a selectable
		// row.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = findViewById(R.id.empty);
		// If the intent carried no id, equals returns false and the add button is hidden as well.
		if(!userId.equals(id)){
			add_button.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes, so a held key does not repeat; the event still goes to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.add_button:
			controller.goAddMedicalRecordActivity(this, userId);
			break;
		}
		
	}

	private void showToast(String text) {
		// Toasts are suppressed while paused; onResume and onPause keep this flag current.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text,
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume() {
		this.isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		this.isResume = false;
		super.onPause();
	}

	private void setListener(){
		add_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// the pull-to-refresh header occupies position 0
				int position = arg2 - 1;
				// The bounds check also drops taps on the footer row, whose adjusted position
				// equals list.size().
				if(position >= 0 && position < list.size()){
					controller.goMedicalRecordDetailActivity(MyMedicalRecordsActivity.this,list.get(position));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Loads more only when idle and the server reported more records than already
				// fetched; with totalCount still 0, nothing loads before the first success.
				if(!isRequesting && totalCount > start){
					boolean scrollEnd = false;
					try {
						// getPositionForView can fail if the footer is not attached; that case
						// counts as not at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
						e.printStackTrace();
					}
					if (scrollEnd) {
						empty.setVisibility(View.GONE);
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}	
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh is ignored while a request is in flight; without network the current
				// rows are kept and the no-connection message is sent.
				if(!isRequesting){
					empty.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if(NetworkUtils.isNetworkConnected(getApplicationContext())){
						list.clear();
						adapter.notifyDataSetChanged();
						// Resets the window to the first page before reloading.
						start = 0;
						end = 9;
						getData();
					}else{
						myHandler.sendEmptyMessage(IM_NETWORK_UNCONNECTED);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	private void setAdapter(){
		adapter = new MedicalRecordAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The handler removes this timeout on any message it handles, so it fires only if the
			// worker never reports.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message defaults to 1004 with a connection error text, which is what is
					// sent if the response is null; a non-2 code keeps 1004 but replaces the text
					// with the server's desc.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String response = HttpCaseService.findCase(
								id,
								String.valueOf(start / ROW_COUNT + 1),
								String.valueOf(ROW_COUNT));
						if (response != null) {
							JSONObject result = new JSONObject(response);
							// Only code 2 is treated as success.
							if(result.getInt("code") == 2){
								totalCount = result.getJSONObject("result").getInt("total");
								JSONArray array = result.getJSONObject("result").getJSONArray("caseList");
								List<MedicalRecord> records = new ArrayList<MedicalRecord>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									MedicalRecord data = new MedicalRecord();
									data.setId(obj.getString("id"));
									data.setUserId(obj.getString("user_id"));
									data.setUserName(obj.getString("user_name"));
									data.setUserImg(obj.getString("user_img"));
									data.setWriterId(obj.getString("writer_id"));
									data.setWriterName(obj.getString("writer_name"));
									data.setWriterImg(obj.getString("writer_img"));
									data.setTime(obj.getString("d_time"));
									data.setContent(obj.getString("content"));
									// These optional fields fall back to defaults through
									// JsonUtils, while the getString/getJSONObject calls above
									// throw on a missing key and send the whole page down the 1002
									// path.
									data.setType(JsonUtils.getJSONInt(obj, "type", 0));
									data.setIdcard(JsonUtils.getJSONString(obj, "idcard"));
									data.setReportId(JsonUtils.getJSONString(obj, "ck_ichid"));
									JSONArray files = obj.getJSONObject("casefile").getJSONArray("files");
									for (int j = 0; j < files.length(); j++) {
										JSONObject file = files.getJSONObject(j);
										int type = file.getInt("type");
										// type 0 is an image, anything else an attachment
										if(type == 0){
											data.getImgs().add(file.getString("url"));
										}else{
											Attachment attachment = new Attachment();
											attachment.setType(type);
											attachment.setUrl(file.getString("url"));
											attachment.setName(file.getString("file_name"));
											attachment.setSize(file.getLong("size"));
											data.getAttachments().add(attachment);
										}
									}
									records.add(data);
								}
								msg.obj = records;
								msg.what = 1003;
							}else{
								msg.obj = result.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including malformed JSON or an interrupted sleep, becomes
						// 1002 carrying the exception, whose message the handler appends to the
						// toast.
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already been handled, isRequesting is false and the late
					// result is discarded.
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(IM_NETWORK_UNCONNECTED);
		}
	}
	
	private static final int IM_NETWORK_UNCONNECTED = 1000;
	
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Messages carrying a callback come from the posted timeout runnable; they must not
			// touch state here, because that runnable then sends its own 1001.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Every message but the posted timeout runnable cancels the pending timeout, whatever
			// its type.
			removeCallbacks(timeout);
			switch (msg.what) {
				// Network unavailable: the footer is made visible again and shows the retry text.
				case IM_NETWORK_UNCONNECTED:
				{
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					loadMoreView.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.no_connection));
				}
					break;
				case 1001:
				{
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// isRequesting is still true here, because it is cleared only after the
					// switch, so the timeout toast appears unless the request was already
					// finished.
					if(isRequesting){
						showToast(getString(R.string.connection_timeout));
					}
				}
					break;
				case 1002:
				{
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				}
					break;
				case 1003:
				{
					// The page is appended and the window advances by ROW_COUNT; with totalCount
					// 25, pages leave start at 10, 20, then 30, and the last page clears the
					// footer because 25 <= 30.
					list.addAll((List<MedicalRecord>) msg.obj);
					start = end + 1;
					end = end + ROW_COUNT;
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					if(totalCount <= start){
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					}else{
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}
					// The empty view appears only when the accumulated list, not just this page,
					// has no records.
					if (list.size() == 0) {
						time_line.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
					} else {
						time_line.setVisibility(View.VISIBLE);
						empty.setVisibility(View.GONE);
					}
				}
					break;
				case 1004:
				{
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					if(msg.obj != null){
					    showToast(((String)msg.obj));
					}
				}
					break;
			}
			// Clearing the flag here, after every handled message, allows the next load or
			// refresh.
			isRequesting = false;
		}
	};
	
	/**
	 * The 30-second timeout reports code 1001 through the handler as an ordinary message.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 8 and 17 are handled identically: on RESULT_OK the list's clickRefresh is
		// called.
		switch (requestCode) {
		case 8:
			{
				if(resultCode == Activity.RESULT_OK){
					listView.clickRefresh();
				}
			}
			break;
		case 17:
		{
			if(resultCode == Activity.RESULT_OK){
				listView.clickRefresh();
			}
		}
		break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
