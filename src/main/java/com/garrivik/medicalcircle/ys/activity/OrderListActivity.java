/*
 * Shows the signed-in user's orders from the server under three tabs: every order, orders with
 * status 8, and orders with status 7, plus the summed price of all orders. getData checks the
 * network and runs the request on a worker thread with a 30-second timeout. The worker parses the
 * reply into fresh lists and posts them to myHandler, which swaps them into the shared lists on
 * the main thread and then redraws. The isRequesting flag ties the request, the timeout and the
 * tab buttons together. The footer's reload text restarts the same cycle.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.OrderListAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Order;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListActivity extends BaseNotifActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = OrderListActivity.class.getSimpleName();

	private ClientController controller;

	/**
	 * True only between onResume and onPause; showToast checks it so toasts appear only while the
	 * screen is in front.
	 */
	private boolean isResume = false;

	private Button back_button;

	private int totalCount = 0;// 总记录数
	/**
	 * Chooses both the title and the server call in getData: TYPE_ALL and TYPE_OUTSTANDING both
	 * fetch every order.
	 */
	private int type;
	private static final int TYPE_CURRENT = 0;
	private static final int TYPE_HISTORY = 1;
	private static final int TYPE_OUTSTANDING = 2;
	private static final int TYPE_ALL = 3;

	private ListView listView;
	private OrderListAdapter adapter;
	/**
	 * list, billList and payList are filled only on the main thread by the Runnable built in
	 * getData, and the adapter is pointed at one of them according to tabPosition.
	 */
	private List<Order> list;
	private List<Order> billList;
	private List<Order> payList;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private TextView empty;
	private TextView textView;

	private final int ROW_COUNT = 10;
	private int start = 0;
	/**
	 * start and end form a page window that each successful load moves forward by ROW_COUNT, e.g.
	 * 0..9 becomes 10..19.
	 */
	private int end = ROW_COUNT - 1;// 分页

	/**
	 * Set when a request starts and cleared after myHandler has handled any message; a worker
	 * result that arrives after the timeout finds it false and is dropped.
	 */
	private boolean isRequesting = false;

	private float totalMoney = 0;

	private Button button01;
	private Button button02;
	private Button button03;
	private int tabPosition = 0;

	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", 0).getString("userid", "");
		type = getIntent().getIntExtra("type", TYPE_CURRENT);
		initViews();
		setListener();
		// setAdapter must come before onClick(button03), because onClick reads list.size() and
		// list is created there.
		setAdapter();
		if (type == TYPE_OUTSTANDING) {
			// Preselects the third tab. The list is still empty here, so nothing is redrawn until
			// the first WHAT_FINISH, which then shows payList.
			onClick(button03);
		}

		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (ListView) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = (TextView) findViewById(R.id.empty);
		textView = (TextView) findViewById(R.id.textView);

		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		button03 = (Button) findViewById(R.id.button03);

		if (type == TYPE_HISTORY) {
			((TextView) findViewById(R.id.title)).setText(getString(R.string.history_order));
		} else if (type == TYPE_OUTSTANDING) {
			((TextView) findViewById(R.id.title)).setText(getString(R.string.unbill_order));
		} else if (type == TYPE_ALL) {
			((TextView) findViewById(R.id.title)).setText(getString(R.string.my_order));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first press only, then still passes the event to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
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
		case R.id.button01:
			tabPosition = 0;
			button01.setBackgroundResource(R.drawable.tab_selected);
			button02.setBackgroundResource(R.drawable.tab_normal);
			button03.setBackgroundResource(R.drawable.tab_normal);
			button01.setTextColor(Color.WHITE);
			button02.setTextColor(0xFFBAD1E6);
			button03.setTextColor(0xFFBAD1E6);
			// Redraws at once only when data is loaded and no request is running; otherwise the
			// pending WHAT_FINISH will read tabPosition and show the chosen list.
			if (!isRequesting && list.size() != 0)
				myHandler.obtainMessage(WHAT_FINISH).sendToTarget();
			break;
		case R.id.button02:
			tabPosition = 1;
			button01.setBackgroundResource(R.drawable.tab_normal);
			button02.setBackgroundResource(R.drawable.tab_selected);
			button03.setBackgroundResource(R.drawable.tab_normal);
			button01.setTextColor(0xFFBAD1E6);
			button02.setTextColor(Color.WHITE);
			button03.setTextColor(0xFFBAD1E6);
			if (!isRequesting && list.size() != 0)
				myHandler.obtainMessage(WHAT_FINISH).sendToTarget();
			break;
		case R.id.button03:
			tabPosition = 2;
			button01.setBackgroundResource(R.drawable.tab_normal);
			button02.setBackgroundResource(R.drawable.tab_normal);
			button03.setBackgroundResource(R.drawable.tab_selected);
			button01.setTextColor(0xFFBAD1E6);
			button02.setTextColor(0xFFBAD1E6);
			button03.setTextColor(Color.WHITE);
			if (!isRequesting && list.size() != 0)
				myHandler.obtainMessage(WHAT_FINISH).sendToTarget();
			break;
		default:
			break;
		}
	}

	private void showText() {
		// totalMoney is shown with two decimals, e.g. 19.5 becomes "19.50". Each tab label gets
		// its list's size in brackets.
		textView.setText(String.format("%.2f", totalMoney));
		button01.setText(getString(R.string.total) + "(" + list.size() + ")");
		button02.setText(getString(R.string.bill_state_done) + "(" + billList.size() + ")");
		button03.setText(getString(R.string.bill_state_wait) + "(" + payList.size() + ")");
	}

	private void showToast(String message) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Returning false leaves the long press unhandled, so the list's normal handling
				// goes on.
				return false;
			}
		});

		foot_more.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blocks a second tap until myHandler makes the footer clickable again.
				foot_more.setClickable(false);
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(getString(R.string.loading));
				getData();
			}
		});

		listView.setItemsCanFocus(true);

		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
	}

	private void setAdapter() {
		list = new ArrayList<Order>();
		adapter = new OrderListAdapter(this, list);
		listView.setAdapter(adapter);
		payList = new ArrayList<Order>();
		billList = new ArrayList<Order>();

		// Item clicks come through the adapter's own listener, not the ListView's, so onItemClick
		// receives the adapter's position.
		adapter.setOnItemClickListener(this);
	}

	private final int WHAT_CACHE = 1000;
	private final int WHAT_TIME_OUT = 1001;
	private final int WHAT_ERROR = 1002;
	private final int WHAT_FINISH = 1003;
	private final int WHAT_ERROR_MESSAGE = 1004;

	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// For the WHAT_FINISH message, super runs its Runnable first, so the lists are already
			// replaced when showText and setList read them below.
			super.dispatchMessage(msg);
			// Any message, the timeout message included, cancels a pending timeout.
			removeCallbacks(timeout);
			switch (msg.what) {
			// Sent only when no network was found, so no request ran.
			case WHAT_CACHE:
				adapter.notifyDataSetChanged();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.click_reload);
				foot_more.setClickable(true);
				showToast(getString(R.string.no_connection));
				break;

			case WHAT_TIME_OUT:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.click_reload);
				foot_more.setClickable(true);
				// arg1 is 1 only when the request was still running when the timeout fired; a
				// stale timeout refreshes the footer without a toast.
				if (msg.arg1 == 1) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case WHAT_ERROR:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.click_reload);
				foot_more.setClickable(true);
				// Only the worker's catch block sends this, and it always puts the caught
				// Exception in obj.
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case WHAT_ERROR_MESSAGE:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.click_reload);
				foot_more.setClickable(true);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case WHAT_FINISH:
				showText();
				if (tabPosition == 0)
					adapter.setList(list);
				else if (tabPosition == 1)
					adapter.setList(billList);
				else
					adapter.setList(payList);

				adapter.notifyDataSetChanged();

				loadMoreView.setVisibility(View.GONE);
				// The footer is hidden on success. An empty active tab hides the list and shows
				// the empty text.
				if (adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			// Cleared for every message, so a timeout ends the request and a later worker reply is
			// not sent.
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = WHAT_TIME_OUT;
			// isRequesting is read here on the main thread, since postDelayed runs this on
			// myHandler.
			msg.arg1 = isRequesting ? 1 : 0;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Must be posted before the thread starts, so the handled message can cancel it with
			// removeCallbacks.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as a "cannot connect" message; if result stays null or no branch
					// below runs, this is what gets sent.
					msg.what = WHAT_ERROR_MESSAGE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = null;

						if (type == TYPE_CURRENT) {
							result = HttpMessageService.getNowIndent(userId);
						} else if (type == TYPE_HISTORY) {
							result = HttpMessageService.getHistoryIndent(userId);
						}
						if (type == TYPE_ALL || type == TYPE_OUTSTANDING) {
							result = HttpMessageService.getAllIndent(userId);
						}
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// A code of 2 means success; any other code sends the reply's desc
							// text as a WHAT_ERROR_MESSAGE toast.
							if (obj.getInt("code") == 2) {
								// Built off the UI thread and only copied into the shown lists on
								// the main thread, so the adapter never sees a list that is still
								// being filled.
								final List<Order> newList = new ArrayList<Order>();
								final List<Order> newBillList = new ArrayList<Order>();
								final List<Order> newPayList = new ArrayList<Order>();

								JSONArray resArray = obj.getJSONObject("result").getJSONArray("getAllIndent");

								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Order item = new Order();
									item.setId(resObj.getString("indent_id"));
									item.setBrId(resObj.getString("p_id"));
									item.setBrName(resObj.getString("user_name"));
									item.setBrImg(JsonUtils.getJSONString(resObj, "img_url"));
									item.setState(resObj.getInt("status"));
									item.setStartTime(resObj.getString("begin_date"));
									item.setEndTime(resObj.getString("end_date"));
									item.setPrice(resObj.getString("price"));
									item.setDuration(resObj.getString("duration"));
									item.setType(resObj.getInt("type"));
									item.setTime(resObj.getString("iTime"));
									item.setFc_id(JsonUtils.getJSONString(resObj, "fc_id"));
									// Inserting at index 0 reverses the server's order: items A,
									// B, C are shown as C, B, A, and likewise in the tab lists.
									newList.add(0, item);
									// Status 8 goes to the second tab and status 7 to the third;
									// any other status appears only under the first tab.
									if (item.getState() == 8) {
										newBillList.add(0, item);
									} else if (item.getState() == 7) {
										newPayList.add(0, item);
									}
								}

								start = end + 1;
								end = end + ROW_COUNT;
								// Message.obtain with a Runnable makes this message run the
								// Runnable inside super.dispatchMessage before the WHAT_FINISH
								// branch.
								msg = Message.obtain(myHandler, new Runnable() {
									@Override
									public void run() {
										// The total is rebuilt from scratch on each load, so a
										// reload does not count the same orders twice.
										totalMoney = 0;
										list.clear();
										list.addAll(newList);
										billList.clear();
										billList.addAll(newBillList);
										payList.clear();
										payList.addAll(newPayList);
										for (int j = newList.size() - 1; j >= 0; j--) {
											addmoney(newList.get(j).getPrice());
										}
									}
								});
								msg.what = WHAT_FINISH;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = WHAT_ERROR;
					}
					// Skipped once the timeout message has been handled, so the result does not
					// overwrite the timed-out screen.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(WHAT_CACHE);
		}
	}

	/**
	 * A price that does not parse is skipped: "12.5", "abc" and "7" give 19.5.
	 */
	private void addmoney(String money) {
		try {
			totalMoney += Float.parseFloat(money);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the list that matches the active tab, the same one WHAT_FINISH gave
		// the adapter; a position outside that list is ignored.
		if (tabPosition == 0) {
			if (position >= 0 && position < list.size()) {
				Order item = list.get(position);
				controller.goOrderDetailActivity(this, item.getId());
			}
		} else if (tabPosition == 1) {
			if (position >= 0 && position < billList.size()) {
				Order item = billList.get(position);
				controller.goOrderDetailActivity(this, item.getId());
			}
		} else if (tabPosition == 2) {
			if (position >= 0 && position < payList.size()) {
				Order item = payList.get(position);
				controller.goOrderDetailActivity(this, item.getId());
			}
		}
	}
}
