/*
 * A fragment that shows a feed in two parts: a header carousel of hot items that advances on its
 * own, and a pull-to-refresh list that loads ten rows per page as the user scrolls to its footer.
 * getData and getListData each fetch JSON on a new background thread and report back through
 * myHandler with a message code. On the main thread, myHandler cancels the shared 30-second
 * timeout, moves the staged results into the lists the adapters read, and updates the footer, the
 * refresh header and any toasts. The listeners and the handler share isRequesting, start, end and
 * totalCount to gate and page requests. An executor runs from onStart to onStop, bumps currentItem
 * every two seconds and asks a second handler to turn the pager.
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

public class DrugIntroductionFragment extends Fragment implements View.OnClickListener{

	private PullToRefreshListview listView;
	private MyAdapter adapter;
	private MyListViewAdapter listViewAdapter;
	private View loadMoreView;
	private View loadview;
	private TextView foot_more;
	private TextView foot_more1;
	private ProgressBar foot_progress;
	private ProgressBar foot_progress1;
	/**
	 * Both fetchers set this flag. The scroll and refresh listeners check it to ignore new
	 * requests while one is out, and myHandler clears it only for messages whose arg1 is 0.
	 */
	private boolean isRequesting = false;
	private LinearLayout lay_show;
	private Context context;

	/**
	 * Message code for a hot-list reply that parsed. myHandler also handles 1000 (no network),
	 * 1001 (timeout), 1002 (exception), 1003 (a list page) and 1004 (the server reply was missing
	 * or had a code other than 2).
	 */
	private static final int SUCCESS = 0x002;
	private List<Object> list = new ArrayList<Object>();
	
	
	
	
	/**
	 * Staging lists. The hot worker thread fills hot_list; listNews gets the list worker's page on
	 * the main thread. The handler moves their contents into Allhot_list and AlllistNews on the
	 * main thread and then clears them, so the adapters only ever see the All* lists.
	 */
	private List<News> hot_list = new ArrayList<News>();
	private List<News> listNews = new ArrayList<News>();
	private List<News> Allhot_list = new ArrayList<News>();
	private List<News> AlllistNews = new ArrayList<News>();
	
	
	private List<ImageView> imageViews;
	private List<View> dots; 
	private int currentItem  = 0; 
	private ScheduledExecutorService scheduledExecutorService;
	private TextView tv_title;
	private int[] imageResId;
	private String[] titles;
	/**
	 * Page size. getListData turns start into a 1-based page number, and myHandler moves the
	 * start/end window forward by this amount after each page.
	 */
	private final int ROW_COUNT = 10;
	/**
	 * Index of the first row not yet loaded. The scroll listener stops asking for pages once
	 * totalCount <= start.
	 */
	private int start = 0;
	private int end = 9;
	/**
	 * Total row count reported by the server. It stays 0 until the first page arrives, so no
	 * scroll-triggered load happens before then.
	 */
	private int totalCount = 0;
	private int page = 0;
	private List<ImageView> imageList = new ArrayList<ImageView>();
	private ViewPager viewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.main, container, false);
		View header_view = inflater.inflate(R.layout.viewpager, container, false);
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        lay_show = (LinearLayout)view.findViewById(R.id.lay_show);
        
        imageViews = new ArrayList<ImageView>();
        
        //新闻滚动
    	dots = new ArrayList<View>(); 
        
        // 热点新闻底部点
    	dots.add(header_view.findViewById(R.id.v_dot0));
		dots.add(header_view.findViewById(R.id.v_dot1));
		tv_title = (TextView) header_view.findViewById(R.id.tv_title);
		viewPager = (ViewPager)header_view.findViewById(R.id.vp);
       
        
        
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);

		loadview = view.findViewById(R.id.loadview);
		loadview.setClickable(false);
		loadview.setEnabled(false);
		foot_more1 = (TextView)loadview.findViewById(R.id.listview_foot_more);
		foot_progress1 = (ProgressBar)loadview.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        // The adapter is given AlllistNews itself, so anything later added to or cleared from that
        // list appears after notifyDataSetChanged.
        listViewAdapter = new MyListViewAdapter(AlllistNews);
        listView.setAdapter(listViewAdapter);
        AbsListView.LayoutParams headParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT); 
        header_view.setLayoutParams(headParams);
        listView.addHeaderView(header_view);
        setListener();
        // If the fragment kept its hot items while its view was rebuilt, SUCCESS is replayed with
        // arg1 = 1, so the carousel is rebuilt from stored data without a refetch and isRequesting
        // is not touched.
        if (Allhot_list.size() == 0) {
            getData();
		}else {
			myHandler.obtainMessage(SUCCESS, 1, 0).sendToTarget();
		}
        if (AlllistNews.size() == 0) {
			getListData();
		}else {
			// Replaying 1003 with no rows recomputes the footer text from the kept paging state.
			myHandler.obtainMessage(1003).sendToTarget();
		}
		return view;
	}
	
	
	private void setListener(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // skip the list's two header rows
                position = position - 2;
                // The upper bound also rejects the footer row. For example, with 10 rows the
                // footer sits at raw position 12, which becomes 10 and fails the check.
                if (position >= 0 && position < AlllistNews.size()) {
                	ClientController.getController(getActivity()).goNewsDetailsActivity(getActivity(), String.valueOf(AlllistNews.get(position).getId()), AlllistNews.get(position).getTitle(), AlllistNews.get(position).getLink());
                }
            }
        });
		
		 listView.setOnScrollListener(new AbsListView.OnScrollListener() {

	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            	// Forwarded so that PullToRefreshListview keeps its own scroll tracking while
	            	// this listener is installed.
	            	listView.onScrollStateChanged(view, scrollState);
	            	// 数据已经全部加载完，或数据为空时，或正在加载，不处理滚动事件
	                if (isRequesting || totalCount <= start) {
	                    return;
	                }
	                boolean scrollEnd = false;
	                try {
	                    // A load starts only when the footer row is the last visible one at a
	                    // scroll-state change. Any exception here counts as not being at the end.
	                    if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
	                        scrollEnd = true;
	                } catch (Exception e) {
	                    scrollEnd = false;
	                    e.printStackTrace();
	                }
	                if (scrollEnd) {
	                	foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
	                    	getListData();
	                }


	            }

	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            	listView.onScroll(view, firstVisibleItem, visibleItemCount,totalItemCount);
	        		
	        		
	            }



	        });

		
		
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// A pull during an outstanding request is dropped, so the lists are not cleared
            	// under a running fetch.
            	if (isRequesting) return;
            	foot_progress.setVisibility(View.GONE);
            	foot_more.setText("");
                if(NetworkUtils.isNetworkConnected(getActivity())){
                	// All four lists are cleared and the window is reset to rows 0–9 before both
                	// feeds are refetched. Notifying first removes stale rows from screen straight
                	// away.
                	listNews.clear();
        			AlllistNews.clear();
        			hot_list.clear();
        			Allhot_list.clear();
        			listViewAdapter.notifyDataSetChanged();
                	start = 0;
        			end = 9;
                     getListData();
                     getData();                     
                }else{
                    // Code 1000 ends the refresh spinner and shows the retry footer and the
                    // no-connection toast.
                    myHandler.sendEmptyMessage(1000);
                }
            }
        });
		listView.setItemsCanFocus(true);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		private int oldPosition = 0;

		// 当页面跳转时调用
		public void onPageSelected(int position) {
			System.out.println("Pageposition---------->" + position);
			currentItem = position;
			tv_title.setText(titles[position]);// 设置图片的标题文字
			// 把之前的点设置为默认的圆点图片
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			// 把显示的当前广告的圆点设置为被点击的状态
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;// 保存当前点
	}
	// 页面滚动中调用
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	// 状态改变时调用
	public void onPageScrollStateChanged(int arg0) {
	}
	 });

	}
	
	@Override
	public void onStart() {
		// A new executor is made on each start because a shut-down executor rejects new tasks. The
		// first tick comes after 1 second, then one every 2 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2, TimeUnit.SECONDS);// 每隔2秒滚动一次
		super.onStart();
	}
	
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			// This runs on the executor thread, so it only computes the next index and hands the
			// view change to the handler. For example, with 3 images, currentItem 2 becomes (2 +
			// 1) % 3 = 0 and the carousel wraps around.
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				// no images loaded yet
				int size = imageViews.size();
				if (size == 0) {
					return;
				}
				currentItem = (currentItem + 1) % size;
				handler.obtainMessage().sendToTarget();// 通过Handler切换图片
			}
		}
		
	
	}
	@Override
	public void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	/**
	 * Every message from ScrollTask is empty. currentItem is read when the message is handled, not
	 * when it is sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);// 切换当前显示的图片
		}
	};
	
	/**
	 * The page count is imageResId.length, which initHotImages sets to the hot-item count. Pages
	 * are the prebuilt ImageViews in Allhot_list order, so a tap on page i opens hot item i.
	 */
	private class MyAdapter extends PagerAdapter {

	
		@Override
		public int getCount() {
			
			return imageResId.length;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);// 删除页卡
		}
		
		/**
		 * The page view is the one built in initHotImages, and destroyItem detaches it again, so
		 * the pager can attach it again later.
		 */
		@Override
		public Object instantiateItem(View container, final int position) { // 这个方法用来实例化页卡
			((ViewPager) container).addView(imageViews.get(position));
			View view = imageViews.get(position);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (Allhot_list.size() > 0) {
						ClientController.getController(getActivity()).goNewsDetailsActivity(getActivity(), String.valueOf(Allhot_list.get(position).getId()), Allhot_list.get(position).getTitle(), Allhot_list.get(position).getLink());
					}
				}
			});
			return imageViews.get(position);
	}
	
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
	
		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no state of its own across a rebuild.
			return null;
		}
	
		@Override
		public void startUpdate(View arg0) {
		}
	
		@Override
		public void finishUpdate(View arg0) {
		}
	}
	
	/**
	 * Fetches the hot items. The message starts as 1004 with the cannot-connect text and becomes
	 * SUCCESS only for a reply with code 2. An exception turns it into 1002. arg1 = 1 marks it as
	 * a hot-list reply for myHandler.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000L);
			// The string is resolved on the calling thread before the worker starts, while the
			// fragment is attached.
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
						String result = HttpNewsService.getHotDrugReferral();
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									News news = new News();
									news.setId(resObj.getInt("id"));
									news.setImageAddress(JsonUtils.getJSONString(resObj,"url"));
									news.setTitle(resObj.getString("title"));
									news.setLink(JsonUtils.getJSONString(resObj,"link"));
									// Items are staged in the field hot_list from this worker
									// thread. myHandler moves them into Allhot_list when SUCCESS
									// arrives.
									hot_list.add(news);
								}
								msg.what = SUCCESS;
							}
						}
					} catch (Exception e) {
						msg.what = 1002;
						msg.obj = e;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Turns the server's millisecond timestamps into text in the device's time zone.
	 */
	private SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Fetches the page that starts at start. It reports 1003 with the parsed rows in msg.obj, 1004
	 * for a null reply or a code other than 2, and 1002 for any exception, including a missing
	 * JSON key.
	 */
	private void getListData(){
        if(NetworkUtils.isNetworkConnected(context)){
            isRequesting = true;
            myHandler.postDelayed(timeout, 30000L);
    		final String cannotConnect = getString(R.string.cannot_connection_server);
    		new Thread(){
    			@Override
    			public void run() {
    				super.run();
    				Message msg = new Message();
    				msg.what = 1004;
    				msg.obj = cannotConnect;
    				try {
						// The page number comes from the window. For example, start 0 asks for
						// page 1, and start 10 asks for page 2, each with 10 rows.
						String result = HttpNewsService.getDrugReferral(start/ROW_COUNT +1,ROW_COUNT);
						System.out.println("result-->" + result);
    					if (result != null) {
    						JSONObject obj = new JSONObject(result);
    						if (obj.getInt("code") == 2) {
    							JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
    			    			totalCount = obj.getJSONObject("result").getInt("totalCount");
    							// The rows are collected in a local list and handed over in
    							// msg.obj, so this worker adds nothing to the fragment's own
    							// lists.
    							List<News> pageNews = new ArrayList<News>();
    							for (int i = 0; i < resArray.length(); i++) {
    								JSONObject resObj = resArray.getJSONObject(i);
    								News news = new News();
									news.setTitle(resObj.getString("title"));
									news.setImageAddress(JsonUtils.getJSONString(resObj,"url"));
									news.setId(resObj.getInt("id"));
    								//解析时间
    								long dates = (long) resObj.getLong("time");
									Date dateTime = new Date(dates);
									String time = df3.format(dateTime);
									news.setTime(time); 
									news.setLink(JsonUtils.getJSONString(resObj,"link"));
									news.setContent(resObj.getString("content"));
									pageNews.add(news);
    							}
    							msg.obj = pageNews;
    							msg.what = 1003;
    							System.out.println("listNews111------>"+pageNews.size());
    						}
    					}
    				} catch (Exception e) {
    					msg.what = 1002;
    					msg.obj = e;
    				}
    				myHandler.sendMessage(msg);
    			}
    		}.start();
        }else{
            myHandler.sendEmptyMessage(1000);
        }
		
	}
	
	/**
	 * Posted 30 seconds after each fetch starts. When it runs, it sends 1001.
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
	 * dispatchMessage is overridden instead of handleMessage, so this code also sees the posted
	 * timeout Runnable, which super has already run. Both fetchers post the same Runnable, so the
	 * first reply handled removes every pending timeout.
	 */
	private final Handler myHandler = new Handler(){
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The timeout runnable's own message only posts 1001.
			if (msg.getCallback() == timeout) {
				return;
			}
			myHandler.removeCallbacks(timeout);
			// Replies that arrive after the fragment is detached are dropped, because getString
			// and getResources need an attached fragment.
			if (isAdded()) {
			switch (msg.what) {
			case SUCCESS:
				loadview.setVisibility(View.GONE);
				lay_show.setVisibility(View.VISIBLE);
				// Hot items are appended to the kept list and the pager gets a new adapter, so its
				// page count matches the rebuilt imageViews.
				Allhot_list.addAll(hot_list);
				hot_list.clear();
				initHotImages();
				 adapter  = new MyAdapter();
			     viewPager.setAdapter(adapter);// 设置填充ViewPager页面的适配器
			     adapter.notifyDataSetChanged();
			     

					break;
			case 1003:
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// Moves the staged rows into the list the adapter holds. The reference itself must
				// stay the same, because MyListViewAdapter keeps it. The replay from onCreateView
				// has no rows and only redraws.
				if (msg.obj != null) {
					listNews.addAll((List<News>) msg.obj);
					// The window moves forward by one full page no matter how many rows came back.
					// For example, start 0 and end 9 become start 10 and end 19. With totalCount
					// 25, the third page leaves start at 30, which clears the footer and stops
					// scroll loads.
					start = end+1;
					end = ((end+ROW_COUNT));
				}
				AlllistNews.addAll(listNews);
				listNews.clear();
				if(totalCount <= start){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				}else{
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// An empty list after a load shows the no-data text in place of the loading text.
				if(AlllistNews.size() == 0){
					foot_more.setText(getResources().getString(R.string.no_data));
				}
				listViewAdapter.notifyDataSetChanged();
				break;
                case 1000:
    				listViewAdapter.notifyDataSetChanged();
    				listView.onRefreshComplete();
                    loadMoreView.setVisibility(View.VISIBLE);
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    toastInfo(getString(R.string.no_connection));
                    break;
                case 1004:
    				listViewAdapter.notifyDataSetChanged();
    				listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
    				if(msg.obj != null){
    					toastInfo((String)msg.obj);
    				}
    				
    				break;
                case 1002:
    				listViewAdapter.notifyDataSetChanged();
    				listView.onRefreshComplete();
    					foot_progress.setVisibility(View.GONE);
    					foot_more.setText(R.string.rerefresh);
    				toastInfo(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
    				break;
                case 1001:
    				listViewAdapter.notifyDataSetChanged();
    				listView.onRefreshComplete();
    					foot_progress.setVisibility(View.GONE);
    					foot_more.setText(R.string.rerefresh);
    				// The timeout toast shows only if a request is still marked as running.
    				if(isRequesting){
                          toastInfo(getString(R.string.connection_timeout));
    				}
    				break;
			default:
				break;
			}
			// Cleared after any message except a hot-list reply, which allows the next scroll or
			// refresh request.
			if (msg.arg1 == 0) {
				isRequesting = false;
			}
			}
		}
		};
	

		/**
		 * Holds a row's child views. It is stored as the row's tag so recycled rows skip the
		 * findViewById lookups.
		 */
		class GroupHolder{
			ImageView news_image;
			TextView title;
			TextView time;
			LinearLayout layout80;
		}
		
		class MyListViewAdapter extends BaseAdapter {
			
			List<News> list;
			private ImageLoader imageLoader;
			private DisplayImageOptions options;
			
			public MyListViewAdapter(List<News> list) {
				this.list = list;
				// The loader is the shared ImageLoader instance. The options show the default
				// drawable while a row image loads, when its URI is empty and when loading fails.
				initImageLoader(getActivity());
			}
			
			private void initImageLoader(Context context) {
				imageLoader = ImageLoader.getInstance();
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
				return position;
			}

			/**
			 * Rows are recycled through convertView. Every field is set again on each call, so a
			 * reused row shows nothing from the item it held before.
			 */
			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {
				final News data = list.get(position);
				System.out.println("position-->"+position);
				GroupHolder groupHolder = null;
				if (convertView == null) {
					groupHolder = new GroupHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.health_news_item,null);
					groupHolder.news_image = (ImageView) convertView.findViewById(R.id.news_image);
					groupHolder.title = (TextView) convertView.findViewById(R.id.title);
					groupHolder.time = (TextView) convertView.findViewById(R.id.time);
					groupHolder.layout80 = (LinearLayout) convertView.findViewById(R.id.layout80);
					convertView.setTag(groupHolder);
				} else {
					groupHolder = (GroupHolder) convertView.getTag();
				}
				
				if (TextUtils.isEmpty(data.getImageAddress())) {
					// The pending load is cancelled so that a download started for the row's
					// previous item cannot replace the default image.
					imageLoader.cancelDisplayTask(groupHolder.news_image);
					groupHolder.news_image.setImageResource(R.drawable.ic_default);
				} else {
					imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImageAddress()), groupHolder.news_image, options);
				}
				
				// Odd and even positions get alternating backgrounds.
				if (position % 2 != 0) {
					groupHolder.layout80.setBackgroundColor(getResources().getColor(R.color.itme_bg));
				}else{
					groupHolder.layout80.setBackgroundColor(getResources().getColor(R.color.white));
				}
				groupHolder.title.setText(data.getTitle());
				groupHolder.time.setText(data.getTime());
				
				
				return convertView;
			}

		}
		
		/**
		 * Rebuilds the carousel from Allhot_list. It makes one cropped ImageView per item, loads
		 * its image by the item's address, and fills imageResId and titles so each has one entry
		 * per item.
		 */
		private void initHotImages() {
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .showStubImage(R.drawable.ic_default)
	        .showImageForEmptyUri(R.drawable.ic_default)
	        .showImageOnFail(R.drawable.ic_default)
	        .cacheInMemory()
	        .cacheOnDisc()
	        .build();
			
			imageResId = new int[Allhot_list.size()];
			imageResId.clone();  
			// imageViews is emptied first, so a rebuild replaces the old pages. ScrollTask also
			// reads its size.
			imageViews.clear();
			ImageView imageView;
			
			for(int i=0;i<Allhot_list.size();i++){  
	            imageView = new ImageView(getActivity());
	            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
	         
	            imageLoader.displayImage("http://files.vendor.example/"+Allhot_list.get(i).getImageAddress(), imageView, options);
	            System.out.println("11111");
	            
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            imageViews.add(imageView);
	            System.out.println("22222");
	            imageResId[i] = i;  
				titles = new String[Allhot_list.size()]; // 标题
				titles[i] = Allhot_list.get(i).getTitle();
			}  
			// This fills every title, so titles ends with one entry per hot item, as
			// onPageSelected expects.
			for(int j = 0;j<Allhot_list.size();j++){
				titles[j] = Allhot_list.get(j).getTitle();
			}
			// The first caption is set here, since page 0 is shown without a page-selected
			// callback.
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
			// The footer is hidden when the view goes away, which keeps the retry text from
			// showing while the view is rebuilt.
			loadMoreView.setVisibility(View.GONE);
			super.onDestroyView();
		}	

	
	/**
	 * Uses the context captured in onCreateView.
	 */
	private void toastInfo(String str){
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		
	}
}
