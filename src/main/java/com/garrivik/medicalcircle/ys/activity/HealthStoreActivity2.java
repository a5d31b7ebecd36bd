/*
 * Shows a paged, pull-to-refresh list of shop items fetched with HttpNewsService.getLhShop, and
 * tapping an item opens its link in WebviewActivity. getData starts a background thread that
 * requests the page derived from start, parses the JSON into News objects and posts one result
 * message to myHandler; a 30-second timeout runnable posts its own message if the handler has not
 * cancelled it first. The handler drops result messages whose sequence number is no longer
 * current, appends items, advances the start/end row window and updates the footer. The
 * isRequesting and requestSeq fields are shared by the worker thread, the scroll and refresh
 * listeners and the handler, and the listeners check isRequesting before starting another load.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.News;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商城
 */
public class HealthStoreActivity2 extends BaseNotifActivity implements
View.OnClickListener {
	private static String TAG = HealthStoreActivity2.class.getSimpleName();

	private Button back_button;

	private TextView empty;
	private PullToRefreshListview listView;
	private MyGoodsAdapter adapter;
	private ClientController controller;
	private boolean isResume = false;
	/**
	 * Total row count reported by the server; the scroll listener loads another page only while
	 * this is greater than start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Inclusive row window of the next page to request: after the first page of 10, start is 10
	 * and end is 19, so getData asks for page 10 / 10 + 1 = 2.
	 */
	private int start = 0, end = 9;

	private List<News> list;
	/**
	 * Set by getData and cleared at the end of every message the handler processes, so a request
	 * is marked finished by its result, its timeout or a no-network message.
	 */
	private boolean isRequesting = false;
	/**
	 * Incremented for each request and in onDestroy; result messages carry the value in arg2 and
	 * are ignored when it no longer matches.
	 */
	private int requestSeq = 0;

	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private String userId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_store);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		userId=getSharedPreferences("config", 0).getString("userid", "");
		initViews();
		setListener();
		setAdapter();
		// 获取数据
		getData();
	}
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);

		listView = (PullToRefreshListview) findViewById(R.id.listView);

		// The footer is not clickable, and its adapter position is compared with the last visible
		// position to detect that the list was scrolled to its end.
		loadMoreView = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		empty = (TextView) findViewById(R.id.empty);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity and is still passed to the default handling;
		// repeated key events from holding the key are not acted on.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Toasts appear only between onResume and onPause, so results arriving while the screen is
	 * hidden update views silently.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(this.getApplicationContext(), text,
					Toast.LENGTH_LONG).show();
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

	@Override
	protected void onDestroy() {
		// Removing queued messages also cancels the pending timeout, and bumping requestSeq makes
		// a result the worker thread posts afterwards stale.
		myHandler.removeCallbacksAndMessages(null);
		requestSeq++;
		super.onDestroy();
	}


	@SuppressWarnings("unused")
	private void setListener() {
		back_button.setOnClickListener(this);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {

				// 减去下拉刷新头部
				position = position - 1;
				if (position >= 0 && position < list.size()) {
					String url = list.get(position).getLink();
					WebviewActivity.jump(HealthStoreActivity2.this, list.get(position).getTitle(),
							url);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) { // 正在刷新中
					return;
				}
				// More rows remain on the server: with totalCount 25 and start 20, a scroll to the
				// footer requests page 3.
				if ((totalCount > start)) {
					boolean isScrollEnd = false;
					try {
						// If this lookup throws, the scroll is treated as not at the end and no
						// page is loaded.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							isScrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						isScrollEnd = false;
					}

					if (isScrollEnd) {
						// 加载更多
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
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils
						.isNetworkConnected(HealthStoreActivity2.this.getApplicationContext())) {
					// Clearing the list and resetting the window to rows 0–9 makes getData request
					// page 1 again.
					list.clear();
					start = 0;
					end = ROW_COUNT - 1;
					getData();

				} else {
					// 无网络
					myHandler.sendEmptyMessage(1000);
				}

			}
		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<News>();
		adapter = new MyGoodsAdapter(list);
		listView.setAdapter(adapter);
	}

	private void getData() {
		
		if (NetworkUtils.isNetworkConnected(HealthStoreActivity2.this)) {
			isRequesting = true;
			// The sequence number and page are captured here because the thread runs after these
			// fields may have changed.
			final int seq = ++requestSeq;
			final int page = (start / ROW_COUNT) + 1;
			// The timeout is posted on the main handler before the thread starts, and the handler
			// removes it when any message is processed.
			myHandler.postDelayed(timeout, 30000L);

			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message starts as a 1004 carrying the cannot-connect text; a null result
					// keeps it, a code other than 2 replaces the text with the server's desc, and
					// only code 2 turns it into a 1003 success.
					Message msg = new Message();
					// 默认：无法连接服务器
					msg.what = 1004;
					msg.arg2 = seq;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);// 延迟加载

						// 请求服务器
						String result = HttpNewsService.getLhShop(1,
								page, ROW_COUNT);
						System.out.println("result--->"+result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);

							int code = obj.getInt("code");
							if (code == 2) {
								msg.arg1 = obj.getJSONObject("result")
										.getInt("totalCount");
								List<News> items = new ArrayList<News>();

								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("list");
								JSONObject resObj;
								for (int j = 0; j < resArray.length(); j++) {
									resObj = resArray.getJSONObject(j);
									News s = new News();
									s.setTitle(resObj.getString("title"));
									// Image address and link are read through JsonUtils, while
									// title, id and time use getString/getInt, which throw when a
									// key is absent and so turn the whole page into a 1002.
									s.setImageAddress(JsonUtils.getJSONString(resObj,"url"));
									s.setId(resObj.getInt("id"));
									s.setTime(resObj.getString("time"));
									s.setLink(JsonUtils.getJSONString(resObj,"link"));

									items.add(s);
								}

								msg.obj = items;
								msg.what = 1003;

							} else {
								// 失败
								msg.obj = obj.getString("desc");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Once the timeout message has been handled, isRequesting is false and this
					// result is not posted; a result of an earlier request is ignored by the handler.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();

		} else {
			// 无网络
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * The handling is done in dispatchMessage after the default dispatch; handleMessage is not
	 * overridden here.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Only result messages carry a sequence number; 1000 (no network) and 1001 (timeout)
			// are always processed.
			if ((msg.what == 1002 || msg.what == 1003 || msg.what == 1004)
					&& msg.arg2 != requestSeq) {
				return;
			}
			// Any message of the current request ends it, so the pending 30-second timeout is cancelled
			// and isRequesting is cleared at the end.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1003: {
				// 返回成功
				list.addAll((List<News>) msg.obj);
				totalCount = msg.arg1;
				// The window moves forward by one page: end 9 gives start 10 and end 19.
				start = end + 1;
				end = end + ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// The footer keeps showing the loading state while rows remain; with totalCount 25
				// and start 30 it is cleared.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// The empty view replaces the list only when a successful response leaves no rows
				// at all.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			}
				break;

			case 1002: {
				// 连接异常
				adapter.notifyDataSetChanged();

				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The exception's message is appended to the connection-error text.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
			}
				break;
			case 1000:
				// 无网络
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1004:
				// 停服
				adapter.notifyDataSetChanged();

				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1001:
				// 链接超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still set here because it is cleared only after the switch, so
				// the toast shows only if a request was still pending when the timeout fired.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			default:
				break;
			}
			// Cleared for every processed message, including 1000, which getData sends without
			// setting the flag.
			isRequesting = false;

		}
	};

	/**
	 * Posts message 1001 after 30 seconds unless the handler has removed this runnable; it carries
	 * no sequence number, so it is never treated as stale.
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
	 * Opens this screen from the given activity with a plain explicit intent.
	 */
	public static void jump(Activity activity) {
		Intent intent = new Intent(activity, HealthStoreActivity2.class);
		activity.startActivity(intent);
	}

	/**
	 * Holds the same list instance as the activity, so items added or cleared there appear after
	 * notifyDataSetChanged.
	 */
	class MyGoodsAdapter extends BaseAdapter {

		List<News> list;
		private DisplayImageOptions options;
		private ImageLoader imageLoader;

		public MyGoodsAdapter(List<News> list) {
			this.list = list;
			initImageLoader(getApplicationContext());
		}

		private void initImageLoader(Context context) {
			imageLoader = ImageLoader.getInstance();
			// The default drawable is shown while loading, for an empty URI and on failure; images
			// are cached in memory and on disc.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_default).showImageForEmptyUri(R.drawable.ic_default)
					.showImageOnFail(R.drawable.ic_default).cacheInMemory().cacheOnDisc()
					.build();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder groupHolder = null;
			News data = list.get(position);
			System.out.println("position-->" + position);
			// New row views are inflated only when no recycled view is given; recycled ones reuse
			// the holder stored as their tag.
			if (convertView == null) {
				groupHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.health_news_item, null);
				groupHolder.img = (ImageView) convertView
						.findViewById(R.id.news_image);
				groupHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				groupHolder.time = (TextView) convertView
						.findViewById(R.id.time);
				groupHolder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout80);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (ViewHolder) convertView.getTag();
			}
			// An empty image address shows the default drawable directly; otherwise the URL is
			// passed through AppUtils.getSmallImageUrl before loading.
			if (TextUtils.isEmpty(data.getImageAddress())) {
				groupHolder.img.setImageResource(R.drawable.ic_default);
			} else {
				imageLoader.displayImage(
						AppUtils.getSmallImageUrl(data.getImageAddress()),
						groupHolder.img, options);
			}
			// Odd rows get the item background colour and even rows white, giving alternating row
			// shading.
			if (position % 2 != 0) {
				groupHolder.layout.setBackgroundColor(getResources().getColor(
						R.color.itme_bg));
			} else {
				groupHolder.layout.setBackgroundColor(getResources().getColor(
						R.color.white));
			}

			groupHolder.title.setText(data.getTitle());
			groupHolder.time.setText(data.getTime());
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	class ViewHolder {
		ImageView img;
		TextView title;
		TextView time;
		LinearLayout layout;

	}
}
