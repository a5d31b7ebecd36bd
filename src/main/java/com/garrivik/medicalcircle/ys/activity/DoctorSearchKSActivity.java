/*
 * Shows a list of departments, each with a list of professions, loaded once when the screen is
 * created and shown in a pull-to-refresh list. onCreate builds the views, adapter and listeners,
 * then getData runs an unfiltered doctor search on a background thread, parses the JSON and posts
 * the outcome to myHandler on the main thread. A 30-second timeout Runnable and the isRequesting
 * flag let the first of the timeout or the reply close the request and update the footer. Tapping
 * a row opens a popup half the display wide at the right side of the window.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorKSAdapter;
import com.garrivik.bean.DoctorKS;
import com.garrivik.bean.KSClassification;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生搜索条件选择分组页
 * 
 */
public class DoctorSearchKSActivity extends Activity {
	private Context context;
	/**
	 * True only between onResume and onPause; showToast checks it so no toast is shown while the
	 * screen is not in front.
	 */
	private boolean isResume = false;

	private PullToRefreshListview listView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private View loadMoreView;
	/**
	 * Set when a request starts and cleared by myHandler after it handles any result message; the
	 * worker thread checks it so a reply that arrives after the timeout is dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Backing list shared with the adapter; only myHandler adds to it, on the main thread, and
	 * then calls notifyDataSetChanged.
	 */
	private List<DoctorKS> list;
	private DoctorKSAdapter adapter;
	/**
	 * Holds the most recent popup; each row tap builds a new one.
	 */
	private PopupWindow pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_doc_ks);
		CommonApp.getInstance().addActivity(DoctorSearchKSActivity.this);
		context = this.getApplicationContext();

		// Order matters: listView must exist before the adapter is attached, and the list must
		// exist before getData's reply is added to it.
		initViews();
		setAdapter();
		setListener();
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResume = false;
	}
	
	/**
	 * Writes half the display width into the list's layout params, e.g. a 1080 px display gives
	 * 540; it runs from initViews, before the first layout pass.
	 */
	private void setListViewWidth() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		layoutParams.width = width / 2;
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// Footer row holding the progress spinner and the retry or loading text that myHandler
		// updates.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		setListViewWidth();
	}



	private void setAdapter() {
		list = new ArrayList<DoctorKS>();
		adapter = new DoctorKSAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * 
	 * 设置相关控件的事件监听
	 */
	private void setListener() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				WindowManager wm = (WindowManager) DoctorSearchKSActivity.this
						.getSystemService(Context.WINDOW_SERVICE);

				wm.getDefaultDisplay().getWidth();
				wm.getDefaultDisplay().getHeight();

				int[] location = new int[2];
				view.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
				System.out.println("getLocationInWindow:" + location[0] + ","
						+ location[1]);
				int first = listView.getFirstVisiblePosition();
				int total = position - first;
				System.out.println("total------>" + total);
				// Gravity.RIGHT with zero offsets places the popup at the right edge of the
				// window; the tapped view supplies the window to attach to.
				initPopWindow(view, Gravity.RIGHT, 0, 0);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	/**
	 * 弹出窗口
	 * @param view
	 * @param gravity
	 * @param xoff
	 * @param yoff
	 */
	private void initPopWindow(View view, int gravity, int xoff, int yoff) {
		WindowManager wm = (WindowManager) DoctorSearchKSActivity.this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		wm.getDefaultDisplay().getHeight();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View prView = inflater.inflate(R.layout.popupwindow, null);
		// Created full width, then narrowed to half the display width, e.g. 720 px gives 360.
		pw = new PopupWindow(prView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(true);
		pw.setWidth(width / 2);
		pw.showAtLocation(view, gravity, xoff, yoff);
	}

	/**
	 * 提示信息
	 * 
	 * @param text
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}


	/**
	 * 取得数据
	 */
	private void getData() {
		// With no network no thread starts; message 1000 goes straight to myHandler, which shows
		// the retry footer and a no-connection toast.
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The timeout is armed before the thread starts; myHandler removes it when any result
			// message arrives.
			myHandler.postDelayed(timeout, 1000 * 30);
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					// Starts as 1004 with a cannot-connect text, so a null reply from searchDoctor
					// still ends the request with a toast.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = DoctorSearchKSActivity.this
							.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// All four search filters are null, so the search is unfiltered.
						String result = HttpSearchService.searchDoctor(null,
								null, null, null);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 counts as success; any other code keeps what 1004 and
							// shows the server's desc text instead.
							if (code == 2) {
								JSONArray resArray = obj
										.getJSONArray("deptList");
								List<DoctorKS> loaded = new ArrayList<DoctorKS>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									DoctorKS item = new DoctorKS();
									List<KSClassification> listKS = new ArrayList<KSClassification>();
									item.setId(resObj.getInt("dept_id"));
									item.setName(resObj.getString("name"));
									
									// Each department's professions are read from the top-level
									// professionList array of the response.
									JSONArray resObjArray = obj
											.getJSONArray("professionList");
									for (int j = 0; j < resObjArray.length(); j++) {
										JSONObject resObj2 = resObjArray
												.getJSONObject(j);
										KSClassification ks = new KSClassification();
										ks.setId(resObj2.getInt("profession_id"));
										ks.setName(resObj2.getString("profession"));
										listKS.add(ks);
									}
									item.setList(listKS);
									loaded.add(item);
								}

								// The whole parsed list travels in msg.obj so the adapter's list
								// is only changed on the main thread.
								msg.obj = loaded;
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already been handled, isRequesting is false and this late
					// result is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			};
			thread.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Posted with postDelayed; when it runs it sends a separate 1001 message, which is the one the
	 * switch handles.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Every message but the posted timeout Runnable, which only sends 1001, first cancels
			// the pending timeout and ends with isRequesting = false, so one message closes one
			// request.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			this.removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// 显示无网络
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Shows the timeout toast only if no other message has closed the request first.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Appends rather than replaces; in this class getData runs only from onCreate, so
				// the list is filled once.
				list.addAll((List<DoctorKS>) msg.obj);
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				// Passes a last-updated label: the update text followed by the current local date
				// and time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};


}
