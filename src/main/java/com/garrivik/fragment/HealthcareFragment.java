/*
 * Shows a paged, pull-to-refresh list of health news fetched from an HTTP service, ten rows at a
 * time. getListData starts a worker thread that parses one page of JSON into News rows and posts
 * the outcome as a Message to myHandler. On the main thread, myHandler appends those rows to
 * Alllist, moves the start/end window and updates the footer. Each request gets a new requestId
 * and a 30-second timeout, and isRequesting blocks a second request until the handler has settled
 * the first. Scrolling the footer into view loads the next page, pulling down reloads from page
 * one, and tapping a row opens its details.
 */
package com.garrivik.fragment;

import android.content.Context;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthcareFragment extends Fragment implements View.OnClickListener{
	private PullToRefreshListview listView;
	/**
	 * Rows shown on screen. The adapter holds this same list object, so every change to it happens
	 * on the main thread and is followed by notifyDataSetChanged.
	 */
	private List<News> Alllist = new ArrayList<News>();
	private MyListViewAdapter listViewAdapter;
	private Context context;
	/**
	 * Staging list that a received page passes through on its way into Alllist.
	 */
	private List<News> listNews = new ArrayList<News>();
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	/**
	 * True from the start of a request until myHandler handles its outcome; refresh and load-more
	 * are ignored meanwhile.
	 */
	private boolean isRequesting = false;
	private final int ROW_COUNT = 10;
	/**
	 * Index window of the next page to fetch. With ROW_COUNT 10 it starts at 0..9, and each
	 * received page moves it to 10..19, then 20..29.
	 */
	private int start = 0;
	private int end = ROW_COUNT-1;
	/**
	 * Total row count reported by the server; before the first reply it is 0.
	 */
	private int totalCount = 0;
	private int page = 0;
	/**
	 * Incremented for each request so that myHandler can tell a current reply from a superseded
	 * one.
	 */
	private int requestId = 0;
	private static String PHOTO_URL = "http://files.newsapp.example/health/icon/big/";
	private static final int SUCCESS = 2;
	private SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.health_care, container, false);
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);

		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);

		listView.addFooterView(loadMoreView);
		listViewAdapter = new MyListViewAdapter(Alllist);
		listView.setAdapter(listViewAdapter);
		setListener();

		// Alllist lives as long as the fragment instance, so a recreated view reuses the rows
		// already loaded instead of fetching page one again.
		if(Alllist.size() == 0){
			getListData();
		} else {
			// Data already loaded: just refresh the list once
			myHandler.obtainMessage(1003).sendToTarget();
		}
	

		return view;
	}

	@Override
	public void onClick(View v) {

	}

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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh header occupies position 0
				position = position - 1;
				// After the shift, the header becomes -1 and the footer equals Alllist.size(), so
				// both fail this check and open nothing.
				if (position >= 0 && position < Alllist.size()) {
					ClientController
							.getController(getActivity())
							.goNewsDetailsActivity(
									getActivity(),
									String.valueOf(Alllist.get(position).getId()),
									Alllist.get(position).getTitle(),
									Alllist.get(position).getLink());
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					// More pages exist only while start is below totalCount, so scrolling before
					// the first reply, or after the last page, starts nothing.
					if (totalCount > start) {
						boolean loadMore = false;// 滚动到最后一个可见项时，最后一个可见项为存在且为loadMore.
						try {
							// The bottom counts as reached only when the footer row is the last
							// visible position.
							loadMore = view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition();
						} catch (Exception e) {
							e.printStackTrace();
							loadMore = false;
						}
						if (loadMore) {
							foot_more.setText(R.string.loading);
							foot_progress.setVisibility(View.VISIBLE);
							getListData();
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
				if(!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
						if (NetworkUtils.isNetworkConnected(context)) {
							// Both lists are emptied and the window goes back to 0..9, so the
							// reload asks for page 1 and starts a fresh list.
							listNews.clear();
							Alllist.clear();
							listViewAdapter.notifyDataSetChanged();
							start = 0;
							end = ROW_COUNT-1;
							getListData();
						} else {
							myHandler.sendEmptyMessage(1000);
						}
					}
				}
			});

		listView.setItemsCanFocus(true);

	}

	/**
	 * Posted 30 seconds after a request starts. Its message has arg1 0, so the requestId filter in
	 * myHandler lets it through.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	// 1000: no network, 1001: timeout, 1002: exception, 1003: success, 1004: server error
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// A result from a request that has since been replaced is ignored.
			if (msg.arg1 != 0 && msg.arg1 != requestId) {
				return;
			}
			super.dispatchMessage(msg);
			// Whatever message passes the filter cancels the pending timeout, so a reply that
			// arrives in time stops the later 1001.
			removeCallbacks(timeout);
			// When the fragment is detached, the views are left untouched and isRequesting is not
			// reset.
			if (isAdded()) {
				switch (msg.what) {
				case 1000:
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					loadMoreView.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					toastInfo(getString(R.string.no_connection));
					break;
				case 1001:
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// The toast appears only if a request was still in flight when the timeout
					// fired.
					if (isRequesting) {
						toastInfo(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					toastInfo(getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				case 1003:
					System.out.println("success----");
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					// The worker thread hands over its page of rows. They move through listNews into
					// Alllist, which backs the adapter, only here on the main thread. The replay from
					// onCreateView has no rows and only redraws.
					if (msg.obj != null) {
						listNews.addAll((List<News>) msg.obj);
						// Example: with end at 9, a page moves start to 10 and end to 19, so the
						// next request asks for page 10/10+1 = 2.
						start = end + 1;
						end += ROW_COUNT;
					}
					Alllist.addAll(listNews);
					listNews.clear();
					// Once start reaches totalCount, the footer is blanked because there is
					// nothing more to load.
					if (totalCount <= start) {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}
					listViewAdapter.notifyDataSetChanged();
					break;
				case 1004:
					listViewAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					if (msg.obj != null) {
						toastInfo((String) msg.obj);
					}
					break;
				default:
					return;
				}
				// Every handled code clears the flag; the default case returns before reaching it.
				isRequesting = false;
			}
		}
	};

	private void getListData(){
		if(NetworkUtils.isNetworkConnected(context)) {
			isRequesting  = true;
			// start is captured now, so the worker asks for the page of the current window. For
			// example, pageStart 20 gives page 20/10+1 = 3.
			final int id = ++requestId;
			final int pageStart = start;
			myHandler.postDelayed(timeout, 30000);
			// Resolved on the calling thread, so the worker only carries the text.
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// This server-error outcome remains if the result is null or its code is not
					// 2.
					msg.what = 1004;
					msg.obj = cannotConnect;
					msg.arg1 = id;
					List<News> pageNews = new ArrayList<News>();
					try {
						String result = HttpNewsService.getHealthCare(pageStart/ROW_COUNT+1,ROW_COUNT);
						System.out.println("result-->"+result);
						if(result != null){
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2){
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
								// Overwritten by every successful reply and read by the scroll
								// listener and by the 1003 case.
								totalCount = obj.getJSONObject("result").getInt("totalCount");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									News s = new News();
									s.setTitle(resObj.getString("title"));
									s.setImageAddress( JsonUtils.getJSONString(resObj, "url"));
									s.setId(resObj.getInt("id"));
									// The time field is read as epoch milliseconds and formatted
									// with df3.
									Date dateTime = new Date(resObj.getLong("time"));
									System.out.println("datetime-->"+dateTime);
									s.setTime(df3.format(dateTime));
									s.setContent(resObj.getString("content"));
									s.setLink( JsonUtils.getJSONString(resObj, "link"));
									pageNews.add(s);
								}
								msg.obj = pageNews;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what=1002;
					}
					// A reply is dropped here if a timeout or a no-network message has already
					// cleared isRequesting. myHandler's requestId check drops one that a newer
					// request has replaced.
					if(isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void toastInfo(String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	class GroupHolder {
		ImageView news_image;
		TextView title;
		TextView time;
		LinearLayout layout80;
	}
	

	/**
	 * Keeps the list it is given rather than a copy, so here it reads Alllist directly.
	 */
	class MyListViewAdapter extends BaseAdapter {
		List<News> list;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		public MyListViewAdapter(List<News> list) {
			this.list = list;
			initImageLoader(getActivity());
		}
		private void initImageLoader(Context context) {
			imageLoader = ImageLoader.getInstance();
			// The ic_default drawable is shown while an image loads, for an empty URI and on
			// failure. Loaded images are cached in memory and on disc.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_default)
					.showImageForEmptyUri(R.drawable.ic_default)
					.showImageOnFail(R.drawable.ic_default)
					.cacheInMemory()
					.cacheOnDisc()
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
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupHolder groupHolder;
			News NewsItem = list.get(position);
			System.out.println("position-->"+position);
			// Rows are inflated once and then recycled. The GroupHolder stored as the tag saves
			// repeating the findViewById lookups.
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
			// For a recycled row with no image address, any pending load is cancelled so an
			// earlier row's image cannot land in it before the placeholder is set.
			if(TextUtils.isEmpty(NewsItem.getImageAddress())) {
				imageLoader.cancelDisplayTask(groupHolder.news_image);
				groupHolder.news_image.setImageResource(R.drawable.ic_personal);
			} else {
				imageLoader.displayImage(AppUtils.getSmallImageUrl(NewsItem.getImageAddress()), groupHolder.news_image,options);
			}
			// Odd rows get the itme_bg colour and even rows white, which alternates the stripes by
			// list position.
			if (position%2!=0) {
				groupHolder.layout80.setBackgroundColor(getResources().getColor(R.color.itme_bg));
			} else {
				groupHolder.layout80.setBackgroundColor(getResources().getColor(R.color.white));
			}


			groupHolder.title.setText(NewsItem.getTitle());
			groupHolder.time.setText(NewsItem.getTime());
			return convertView;
		}


	}
}
