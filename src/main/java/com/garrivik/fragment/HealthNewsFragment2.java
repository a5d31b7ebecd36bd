/*
 * Shows a health-news screen: a swiping image carousel of "hot" news as a list header above a
 * pull-to-refresh, paged news list. getData and getListData fetch and parse JSON on worker threads
 * and post the result to myHandler, which merges it into the shown lists, updates the footer and
 * clears isRequesting on the main thread. Each fetch also posts a 30-second timeout runnable that
 * myHandler cancels when any other message arrives. While the fragment is started, a scheduled
 * task advances currentItem every two seconds, and a second handler applies it to the ViewPager.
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

/**
 * Fields outlive onCreateView, so data already loaded is replayed into a recreated view instead of
 * being fetched again.
 */
public class HealthNewsFragment2 extends Fragment implements View.OnClickListener {

	private ViewPager viewPager;

	private Context context;

	private TextView tv_title;

	private LinearLayout lay_show;

	/**
	 * Page indicator views; the layout supplies only two, so callers check indices against its
	 * size.
	 */
	private List<View> dots;

	/**
	 * One ImageView per hot item, rebuilt by initHotImages and handed out by MyAdapter as the
	 * carousel pages.
	 */
	private List<ImageView> imageViews;
	private List<ImageView> imageList = new ArrayList<ImageView>();

	/**
	 * A worker thread fills hot_list1; listNews1 gets the list worker's page on the main thread.
	 * The handler moves them into Allhot_list1 and AllListNews1 on the main thread, so the lists
	 * the adapters show only change there.
	 */
	private List<News> hot_list1 = new ArrayList<News>(); // 存放数据
	private List<News> Allhot_list1 = new ArrayList<News>(); // 存放数据
	private List<News> listNews1 = new ArrayList<News>();
	private List<News> AllListNews1 = new ArrayList<News>();
	private View loadMoreView;
	private View viewPager1;
	private ProgressBar foot_progress;
	private ProgressBar foot_progress1;
	private TextView foot_more;
	private TextView foot_more1;
	private PullToRefreshListview listView; // 列表数据
	private MyAdapter adapter;
	private MyListViewAdapter listViewAdapter;
	private View loadview; // 主页面加载

	private final int ROW_COUNT = 10;
	/**
	 * Paging window of the list: start and end move up by ROW_COUNT per loaded page, so start 1,
	 * 10, 20 request pages 1, 2, 3 (start / 10 + 1).
	 */
	private int start = 1;
	private int end = ROW_COUNT - 1;
	/**
	 * Total row count reported by the server, written on the list worker thread; load-more stops
	 * once start reaches it.
	 */
	private int totalCount = 0;

	/**
	 * Checked by the scroll and refresh listeners so a new load is not started while one is
	 * pending.
	 */
	private boolean isRequesting = false;
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private static final int SUCCESS = 2;
	/**
	 * Formats each row's epoch-millisecond "time" value as local date and time text.
	 */
	private SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.main, container, false);
		viewPager1 = inflater.inflate(R.layout.viewpager, container, false);
		// 列表显示
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		lay_show = (LinearLayout) view.findViewById(R.id.lay_show);

		imageViews = new ArrayList<ImageView>();
		dots = new ArrayList<View>();
		dots.add(viewPager1.findViewById(R.id.v_dot0));
		dots.add(viewPager1.findViewById(R.id.v_dot1));
		tv_title = (TextView) viewPager1.findViewById(R.id.tv_title);
		viewPager = (ViewPager) viewPager1.findViewById(R.id.vp);

		// Footer row that shows "loading" or "refresh" text and a spinner; the scroll listener
		// compares its position with the last visible one to detect the end of the list.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);

		// 主页面加载
		loadview = view.findViewById(R.id.loadview);
		loadview.setClickable(false);
		loadview.setEnabled(false);
		foot_more1 = (TextView) loadview.findViewById(R.id.listview_foot_more);
		foot_progress1 = (ProgressBar) loadview
				.findViewById(R.id.listview_foot_progress);

		listView.addFooterView(loadMoreView);
		listViewAdapter = new MyListViewAdapter(AllListNews1);
		listView.setAdapter(listViewAdapter);
		AbsListView.LayoutParams ff = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		viewPager1.setLayoutParams(ff);
		// The carousel is added as a header after the adapter is set; the click handler's offset
		// of 2 counts the header rows ahead of the data.
		listView.addHeaderView(viewPager1);
		setListener();

		// If data survived a view recreation, a message with the same what code as a real reply
		// rebuilds the views from it. The carousel replay carries arg1 1, so it leaves
		// isRequesting alone.
		if (Allhot_list1.size() == 0) {
			getData();
		} else {
			myHandler.obtainMessage(SUCCESS, 1, 0).sendToTarget();
		}

		if (AllListNews1.size() == 0) {
			getListData();
		} else {
			myHandler.obtainMessage(1003).sendToTarget();
		}
		return view;
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions below 2 are header rows, and a position beyond the data (the footer)
				// fails the size check. Position 5 opens AllListNews1.get(3).
				if (position >= 2 && position - 2 < AllListNews1.size()) {
					ClientController.getController(getActivity())
							.goNewsDetailsActivity(
									getActivity(),
									String.valueOf(AllListNews1
											.get(position - 2).getId()),
									AllListNews1.get(position - 2).getTitle(),
									AllListNews1.get(position - 2).getLink());
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the pull-to-refresh list keeps its own scroll handling even
				// when no page is loaded.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) {
					return;
				}
				// No further pages: with totalCount 25, start is 20 after page 2 (one more load)
				// and 30 after page 3 (none).
				if (totalCount <= start) {
					return;
				}
				boolean scrollEnd = false;
				try {
					// Load more only when the footer is the last visible row; getPositionForView
					// can fail, which counts as not at the end.
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
					e.printStackTrace();
				}
				if (scrollEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					// getListData starts its own worker, so this extra thread only moves the call
					// off the main thread, and isRequesting is set there.
					new Thread() {
						@Override
						public void run() {
							getListData();
						}
					}.start();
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
				// A refresh is ignored while a fetch is pending. Otherwise both lists and their
				// buffers are emptied and the paging window is reset, so page 1 is requested
				// again.
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");

				if (NetworkUtils.isNetworkConnected(getActivity())) {
					listNews1.clear();
					AllListNews1.clear();
					listViewAdapter.notifyDataSetChanged();
					hot_list1.clear();
					Allhot_list1.clear();
					start = 1;
					end = ROW_COUNT - 1;
					getListData();
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int oldPosition = 0;

			/**
			 * This method will be invoked when a new page becomes selected.
			 * position: Position index of the new selected page.
			 */
			public void onPageSelected(int position) {
				// Keeping currentItem in step with manual swipes makes the auto-scroll continue
				// from the page the user chose.
				currentItem = position;
				tv_title.setText(titles[position]);// 改变标题内容
				// Only two dots exist, so pages beyond them change the title but no indicator.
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

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}

	@Override
	public void onStart() {
		// A new executor is made on each start because a shut-down one cannot be reused. The first
		// advance comes after 1 s, then one every 2 s.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	public void onStop() {
		// Stops the carousel timer while the fragment is not visible; onStart creates a new one.
		scheduledExecutorService.shutdown();
		super.onStop();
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
		super.onDestroyView();
	}

	private List<Object> list1 = new ArrayList<Object>();

	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			// Cleared in myHandler by any message but this request's own reply. The 30 s timeout
			// posts message 1001 if no reply arrives first.
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			// Resolved on the main thread while the fragment is attached, because the worker
			// cannot safely call getString after a detach.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				public void run() {
					super.run();

					// Defaults to the "cannot connect" reply (1004), which is sent if the body is
					// null or the code is not 2.
					Message msg = new Message();
					// arg1 1 marks the hot-news reply, so myHandler leaves isRequesting set and
					// the list fetch keeps control of it.
					msg.arg1 = 1;
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						String result = HttpNewsService.getHotNews();
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 counts as success; SUCCESS is also 2, which is why
							// myHandler's case label is the literal 2.
							if (code == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									News s = new News();
									s.setId(resObj.getInt("id"));
									s.setImageAddress(JsonUtils.getJSONString(
											resObj, "url"));
									s.setTitle(resObj.getString("title"));
									s.setLink(JsonUtils.getJSONString(resObj,
											"link"));
									hot_list1.add(s);
								}
								msg.what = SUCCESS;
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

	private void getListData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();

					Message msg = new Message();
					msg.what = 1004;
					msg.obj = context.getString(R.string.cannot_connection_server);
					try {
						// Converts the 1-based row window to a page number: start 1 gives page 1,
						// start 10 gives page 2.
						String result = HttpNewsService.getNews(start / ROW_COUNT + 1, ROW_COUNT);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result")
										.getJSONArray("data");
								// Written before the rows are parsed, so a failure in a later row
								// still leaves the new total in place.
								totalCount = obj.getJSONObject("result").getInt(
										"totalCount");
								List<News> pageNews = new ArrayList<News>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									News s = new News();
									
									s.setTitle(resObj.getString("title"));
									s.setImageAddress(JsonUtils.getJSONString(
											resObj, "url"));
									s.setId(resObj.getInt("id"));
									// "time" is read as epoch milliseconds and formatted with df3.
									Date dateTime=new Date(resObj.getLong("time"));
									s.setLink(JsonUtils.getJSONString(resObj,
											"link"));
									s.setTime(df3.format(dateTime));
									s.setContent(resObj.getString("content"));
									pageNews.add(s);
								}
								// The page goes to the main thread in the message; this thread
								// never touches listNews1 or AllListNews1.
								msg.obj = pageNews;
								msg.what = 1003;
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

	private String[] titles;// 标题内容
	private int[] imageResId;// 图片id

	/**
	 * 初始化Views等UI
	 */
	private void initHotImages() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
		// Only the length of imageResId matters: it holds 0..n-1 and sets MyAdapter's page count
		// to the number of hot items.
		imageResId = new int[Allhot_list1.size()];
		imageResId.clone();
		imageViews.clear();
		titles = new String[Allhot_list1.size()];
		for (int i = 0; i < Allhot_list1.size(); i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Image addresses are relative and are appended to a fixed base URL; the loader shows
			// ic_default while loading, on an empty address, or on failure.
			imageLoader.displayImage(
					"http://files.example/"
							+ Allhot_list1.get(i).getImageAddress(), imageView,
					options);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
			imageResId[i] = i;
		}
		for (int j = 0; j < Allhot_list1.size(); j++) {
			titles[j] = Allhot_list1.get(j).getTitle();
		}
		// With no hot items there is no title, so the previous text stays.
		if (titles.length > 0) {
			tv_title.setText(titles[0]);
		}
	}

	/**
	 * 利用线程池定时执行动画轮播
	 */
	private ScheduledExecutorService scheduledExecutorService;

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Matches imageViews' size because initHotImages fills both from Allhot_list1 in one
			// pass.
			return imageResId.length;
		}

		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}

		public void startUpdate(final View container) {
		}

		public void destroyItem(final View container, final int position,
				final Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public void finishUpdate(final View container) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void restoreState(final Parcelable state,
				final ClassLoader loader) {
		}

		/**
		 * Uses the older View-based PagerAdapter methods, and hands back a prebuilt ImageView
		 * rather than inflating one. The click opens details for the hot item at the same index.
		 */
		public Object instantiateItem(final View container, final int position) {
			((ViewPager) container).addView(imageViews.get(position));
			View view = (View) imageViews.get(position);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Refresh empties Allhot_list1 before the carousel is rebuilt, so a click in
					// that gap does nothing rather than index an empty list.
					if (Allhot_list1.size() > 0) {
						ClientController.getController(getActivity())
								.goNewsDetailsActivity(
										getActivity(),
										String.valueOf(Allhot_list1
												.get(position).getId()),
										Allhot_list1.get(position).getTitle(),
										Allhot_list1.get(position).getLink());
					}
				}
			});
			return imageViews.get(position);
		}
	}

	/**
	 * 换行切换任务
	 * 
	 */
	private int currentItem = 0;

	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			// Runs on the scheduler thread, so the UI change itself goes through the main-thread
			// handler below.
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// 图片未加载时跳过，避免任务异常终止
				int size = imageViews.size();
				if (size == 0) {
					return;
				}
				// Wraps around: with 3 images, item 2 advances to 0.
				currentItem = (currentItem + 1) % size;
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}
	}

	/**
	 * 接收子线程传递过来的数据
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Applies the index chosen by ScrollTask; setCurrentItem must run on the main thread.
			viewPager.setCurrentItem(currentItem);
		}

	};

	/**
	 * Posted by both fetch methods and removed on any other message. When it fires, it reports a
	 * timeout as message 1001.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {// 请求或获取数据 超时
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// super runs the timeout runnable itself when the message carries it; that run only
			// queues 1001, so nothing else is done for it.
			super.dispatchMessage(msg);
			if (msg.getCallback() == timeout) {
				return;
			}
			// Removes every pending timeout, so a reply to either fetch also cancels the other
			// fetch's timeout.
			removeCallbacks(timeout);
			// Replies that arrive after the fragment is detached are dropped before they touch
			// views or resources.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case 1000:// 网络连接异常
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);

				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:// 请求连接超时
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// A timeout after a completed request finds isRequesting already false, so no
				// toast is shown.
				if (isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case 1002:// 请求连接异常
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);

				toastInfo(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:// 激活元素列表
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// The new page is appended to the shown list, and the buffer is emptied for the
				// next page. The replay from onCreateView has no rows and only redraws.
				if (msg.obj != null) {
					listNews1.addAll((List<News>) msg.obj);
					// Only a real page moves the window: after page 1 (start 1, end 9) start
					// becomes 10 and end 19.
					start = end + 1;
					end = end + ROW_COUNT;
				}
				AllListNews1.addAll(listNews1);
				listNews1.clear();
				// The footer spinner stays visible while more rows remain on the server, and is
				// cleared once start reaches totalCount.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}

				// An empty list after a load shows "no data" in the footer instead.
				if (AllListNews1.size() == 0) {
					foot_more.setText(getResources().getString(
							R.string.no_data));
				}
				listViewAdapter.notifyDataSetChanged();
				break;
			case 2:
				// Hot-news success: the loading view gives way to the content. The buffered items
				// are merged, and a new adapter is built from the rebuilt ImageViews.
				loadview.setVisibility(View.GONE);
				lay_show.setVisibility(View.VISIBLE);
				Allhot_list1.addAll(hot_list1);
				hot_list1.clear();
				initHotImages();
				adapter = new MyAdapter();
				viewPager.setAdapter(adapter);// 设置填充ViewPager页面的适配器
				adapter.notifyDataSetChanged();

				break;

			case 1004:// 显示异常的信息;
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);

				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// Cleared after any message except a hot-news reply, which allows the next scroll or
			// refresh request.
			if (msg.arg1 == 0) {
				isRequesting = false;
			}
		}
	};

	private void toastInfo(String info) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	class MyListViewAdapter extends BaseAdapter {
		List<News> list;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		/**
		 * Keeps a reference to the list it is given (AllListNews1 here), so appending to it and
		 * calling notifyDataSetChanged updates the rows.
		 */
		public MyListViewAdapter(List<News> list) {
			this.list = list;
			initImageLoader(getActivity());
		}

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			News data = list.get(position);
			System.out.println("position-->" + position);
			GroupHolder groupHolder;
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

			if (TextUtils.isEmpty(data.getImageAddress())) {
				// Cancelling matters for a recycled row: an earlier load for that ImageView could
				// otherwise overwrite the default image.
				imageLoader.cancelDisplayTask(groupHolder.news_image);
				groupHolder.news_image.setImageResource(R.drawable.ic_default);
			} else {
				imageLoader.displayImage(
						AppUtils.getSmallImageUrl(data.getImageAddress()),
						groupHolder.news_image, options);
			}
			// Odd positions get the item_bg color and even positions white, giving alternating row
			// stripes.
			if (position % 2 != 0) {
				groupHolder.layout80.setBackgroundColor(getResources().getColor(
						R.color.itme_bg));
			} else {
				groupHolder.layout80.setBackgroundColor(getResources().getColor(
						R.color.white));

			}
			groupHolder.title.setText(data.getTitle());

			groupHolder.time.setText(data.getTime());

			return convertView;
		}

	}

	/**
	 * Cached child views of one list row, stored as the row view's tag.
	 */
	class GroupHolder {
		ImageView news_image;
		TextView title, time;
		LinearLayout layout80;
	}

	@Override
	public void onClick(View v) {

	}

}
