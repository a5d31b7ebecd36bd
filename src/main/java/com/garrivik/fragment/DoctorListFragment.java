/*
 * Lists the doctors of the hospital whose id arrives in the activity intent, ten per page, with
 * pull-to-refresh and a footer that loads the next page when it is scrolled into view. getData
 * computes the page from start, starts a 30-second timeout and fetches on a background thread,
 * tagging its reply with a fresh requestId. myHandler drops stale replies, appends successful
 * pages and advances the start/end window. A timeout bumps requestId, so a late reply from the
 * abandoned request is ignored. isRequesting blocks overlapping loads from scroll and refresh, and
 * toasts appear only while the fragment is resumed.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorAdapter5;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorListFragment extends Fragment implements View.OnClickListener{
    private boolean isRequesting=false;
    private ClientController controller;
    private Context               context;
    private DoctorAdapter5 adapter;
    private List<Contact> list;
    private TextView empty;
    private PullToRefreshListview listView;
    /**
     * Total rows reported by the server; load-more runs only while this exceeds start.
     */
    private int totalCount=0;
    private final int ROW_COUNT=10;
    /**
     * Inclusive row window of the next page to fetch: start 0 and end 9 is page 1, and each
     * success shifts both by ROW_COUNT.
     */
    private int start=0,end=9;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private String hi_id,hos_name;
    private boolean isResume=false;
    /**
     * Incremented for each request and on timeout; replies carry it in arg2, and only the current
     * value is accepted.
     */
    private int requestId=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		controller = ClientController.getController(context);
		getIntentInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_doctor_list, container,false);
		listView=(PullToRefreshListview)view.findViewById(R.id.listView);
		empty=(TextView)view.findViewById(R.id.empty);
		loadMoreView= inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more=(TextView)loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress=(ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		setAdapter();
		setListener();
		if(list.size()==0){
			// The window is reset before the first load so it requests page 1.
			start=0;end=9;getData();
		}else{
			myHandler.obtainMessage(1003).sendToTarget();
		}
		
		return view;
	}
	private void getIntentInfo() {
		Intent intent=getActivity().getIntent();
		// getExtras() must be non-null here; hi_id selects the hospital whose doctors are
		// searched.
		hi_id=intent.getExtras().getString("hi_id");
		hos_name=intent.getExtras().getString("hos_name");
	}
	private void setListener() {
		//查看医生详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Item positions are one ahead of list indexes, so position 1 opens list.get(0),
				// and positions outside the list are ignored.
				if(position-1>=0&&position-1<list.size()){
					controller.goUserDetailActivity(getActivity(),(Contact)list.get(position-1));
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);
				// 考虑服务器是否有数据
				if (!isRequesting && totalCount>start) {
					
					boolean scrollEnd = false;
					try {
						// The footer counts as reached only when it is the last visible row; any
						// exception is treated as not at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
					@Override
					public void onRefresh() {
						if (!isRequesting) {
							empty.setVisibility(View.GONE);
							foot_progress.setVisibility(View.GONE);
							foot_more.setText("");
							if (!NetworkUtils.isNetworkConnected(context)) {
								myHandler.sendEmptyMessage(1000);
							} else {
								// Refresh empties the list and resets the window to page 1 before
								// fetching, so the appended result replaces the old data.
								list.clear();
								adapter.notifyDataSetChanged();
								start=0;end=9;
								getData();
							}
						}
					}
				});
		listView.setItemsCanFocus(true);
	}
	private void setAdapter() {
		list=new ArrayList<Contact>();
		adapter=new DoctorAdapter5(context, list);
		listView.setAdapter(adapter);
	}
	// 网络连接超时Runnable
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	// 处理myHandler的信息
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			// super also runs the posted timeout runnable; that runnable's message returns here at
			// once, so only the 1001 it queues does the timeout handling.
			super.dispatchMessage(msg);
			// The timeout runnable's own message only posts 1001.
			if(msg.getCallback()==timeout) return;
			// Replies from a request that is no longer current are dropped.
			if(msg.arg2!=0&&msg.arg2!=requestId) return;
			removeCallbacks(timeout);
			// Once the fragment is detached, the timeout is still cleared but no views or strings
			// are touched.
			if(!isAdded()) return;
			switch (msg.what) {
			// 无网络连接
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			// 请求异常
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			// 获取医生列表成功
			case 1003:
				if(msg.obj!=null){
					list.addAll((List<Contact>)msg.obj);
					totalCount=msg.arg1;
					// With end 9 and ROW_COUNT 10, a success moves the window to start 10 and end
					// 19, so the next request asks for page 2.
					start=end+1;
					end=end+ROW_COUNT;
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if(list.size()==0){
					empty.setVisibility(View.VISIBLE);
				}
				break;
			// 请求失败
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			// 请求超时
			case 1001:
				// Bumping requestId invalidates the reply of the timed-out request, which still
				// carries the old id.
				requestId++;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast shows only if a request was still marked as in progress.
				if(isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			}
			// Every handled message, including no-network, ends the request state so scroll and
			// refresh can load again.
			isRequesting = false;
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// 处理访问超时
			myHandler.postDelayed(timeout, 30 * 1000);
			// The pre-incremented id is captured for this request's reply; page is start / 10 + 1,
			// so start 20 gives page 3.
			final int id=++requestId;
			final int page=start / ROW_COUNT + 1;
			// The string is resolved here, on the calling thread, so the worker reads no
			// resources.
			final String cannotConnect=getString(R.string.cannot_connection_server);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message defaults to failure with the cannot-connect text; a non-2 code
					// replaces that text with the server's desc, and only code 2 yields 1003 with
					// the parsed doctors and totalCount in arg1.
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						// 休息1s
						Thread.sleep(1000);
						// 调用平台服务接口
						String result = HttpSearchService.seearchDocByHospital(
								hi_id, page+"", "" + ROW_COUNT);
						System.out.println("result----->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("result");
								msg.arg1=obj.getJSONObject("result").getInt("totalCount");
								System.out.println("totalCount--------------->"+msg.arg1);
								List<Contact> items=new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact item = new Contact();
									item.setId(resObj.getString("user_id"));
									item.setName(resObj.getString("name"));
									// Optional fields go through JsonUtils.getJSONString, while
									// user_id and name use getString, which throws if the key is
									// absent and turns the whole page into a 1002.
									item.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
									item.setIntroduce(JsonUtils.getJSONString(resObj, "information"));
									item.setPosition(JsonUtils.getJSONString(resObj, "position"));
									item.setMobile(JsonUtils.getJSONString(resObj, "mobile"));
									item.setType(0);
									items.add(item);
								}
								msg.obj=items;
								msg.what = 1003;
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					msg.arg2=id;
					// A reply is dropped here once isRequesting is cleared, in addition to the id
					// check in the handler.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	private void showToast(final String msg) {
		// Toasts are shown only between onResume and onPause.
		if(isResume){
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		isResume=true;
	}
	@Override
	public void onPause() {
		isResume=false;
		super.onPause();
	}
	@Override
	public void onClick(View v) {
		
	}

}
