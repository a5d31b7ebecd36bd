/*
 * Shows one hospital's news as a paged, pull-to-refresh list whose rows open each item's link in a
 * web view. The hospital id comes from the hosting activity's intent extra "hi_id", which jump
 * sets. getData fetches one page of ROW_COUNT rows on a worker thread and posts the outcome to
 * myHandler. On the main thread, myHandler appends rows, advances the start/end window, updates
 * the footer and clears isRequesting. Scrolling to the footer or pulling to refresh calls getData
 * again, but only while no request is pending, and a 30-second timeout posted to the same handler
 * ends a request that never replies.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.News;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity6;
import com.garrivik.medicalcircle.ys.activity.WebviewActivity;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalDynamicsFragment extends Fragment implements View.OnClickListener {
	private static String TAG = HospitalDynamicsFragment.class.getSimpleName();
	private String hospitalId;

	private PullToRefreshListview listView;
	private List<News> list;

	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private Context context;
	private boolean isResume = false;

	private TextView empty;

	private MyGoodsAdapter adapter;

	private String userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = ClientController.getController(context);
		// The stored user id defaults to an empty string when the "config" preferences hold none.
		userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		// Read from the activity's intent, so it is null when the activity was started without the
		// extra.
		hospitalId = getActivity().getIntent().getStringExtra("hi_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hospital_dynamics,container, false);

		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// The footer sits after the last news row, and the scroll listener loads the next page
		// once it becomes the last visible position.
		listView.addFooterView(loadMoreView);

		empty = (TextView) view.findViewById(R.id.empty);

		// setAdapter creates the list, so it must run before the size check below.
		setListener();
		setAdapter();

		// An empty list starts from the first page, rows 0 to 9 with ROW_COUNT 10.
		if (list.size() == 0) {
			start = 0;
			end = ROW_COUNT - 1;
			getData();
		} else {
			myHandler.obtainMessage(1003).sendToTarget();
		}

		return view;
	}

	private ClientController controller;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	private void showToast(String result) {
		Toast.makeText(context, result, Toast.LENGTH_LONG).show();
	}

	/**
	 * 数据适配器
	 */
	class MyGoodsAdapter extends BaseAdapter {

		/**
		 * Shares the fragment's list object, so rows appended by the handler show after
		 * notifyDataSetChanged, and a refresh clears the same object.
		 */
		List<News> list;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		public MyGoodsAdapter(List<News> list) {
			this.list = list;
			initImageLoader(context);
		}

		/**
		 * Rows whose image is missing or fails to load show ic_default, and loaded images are
		 * cached in memory and on disk.
		 */
		private void initImageLoader(Context context) {
			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_default)
					.showImageForEmptyUri(R.drawable.ic_default)
					.showImageOnFail(R.drawable.ic_default).cacheInMemory()
					.cacheOnDisc().build();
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

			return position;
		}

		/**
		 * Reuses the ViewHolder stored in a recycled row's tag, or inflates health_news_item and
		 * looks up its views once.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			News data = list.get(position);
			System.out.println("position-->" + position);

			ViewHolder groupHolder;
			if (view == null) {
				groupHolder = new ViewHolder();
				view = getActivity().getLayoutInflater().inflate(
						R.layout.health_news_item, null);
				groupHolder.img = (ImageView) view
						.findViewById(R.id.news_image);
				groupHolder.title = (TextView) view.findViewById(R.id.title);
				groupHolder.time = (TextView) view.findViewById(R.id.time);
				groupHolder.layout = (LinearLayout) view
						.findViewById(R.id.layout80);
				view.setTag(groupHolder);
			} else {
				groupHolder = (ViewHolder) view.getTag();
			}
			// An empty image address shows the default drawable directly; otherwise the
			// small-image URL from AppUtils is loaded asynchronously.
			if (TextUtils.isEmpty(data.getImageAddress())) {
				groupHolder.img.setImageResource(R.drawable.ic_default);
			} else {
				imageLoader.displayImage(
						AppUtils.getSmallImageUrl(data.getImageAddress()),
						groupHolder.img, options);
			}

			// Odd positions get itme_bg and even ones white, so position 1 is tinted while 0 and 2
			// are white.
			if (position % 2 != 0) {
				groupHolder.layout.setBackgroundColor(getResources().getColor(
						R.color.itme_bg));
			} else {
				groupHolder.layout.setBackgroundColor(getResources().getColor(
						R.color.white));
			}
			groupHolder.title.setText(data.getTitle());
			groupHolder.time.setText(data.getTime());
			return view;
		}

	}

	/**
	 * 异步接收数据后回调函数中更新UI
	 */
	private final int ROW_COUNT = 10;

	/**
	 * Total rows reported by the server with the last loaded page; more pages remain while it
	 * exceeds start.
	 */
	private int totalCount = 0;

	/**
	 * Row window of the next page to request; each 1003 moves it forward by ROW_COUNT, so 0..9
	 * becomes 10..19.
	 */
	private int start = 0, end = 9;

	/**
	 * Volatile because the worker thread reads it before posting its reply.
	 */
	private volatile boolean isRequesting = false;

	/**
	 * Incremented by each getData call; replies carry it in arg2 so the handler can drop those
	 * from an earlier request.
	 */
	private int requestId = 0;

	/**
	 * Every reply cancels the pending timeout, and isRequesting is cleared after each message of the
	 * current request, so the timeout and any later reply for the same request cannot both take
	 * effect. Messages that arrive after the fragment is detached are dropped before touching views.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			// super runs posted runnables first, which is how the timeout runnable executes and
			// posts its 1001 message.
			super.dispatchMessage(msg);
			// Posted runnables and replies to an earlier request leave the state alone.
			if (msg.getCallback() != null || (msg.arg2 != 0 && msg.arg2 != requestId))
				return;
			removeCallbacks(timeout);
			if (!isAdded())
				return;
			switch (msg.what) {

			// 1000 means no network, and it leaves the footer visible with the retry text.
			case 1000:
				// notifyDataSetChanged
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;

			// 1001 is the timeout, sent with arg2 0 so it passes the request check; its toast
			// appears only while a request is still pending.
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			// 1002 means the worker thread threw; msg.obj holds the exception, whose message is
			// appended to the toast.
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			// msg.obj is the parsed page and arg1 the server's total row count.
			case 1003:
				if (msg.obj != null) {
					list.addAll((List<News>) msg.obj);
					totalCount = msg.arg1;
					start = end + 1;
					end = end + ROW_COUNT;
				}
				// notifyDataSetChanged
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// With totalCount 25, start is 20 after the second page, so the loading text
				// stays; after the third, start is 30 and the footer goes blank.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// If the list is still empty after a load, the list view is hidden and the empty
				// text view is shown instead.
				if(list.size()==0){
				listView.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				}
				break;
			// 1004 means the server answered with a code other than 2, with obj holding its desc,
			// or returned null, with obj holding the cannot-connect text.
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					String message = (String) msg.obj;
					showToast(message);
				}
				break;
			}
			// Clearing it lets scrolling or pulling start the next request.
			isRequesting = false;
		};
	};

	/**
	 * 设置监听
	 */
	private void setListener() {

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Adapter positions run one ahead of list indexes, so position 1 opens list entry
				// 0; the range check ignores positions outside the list, such as the footer.
				index = index - 1;
				if (index >= 0 && index < list.size()) {
					String url = list.get(index).getLink();
					WebviewActivity.jump(getActivity(), list.get(index).getTitle(), url);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passes the scroll state on to the list's own handling before deciding whether to
				// load more.
				listView.onScrollStateChanged(view, scrollState);

				if (!isRequesting) {
					// Loads the next page only when rows remain and the footer is the last visible
					// position, that is, when the user has scrolled to the end.
					if (totalCount > start) {
						boolean loadMore = false;
						try {
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition())
								loadMore = true;
						} catch (Exception ex) {
							// An exception while locating the footer is logged and leaves loadMore
							// false.
							ex.printStackTrace();
						}
						if (loadMore) {
							foot_more.setText(R.string.loading);
							foot_progress.setVisibility(View.VISIBLE);
							getData();
						}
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
				// A pull while a request is pending does nothing.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(context)) {
						// Clearing the list and resetting the window to 0..9 makes the next 1003
						// fill the list from page 1.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	/** 超时请求 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Sent as a new message with arg2 0, so dispatchMessage treats it as belonging to the
			// current request.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void setAdapter() {
		// A new list is made each time the view is created, so rows from an earlier view are
		// dropped and the first page is fetched again.
		list = new ArrayList<News>();
		adapter = new MyGoodsAdapter(list);
		listView.setAdapter(adapter);
	}

	private void getData() {
		// When offline, no thread is started and 1000 is sent instead.
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// The id is fixed before the thread starts so its reply can be told apart from those
			// of later requests.
			final int id = ++requestId;
			// Fires after 30 seconds unless an accepted message removes it first.
			myHandler.postDelayed(timeout, 30 * 1000);
			// Read here on the calling thread while the fragment is attached; the worker thread
			// only uses the copied string.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {

				@Override
				public void run() {
					super.run();

					// Defaults to 1004 with the cannot-connect text, which is what gets sent when
					// the service returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.arg2 = id;
					msg.obj = cannotConnect;

					try {
						Thread.sleep(1000);
						// Page numbers start at 1, so start 0 asks for page 1 and start 10 for
						// page 2.
						String result = HttpNewsService.getHosDy(hospitalId, start / ROW_COUNT + 1, ROW_COUNT);
						System.out.println("result--->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 marks success; any other code reports the server's desc
							// through 1004.
							if (obj.getInt("code") == 2) {
								msg.arg1 = obj.getJSONObject("result").getInt("totalCount");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
								List<News> page = new ArrayList<News>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									News s = new News();
									s.setTitle(resObj.getString("title"));
									// Image address and link go through JsonUtils, while title, id
									// and time use the strict getters, which throw on a missing
									// key and turn the reply into 1002.
									s.setImageAddress(JsonUtils.getJSONString(resObj, "url"));
									s.setId(resObj.getInt("id"));
									s.setTime(TimeUtils.fromMilliseconds(resObj.getLong("time")));
									s.setLink(JsonUtils.getJSONString(resObj, "link"));
									page.add(s);
								}
								msg.obj = page;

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
					// Skipped once the timeout or another message has cleared isRequesting, so a
					// late reply is not shown.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();

		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Row views cached on each inflated row through setTag, so getView looks them up only once per
	 * row.
	 */
	class ViewHolder {

		LinearLayout layout;

		ImageView img;

		TextView title;

		TextView time;

	}

	/** Opens the hospital's screen, whose second tab is this fragment. */
	public static void jump(Activity activity, String hospitalId) {
		Intent intent = new Intent(activity, DoctorSearchActivity6.class);
		intent.putExtra("hi_id", hospitalId);
		activity.startActivity(intent);
	}
}
