/*
 * Shows a healthcare news screen: a paged list of news items under a header banner of hot-news
 * images that advances on a timer. getData and getListData each fetch on their own background
 * thread, parse the JSON into staging lists, and report through myHandler with a result code in
 * what and a request tag in arg1 (1 for the banner, 2 for the list). Each request also posts a
 * 30-second timeout runnable that reports through the same handler. The handler then moves the
 * staged items into Allhot_list and AlllistNews on the main thread, rebuilds the banner or the
 * list, and clears isRequesting once neither request is still in flight. Scrolling to the footer
 * loads the next page, and pulling down clears everything and fetches both again.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthcareFragment2 extends Fragment implements View.OnClickListener {
	private Context context;
	private View loadMoreView;
	private TextView foot_more;
	private TextView foot_more1;
	private ProgressBar foot_progress;
	private ProgressBar foot_progress1;
	private PullToRefreshListview listView;
	private MyListViewAdapter listViewAdapter;
	private LinearLayout lay_show;
	private View loadview;
	private List<ImageView> imageViews;// 滚动图片
	private List<View> dots; // 图片标题正文的那些点
	private TextView tv_title;
	private ViewPager viewPager;
	/**
	 * Holds one title per hot item, indexed like imageViews and Allhot_list; onPageSelected shows
	 * titles[position] for the page that is selected.
	 */
	private String titles[];
	private int[] imageResId;// 图片ID
	private List<ImageView> imageList = new ArrayList<ImageView>();
	private MyAdapter adapter;// 自定义适配器
	private int currentItem = 0; // 当前图片的索引号
	/**
	 * A new executor is created in each onStart and shut down in onStop, so the banner advances
	 * only while the fragment is started.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The context is kept for the network checks and toasts, which run later from handler
		// callbacks.
		context = getActivity();
		View view = inflater.inflate(R.layout.main, container, false);
		View view2 = inflater.inflate(R.layout.viewpager, container, false);
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		lay_show = (LinearLayout) view.findViewById(R.id.lay_show);
		imageViews = new ArrayList<ImageView>();
		dots = new ArrayList<View>();
		// Only two dot views are collected, so onPageSelected can highlight a dot only for pages 0
		// and 1.
		dots.add(view2.findViewById(R.id.v_dot0));
		dots.add(view2.findViewById(R.id.v_dot1));
		tv_title = (TextView) view2.findViewById(R.id.tv_title);
		viewPager = (ViewPager) view2.findViewById(R.id.vp);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);

		loadview = view.findViewById(R.id.loadview);
		loadview.setClickable(false);
		loadview.setEnabled(false);
		foot_more1 = (TextView) loadview.findViewById(R.id.listview_foot_more);
		foot_progress1 = (ProgressBar) loadview
				.findViewById(R.id.listview_foot_progress);

		// The footer shows load-more progress; the handler sets its text and spinner after each
		// response.
		listView.addFooterView(loadMoreView);
		listViewAdapter = new MyListViewAdapter(AlllistNews);
		listView.setAdapter(listViewAdapter);
		AbsListView.LayoutParams ff = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view2.setLayoutParams(ff);
		// The banner layout becomes a list header, which is why item positions are offset in the
		// click listener.
		listView.addHeaderView(view2);
		setListener();
		// Both lists are fields of the fragment, so they outlive the view; when data is already
		// present, the handler gets a success code and rebuilds the views from it without a
		// request.
		if (Allhot_list.size() == 0) {
			getData();
		} else {
			myHandler.obtainMessage(SUCCESS).sendToTarget();
		}
		if (AlllistNews.size() == 0) {
			getListData();
		} else {

			myHandler.obtainMessage(1003)
					.sendToTarget();
		}

		return view;
	}

	private void setListener() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions include the header rows, so two is subtracted to index AlllistNews,
				// and position 2 opens item 0. Taps on a header or on the footer fall outside the
				// range and are ignored.
				int pos = position - 2;
				if (pos >= 0 && pos < AlllistNews.size()) {
					ClientController.getController(getActivity())
							.goNewsDetailsActivity(
									getActivity(),
									String.valueOf(AlllistNews.get(pos).getId()),
									AlllistNews.get(pos).getTitle(),
									AlllistNews.get(pos).getLink());
				}
			}
		});
		// 设置监听器，自动加载更多数据
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The scroll state is forwarded so the pull-to-refresh list can still track its
				// own gestures.
				listView.onScrollStateChanged(view, scrollState);
				// Paging stops while any request is in flight or once start has reached
				// totalCount. For example, with totalCount 25 the third page moves start to 30,
				// and no further load is triggered.
				if (isRequesting || totalCount <= start) {
					return;
				}
				boolean scrollEnd = false;
				// A new page is requested only when the footer is the last visible row.
				try {
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 是否滚动到底部
				if (scrollEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getListData();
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
				// Pulling is ignored while a request is running, so a refresh cannot overlap a
				// load.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						// Both staging and shown lists are emptied before refetching so that no
						// old items are merged with the new ones.
						listNews.clear();
						AlllistNews.clear();
						listViewAdapter.notifyDataSetChanged();
						hot_list.clear();
						Allhot_list.clear();
						// This resets the paging window so getListData asks for page 1 again.
						start = 0;
						end = 9;
						getListData();
						getData();
					} else {
						myHandler
								.sendEmptyMessage(1000);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);

		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					private int oldPosition = 0;

					@Override
					public void onPageSelected(int position) {
						System.out.println("Pageposition---------->" + position);
						// currentItem follows manual swipes, so the timer continues from the page
						// the user chose.
						currentItem = position;
						tv_title.setText(titles[position]);
						// Dots exist only for indexes below dots.size(); later pages change the
						// title but no dot.
						if (oldPosition < dots.size()) {
							dots.get(oldPosition).setBackgroundResource(
									R.drawable.dot_normal);
						}
						if (position < dots.size()) {
							dots.get(position).setBackgroundResource(
									R.drawable.dot_focused);
						}
						oldPosition = position;
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

	}

	private class ScrollTask implements Runnable {
		public void run() {
			// The task runs on the executor thread and reads imageViews, which the main thread
			// rebuilds.
			synchronized (viewPager) {
				// 图片尚未加载时跳过，避免除零异常终止定时任务
				if (imageViews.isEmpty()) {
					return;
				}
				System.out.println("currentItem: " + currentItem);
				// The index wraps around: with 3 images, currentItem 2 becomes 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// setCurrentItem must run on the main thread, so the change is handed to the
				// handler below.
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}

	}

	/**
	 * The handler has one job: move the pager to the currentItem value set by ScrollTask.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			viewPager.setCurrentItem(currentItem); // 切换当前显示的图片
		};
	};

	@Override
	public void onStart() {
		// The first advance comes after 1 second and later ones every 2 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每两秒钟切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	public void onStop() {
		// 当Activity不可见的时候停止切换
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	class GroupHolder {
		ImageView news_image;
		TextView title;
		TextView time;
		LinearLayout layout80;
	}

	/**
	 * totalCount is the server's count of list items; it is compared with start to decide whether
	 * more pages exist.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	private int page = 0;
	/**
	 * start and end bound the next page of ROW_COUNT items; each successful list response moves
	 * both forward by ten.
	 */
	private int start = 0;
	private int end = 9;
	private List<Object> list = new ArrayList<Object>();
	private List<News> hot_list = new ArrayList<News>();
	private List<News> listNews = new ArrayList<News>();
	private List<News> Allhot_list = new ArrayList<News>();
	private List<News> AlllistNews = new ArrayList<News>();
	/**
	 * isRequesting is the combined flag that the scroll and refresh listeners check; the two
	 * per-request flags let the handler clear it only when both requests are done.
	 */
	private boolean isRequesting = false;
	private boolean hotRequesting = false;
	private boolean listRequesting = false;

	/**
	 * Formats the millisecond "time" field of each list item for display.
	 */
	private SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final static int SUCCESS = 2;

	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			// Marks the banner request as running and arms its 30-second timeout, which the
			// handler cancels when a reply tagged 1 arrives.
			isRequesting = true;
			hotRequesting = true;
			myHandler.postDelayed(timeout,
					30000L);
			// The message is looked up before the thread starts, so the worker never reads
			// resources.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message defaults to "cannot connect" and only changes when the parse
					// succeeds or throws. A null result or a code other than 2 therefore reports
					// 1004.
					msg.what = 1004;
					msg.obj = cannotConnect;
					msg.arg1 = 1;
					try {
						String result = HttpNewsService.getHOWHEALTHCARE();
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);

							int code = obj.getInt("code");
							if (code == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								News news;
								JSONObject resObj;
								for (int i = 0; i < resArray.length(); i++) {
									resObj = resArray.getJSONObject(i);
									news = new News();
									news.setId(resObj.getInt("id"));
									news.setImageAddress(JsonUtils
											.getJSONString(resObj, "url"));
									news.setTitle(resObj.getString("title"));
									news.setLink(JsonUtils.getJSONString(resObj,
											"link"));
									// Items are staged in hot_list, and the handler later moves
									// them into Allhot_list on the main thread.
									hot_list.add(news);
								}
								msg.what = SUCCESS;

							}

						}
					} catch (Exception e) {
						// The exception itself goes in obj, and case 1002 reads its message.
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void getListData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			// This mirrors getData but uses the list flag, listTimeout and tag 2.
			isRequesting = true;
			listRequesting = true;
			myHandler.postDelayed(listTimeout,
					30000L);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = cannotConnect;
					msg.arg1 = 2;
					try {
						// The page number comes from the offset: start 0 asks for page 1, and
						// start 10 asks for page 2.
						int Row_start = (start / ROW_COUNT) + 1;
						String result = HttpNewsService.getHealthCare(Row_start,
								ROW_COUNT);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);

							int code = obj.getInt("code");
							if (code == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("data");
								// totalCount is refreshed on every page, so the footer and scroll
								// listener follow the server's current count.
								totalCount = obj.getJSONObject("result").getInt(
										"totalCount");
								News news;
								JSONObject resObj;
								for (int i = 0; i < resArray.length(); i++) {
									resObj = resArray.getJSONObject(i);
									news = new News();
									news.setTitle(resObj.getString("title"));
									news.setImageAddress(JsonUtils
											.getJSONString(resObj, "url"));
									news.setId(resObj.getInt("id"));
									// time is read as epoch milliseconds.
									Date date = new Date(resObj.getLong("time"));
									news.setTime(df3.format(date));
									news.setLink(JsonUtils.getJSONString(resObj,
											"link"));
									news.setContent(resObj.getString("content"));
									listNews.add(news);
								}
								// The window moves forward by one page: start 0/end 9 becomes
								// start 10/end 19.
								start = end + 1;
								end = end + ROW_COUNT;

								msg.what = 1003;
								System.out.println("listNews111------>"
										+ listNews.size());
							}

						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}

					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// imageResId is sized to Allhot_list in initHotImages, so the page count equals the
			// number of hot items.
			return imageResId.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public Object instantiateItem(View arg0, final int position) {
			((ViewPager) arg0).addView(imageViews.get(position));
			View view = imageViews.get(position);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap opens the detail screen of the hot item at the same index as the page.
					if (Allhot_list.size() > 0) {
						ClientController.getController(getActivity())
								.goNewsDetailsActivity(
										getActivity(),
										String.valueOf(Allhot_list
												.get(position).getId()),
										Allhot_list.get(position).getTitle(),
										Allhot_list.get(position).getLink());
					}
				}
			});
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// super runs any posted runnable or handleMessage first. The timeout runnables posted
			// with postDelayed also pass through here, with what and arg1 both zero, so they reach
			// only the default branch.
			super.dispatchMessage(msg);
			// A message from either request cancels only that request's pending 30-second timeout
			// and ends that request, even while the fragment is detached. getData uses timeout and
			// getListData uses listTimeout.
			if (msg.arg1 == 1) {
				removeCallbacks(timeout);
				hotRequesting = false;
			} else if (msg.arg1 == 2) {
				removeCallbacks(listTimeout);
				listRequesting = false;
			}
			// Views and resources are used only while attached; a reply that comes after detach
			// still clears its request flag above.
			if (isAdded()) {
				switch (msg.what) {
				case SUCCESS:
					loadview.setVisibility(View.GONE);
					lay_show.setVisibility(View.VISIBLE);
					// The staged items are moved into the shown list, and the staging list is
					// emptied for the next request.
					Allhot_list.addAll(hot_list);
					hot_list.clear();
					initHotImages();

					// A new adapter is set each time, so the pager rebuilds its pages from the new
					// imageViews.
					adapter = new MyAdapter();
					viewPager.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					break;

				case 1003: // 列表数据加载成功
					// This ends the pull-to-refresh state and shows the update time as a label.
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					AlllistNews.addAll(listNews);

					listNews.clear();
					// With no pages left, the footer is blanked; otherwise it keeps showing the
					// loading state for the next scroll.
					if (totalCount <= start) {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}
					// An empty result overrides the footer text with the no-data message.
					if (AlllistNews.size() == 0) {
						foot_more.setText(getResources().getString(
								R.string.no_data));
					}
					listViewAdapter.notifyDataSetChanged();
					break;
				case 1004: // 无法连接服务器
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// obj here is the cannot-connect string set at the start of each request
					// thread.
					if (msg.obj != null) {
						toastInfo((String) msg.obj);
					}
					break;
				case 1001: // 连接超时
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// isRequesting is recomputed only after this switch, so the toast shows while
					// the timed-out request still counts as running.
					if (isRequesting)
						toastInfo(getString(R.string.connection_timeout));

					break;
				case 1000: // 无网络连接
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					loadMoreView.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					toastInfo(getString(R.string.no_connection));
					break;
				case 1002: // 请求异常
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// obj carries the Exception set in the worker's catch block.
					toastInfo(getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());

					break;
				default:
					break;
				}
				// isRequesting is updated only while the fragment is attached, and stays set while
				// the other request runs.
				isRequesting = hotRequesting || listRequesting;
			}
		}
	};

	/**
	 * After 30 seconds, reports a timeout tagged as the banner request, which also clears
	 * hotRequesting in the handler.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			msg.arg1 = 1;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Reports a list timeout in the same way, with tag 2.
	 */
	private final Runnable listTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			msg.arg1 = 2;
			myHandler.sendMessage(msg);
		}
	};

	class MyListViewAdapter extends BaseAdapter {
		/**
		 * This is the same list object as AlllistNews, so adding or clearing that field and then
		 * calling notifyDataSetChanged updates the rows.
		 */
		List<News> list;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		public MyListViewAdapter(List<News> list) {
			super();
			this.list = list;
			initImageLoader(getActivity());
		}

		private void initImageLoader(Context context) {
			imageLoader = ImageLoader.getInstance();
			// The default icon stands in while an image loads, when its URI is empty and when it
			// fails, and loaded images are cached in memory and on disk.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			News data = list.get(position);
			GroupHolder groupHolder = null;
			System.out.println("position-->" + position);

			// The row views are found once per new row and kept in a GroupHolder tag for reuse.
			if (convertView == null) {
				groupHolder = new GroupHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.health_news_item, null);
				groupHolder.news_image = (ImageView) convertView
						.findViewById(R.id.news_image);
				groupHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				groupHolder.time = (TextView) convertView
						.findViewById(R.id.time);
				groupHolder.layout80 = (LinearLayout) convertView
						.findViewById(R.id.layout80);
				convertView.setTag(groupHolder);

			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			// An empty image address shows the default icon directly instead of making a load
			// request.
			if (TextUtils.isEmpty(data.getImageAddress())) {
				groupHolder.news_image
						.setImageResource(R.drawable.ic_default);
			} else {
				imageLoader.displayImage(AppUtils.getSmallImageUrl(data
						.getImageAddress()), groupHolder.news_image, options);
			}
			// The background alternates by position: even rows are white and odd rows use the item
			// color.
			if (position % 2 == 0) {
				groupHolder.layout80.setBackgroundColor(getResources().getColor(
						R.color.white));
			} else {
				groupHolder.layout80.setBackgroundColor(getResources().getColor(
						R.color.itme_bg));
			}

			groupHolder.title.setText(data.getTitle());
			groupHolder.time.setText(data.getTime());
			return convertView;
		}
	}

	private void initHotImages() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
		// 图片视图需与 Allhot_list 的下标一一对应
		imageViews.clear();
		// imageResId only holds the indexes 0 to n-1, and its length gives the pager's page count.
		imageResId = new int[Allhot_list.size()];
		imageResId.clone();
		for (int i = 0; i < Allhot_list.size(); i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// Each hot image address is appended to a fixed base URL before it is loaded.
			imageLoader.displayImage("http://files.example/"
					+ Allhot_list.get(i).getImageAddress(), imageView, options);
			System.out.println("11111");
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
			System.out.println("22222");
			imageResId[i] = i;
			titles = new String[Allhot_list.size()];
			titles[i] = Allhot_list.get(i).getTitle();
		}
		// This fills every title entry from Allhot_list, one per hot item.
		for (int j = 0; j < Allhot_list.size(); j++) {
			titles[j] = Allhot_list.get(j).getTitle();
		}
		// The caption starts at the first title to match page 0; with no hot items it is left
		// unchanged.
		if (titles != null && titles.length > 0) {
			tv_title.setText(titles[0]);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroyView() {
		// The footer is hidden as the view goes away; the footer object is kept by the fragment.
		loadMoreView.setVisibility(View.GONE);
		super.onDestroyView();

	}

	private void toastInfo(String message) {
		// Uses the context saved in onCreateView, and shows every message for the long duration.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {

	}

}
