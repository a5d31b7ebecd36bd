/*
 * Shows a science news screen: a carousel of hot stories at the top, and below it a paged list of
 * news that can be pulled to refresh. getData and getListData each fetch JSON on a new thread.
 * They parse it into the staging lists hot_list and listNews and send a result code to myHandler.
 * On the main thread, myHandler moves the staged items into Allhot_list and AlllistNews and
 * updates the views. runningRequests and isRequesting gate refresh and paging, and a shared
 * 30-second timeout runnable reports code 1001 if no reply arrives first. A task scheduled in
 * onStart and shut down in onStop advances the carousel every two seconds through handler.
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

public class MedicalScienceFragment extends Fragment implements View.OnClickListener {
	private PullToRefreshListview listView;
	private TextView tv_title;
	private ViewPager viewPager;
	private List<ImageView> imageViews;
	private List<View> dots;
	private String[] titles;
	private View loadMoreView;
	private View loadview;
	private int[] imageResId;
	private ProgressBar foot_progress, foot_progress1;
	private TextView foot_more, foot_more1;
	private Context context;
	private MyAdapter adapter;
	private LinearLayout lay_show;
	private ScheduledExecutorService scheduledExecutorService;
	private List<ImageView> imageList = new ArrayList<ImageView>();
	private int currentItem = 0;
	private MyListViewAdapter listViewAdapter;
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Worker threads fill hot_list and listNews. myHandler then appends them to Allhot_list and
	 * AlllistNews, which back the carousel and the list adapter, and clears them.
	 */
	private List<News> hot_list = new ArrayList<News>();
	private List<News> listNews = new ArrayList<News>();
	private List<News> Allhot_list = new ArrayList<News>();
	private List<News> AlllistNews = new ArrayList<News>();

	private static final int SUCCESS = 2;
	/**
	 * Rows per page: each list request asks for this many items.
	 */
	private final int ROW_COUNT = 10;
	/**
	 * start and end bound the next page of rows. start/ROW_COUNT+1 is the page number sent to the
	 * server, and paging stops once totalCount <= start.
	 */
	private int start = 0, end = ROW_COUNT - 1, totalCount = 0,page=0;

	private boolean isRequesting = false;
	/**
	 * Counts fetches whose reply is still due. myHandler derives isRequesting from it after each
	 * message, and a timeout resets it to zero.
	 */
	private int runningRequests = 0;

	private SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for network checks and toastInfo, which run after this method returns.
		context= getActivity();
		View view = inflater.inflate(R.layout.main, container, false);

		final View headerView = inflater.inflate(R.layout.viewpager,
				container, false);

		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		lay_show = (LinearLayout) view.findViewById(R.id.lay_show);

		imageViews = new ArrayList<ImageView>();
		dots = new ArrayList<View>();
		dots.add(headerView.findViewById(R.id.v_dot0));
		dots.add(headerView.findViewById(R.id.v_dot1));
		tv_title = (TextView) headerView.findViewById(R.id.tv_title);
		viewPager = (ViewPager) headerView.findViewById(R.id.vp);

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
		foot_more1 = (TextView) loadview
				.findViewById(R.id.listview_foot_more);
		foot_progress1 = (ProgressBar) loadview.findViewById(R.id.listview_foot_progress);
		// The footer is the paging trigger and status line: the next page loads when it becomes
		// the last visible row.
		listView.addFooterView(loadMoreView);

		listViewAdapter = new MyListViewAdapter(AlllistNews);
		listView.setAdapter(listViewAdapter);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(params);
		listView.addHeaderView(headerView);
		setListener();
		// If the fragment kept its data while its view was rebuilt, the result codes are sent
		// directly so the new views are filled without another request. These messages carry arg1
		// 0, so they leave runningRequests unchanged.
		if(Allhot_list.size()==0){
			getData();
		}else{
			myHandler.obtainMessage(SUCCESS).sendToTarget();
		}
		if(AlllistNews.size()==0){
			getListData();
		}else{
			myHandler.obtainMessage(1003).sendToTarget();
		}
		return view;
	}

	private void setListener() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions are shifted by two so that pos indexes AlllistNews. Taps on the
				// carousel header or on the footer fall outside the range check and do nothing.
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

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// No page is requested while another fetch runs or when the server has no more
				// rows. For example, with totalCount 25, start is 30 after three pages.
				if (isRequesting || totalCount<=start) {
					return;
				}
				boolean scrollEnd = false;
				try {
					// Paging fires only when the footer is the last visible row. Any exception
					// while locating it leaves scrollEnd false.
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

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
				// A refresh is ignored while a request runs. Otherwise both lists are emptied, the
				// window goes back to the first page, and both fetches restart.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						listNews.clear();
						AlllistNews.clear();
						listViewAdapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getListData();
						hot_list.clear();
						Allhot_list.clear();
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	public void onStart() {
		// A new executor is made on each start because onStop shuts the old one down, and a
		// shut-down executor takes no new tasks. The first advance comes after one second, then
		// every two seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2,
				TimeUnit.SECONDS);
		super.onStart();
	}

	public void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// no images yet; an exception here would cancel the scheduled task
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps around: with 3 images, index 2 becomes 0. The ViewPager must be changed on
				// the main thread, so the task only posts a message to handler.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		public void onPageSelected(int position) {
			// Keeps the timer in step with manual swipes, so the next automatic advance continues
			// from the page the user chose.
			currentItem = position;
			tv_title.setText(titles[position]);
			// Only two dots exist. Pages from index 2 on update the title but light no dot.
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread and shows whatever index ScrollTask last computed.
			viewPager.setCurrentItem(currentItem);
		};
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			runningRequests++;
			// Both fetchers post this same runnable. Any message myHandler dispatches removes
			// every pending post of it, including one posted for the other fetch.
			myHandler.postDelayed(timeout, 30 * 1000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message starts as a cannot-connect failure, 1004, using the string read
					// on the main thread before the thread starts. It becomes SUCCESS only when
					// the JSON code is 2. arg1 1 marks it as a reply for the request counter.
					Message msg = new Message();
					msg.arg1 = 1;
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						String result = HttpNewsService.getHotNewScience();
						// Both lists are emptied on this worker thread before parsing, so after
						// SUCCESS the carousel holds only this load's stories.
						hot_list.clear();
						Allhot_list.clear();
						System.out.println("result-->"+result);
						News s;
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									s = new News(); 
									s.setId(resObj.getInt("id"));
									s.setImageAddress(JsonUtils.getJSONString(resObj, "url"));
									s.setTitle(resObj.getString("title"));
									s.setLink(JsonUtils.getJSONString(resObj,"link"));
									hot_list.add(s);
								}
								msg.what = SUCCESS;
							}
						}
					} catch (Exception e) {
						// Any exception, such as a missing JSON key, turns the message into 1002
						// carrying the exception, whose text is later toasted.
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
			runningRequests++;
			myHandler.postDelayed(timeout, 30 * 1000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.arg1 = 1;
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						// The page number comes from the window: start 0 gives page 1, start 10
						// gives page 2.
						String result = HttpNewsService.getScienceNews(start/ROW_COUNT+1, ROW_COUNT);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {

								JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
								// The server's total row count decides whether the footer keeps
								// offering more pages.
								totalCount = obj.getJSONObject("result").getInt("totalCount");
								News s;
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									s = new News(); 
									s.setTitle(resObj.getString("title"));
									s.setImageAddress(JsonUtils.getJSONString(resObj, "url"));
									s.setId(resObj.getInt("id"));
									// time is read as epoch milliseconds and stored already
									// formatted by df3.
									Date dateTime = new Date(resObj.getLong(("time")));
									s.setLink(JsonUtils.getJSONString(resObj,"link"));
									s.setTime(df3.format(dateTime));
									s.setContent(resObj.getString("content"));
									s.setLink(JsonUtils.getJSONString(resObj,"link"));
									listNews.add(s);
								}
								// The window advances only after a successful parse: start 0 and
								// end 9 become start 10 and end 19. A failed page is therefore
								// requested again on the next attempt.
								start = end+1;
								end = end+ROW_COUNT;
								msg.what = 1003;
								System.out.println("listNews-------->"+listNews.size());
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

	/**
	 * Posted 30 seconds after a request starts. If it runs, it reports 1001, which also clears
	 * runningRequests.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// super.dispatchMessage first runs a posted runnable or handleMessage. For the timeout
			// runnable's own message the callback is non-null, so it returns here, and only the
			// 1001 message it sent goes on to the code below.
			this.removeCallbacks(timeout);
			if (msg.getCallback() != null) {
				return;
			}
			// A reply ends one running request, whatever its outcome, and a timeout ends them all.
			// This is counted even while the fragment is detached.
			if (msg.arg1 == 1 && runningRequests > 0) {
				runningRequests--;
			}
			if (msg.what == 1001) {
				runningRequests = 0;
			}
			// When the fragment is detached the views are skipped, and isRequesting keeps its old
			// value until a later message reaches the end.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case SUCCESS:
				loadview.setVisibility(View.GONE);
				lay_show.setVisibility(View.VISIBLE);
				// Staged stories are appended. A new adapter is then set so the page count follows
				// the imageResId just rebuilt by initHotImages.
				Allhot_list.addAll(hot_list);
				hot_list.clear();
				initHotImages();
				adapter = new MyAdapter();
				viewPager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case 1003:
				System.out.println("success----");
				AlllistNews.addAll(listNews);
				listNews.clear();
				listViewAdapter.notifyDataSetChanged();
				// Closes the pull header and stamps it with the local time of this update.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) +new Date().toLocaleString());
				// Once start reaches totalCount the footer goes blank. Otherwise it reads as
				// loading, since the next scroll to it fetches more.
				if (totalCount<=start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				}else{
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				break;
			case 1000:// 没有连接网络
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:// 连接超时
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting still holds its value from before this message, because it is
				// recomputed only at the end. The toast therefore appears only if a fetch was
				// marked as running.
				if (isRequesting) {

					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case 1002:// 其它异常
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// For 1002, obj is the exception set by the worker thread.
				toastInfo(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:// 连接服务器异常
				listViewAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;
			}
			// Recomputed after every attached message. The timeout path always leaves this false.
			isRequesting = runningRequests > 0;
		}
	};

	public void onResume() {
		super.onResume();
	};

	public void onPause() {

		super.onPause();
	};

	public void onDestroyView() {
		super.onDestroyView();
	};

	private void toastInfo(String message) {
		// Uses the context captured in onCreateView.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private class MyAdapter extends PagerAdapter {

		public int getCount() {
			// The adapter is created only after initHotImages in the SUCCESS case, so imageResId
			// is set by then, and its length equals Allhot_list.size().
			return imageResId.length;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is the ImageView itself, as returned by instantiateItem.
			return arg0 == arg1;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(imageViews.get(position));

			// imageViews and Allhot_list are built in the same order, so a tap opens the story at
			// the same index.
			View view = imageViews.get(position);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Allhot_list.size() > 0) {
						ClientController.getController(getActivity())
								.goNewsDetailsActivity(
										getActivity(),
										String.valueOf(Allhot_list.get(position)
												.getId()),
										Allhot_list.get(position).getTitle(),
										Allhot_list.get(position).getLink());
					}
				}
			});
			return imageViews.get(position);
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			// Nothing is saved. Pages are rebuilt from Allhot_list.
			return null;
		}

		public void startUpdate(View container) {
		}

		public void finishUpdate(View container) {
		}
	}

	private void initHotImages() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_default)
		.showImageForEmptyUri(R.drawable.ic_default)
		.showImageOnFail(R.drawable.ic_default).cacheInMemory()
		.cacheOnDisc().build();
		// One slot per story, holding its own index: with 3 stories it is {0, 1, 2}. Only its
		// length is used, as the page count.
		imageResId = new int[Allhot_list.size()];
		imageResId.clone();
		// drop the pages of a previous load so positions match Allhot_list
		imageViews.clear();
		for (int i = 0; i < Allhot_list.size(); i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The URL is a fixed base plus the stored address. ic_default shows while loading, for
			// an empty URI, or on failure, and images are cached in memory and on disk.
			imageLoader.displayImage("http://files.newsimages.example/"+ Allhot_list.get(i).getImageAddress(), imageView,
					options);
			System.out.println("11111");
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
			System.out.println("22222");
			imageResId[i] = i;
			// titles is reallocated on each pass. The last allocation is the one the next loop
			// fills.
			titles = new String[Allhot_list.size()];
		}
		for (int j = 0; j < Allhot_list.size(); j++) {

			titles[j] = Allhot_list.get(j).getTitle();
		}
		// If Allhot_list is empty, titles is not reassigned here and may be null or hold older
		// titles.
		if (titles != null && titles.length > 0) {
			tv_title.setText(titles[0]);
		}
	}

	class MyListViewAdapter extends BaseAdapter {
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		List<News> list;
		/**
		 * Keeps the given list itself (AlllistNews), so appends followed by notifyDataSetChanged
		 * show new rows.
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
			// The row id is just its position in the list.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			final News data = (News) list.get(position);
			GroupHolder groupHolder;
			System.out.println("position-->"+position);
			// A recycled row reuses the holder stored in its tag instead of looking up subviews
			// again.
			if (view == null) {
				groupHolder = new GroupHolder();
				view = getActivity().getLayoutInflater().inflate(
						R.layout.health_news_item, null);
				groupHolder.news_image = (ImageView) view
						.findViewById(R.id.news_image);
				groupHolder.title = (TextView) view.findViewById(R.id.title);
				groupHolder.time = (TextView) view.findViewById(R.id.time);
				groupHolder.layout80 = (LinearLayout) view.findViewById(R.id.layout80);
				view.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) view.getTag();
			}
			// Stories without an image address show ic_default. Others load a small version via
			// AppUtils.
			if (TextUtils.isEmpty(data.getImageAddress())) {
				groupHolder.news_image.setImageResource(R.drawable.ic_default);
			} else {
				imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImageAddress()), groupHolder.news_image, options);
			}
			// Alternates row colours: odd positions use itme_bg, even ones white.
			if(position%2!=0){
				groupHolder.layout80.setBackgroundColor(getResources().getColor(R.color.itme_bg));
			}else{
				groupHolder.layout80.setBackgroundColor(getResources().getColor(R.color.white));
			}

			groupHolder.title.setText(data.getTitle());
			groupHolder.time.setText(data.getTime());

			return view;
		}
	}

	/**
	 * Caches a row's subviews. getView stores it with setTag when inflating and reads it back on
	 * recycling.
	 */
	class GroupHolder {
		ImageView news_image;			
		TextView title,time;
		LinearLayout layout80;
	}
	@Override
	public void onClick(View v) {

	}

}
