package com.garrivik.fragment;

import android.content.BroadcastReceiver;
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

import com.garrivik.adapter.MedicalCenterReplyAdapter;
import com.garrivik.bean.Consultation;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ConsultationActivity;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 咨询中心--我的回复
 * 
 */
public class ReplyConsultationFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Message code for an item click: re-reads the unread count and redraws the list, with no
	 * network request.
	 */
	private static final int CHANGE_STATE = 2;
	private PullToRefreshListview listView;
	private MedicalCenterReplyAdapter adapter;
	private ClientController controller;
	/**
	 * Static, so every instance of this fragment shares one list. onCreateView and pull-to-refresh
	 * clear it before loading page 1.
	 */
	private static List<Consultation> list = new ArrayList<Consultation>();
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private int totalCount = 0;// 数据的总条数
	private final int ROW_COUNT = 10;// 每页显示的条数
	/**
	 * Bounds of the next page to load. After a successful page, start = end + 1 and end +=
	 * ROW_COUNT, so (0, 9) becomes (10, 19).
	 */
	private int start = 0, end = ROW_COUNT - 1;// 保存本页的开始条数和结束条数
	private boolean isRequesting = false;
	private boolean isResume = false;
	private int unread = 0;
	private List<Session> listSession = new ArrayList<Session>();
	private TextView empty;
	private String userId;
	private int sum = 0;
	private ConsultDB consultDB;
	private SessionDB sessionDB;
	private int total;

	/**
	 * Posted 30 s after a request starts. The handler removes it on every message it dispatches,
	 * so it only fires if no reply arrived first.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mView = inflater.inflate(R.layout.replay_consultation, container,
				false);

		controller = ClientController.getController(getActivity());
		userId = getActivity().getSharedPreferences("config", 0).getString(
				"userid", "");
		listView = (PullToRefreshListview) mView
				.findViewById(R.id.reply_listView);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = (TextView) mView.findViewById(R.id.empty);
		// The list is cleared just above, so the size check below always takes the getData branch.
		list.clear();
		setAdapter();
		setListener();
		System.out.println("list22222-------------->" + list.size());
		if (list.size() == 0) {
			start = 0;
			sum = 0;
			getData();
		} else {
			myHandler.obtainMessage(1003).sendToTarget();
		}
		consultDB = new ConsultDB(getActivity());
		getSum();
		System.out.println("userid------------->" + userId);
		return mView;
	}

	private void getSum() {

		sum = consultDB.getAllUnreadCount(userId, 0);
	}

	private void setAdapter() {

		adapter = new MedicalCenterReplyAdapter(getActivity(), list, userId);
		listView.setAdapter(adapter);
	}

	private void setListener() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The list index is one less than the row position. Rows outside the list, such as
				// the footer, fail the bounds check and are ignored.
				int pos = position - 1;
				if (pos >= 0 && pos < list.size()) {
					// The unread mark is cleared before the CHANGE_STATE message, so the recount
					// it triggers already excludes this consultation.
					consultDB.clearUnread(userId, 0, list.get(position - 1)
							.getFc_id());
					Consultation cons = list.get(position - 1);

					controller
							.goReplyConsultationChatActivity(getActivity(),
									cons.getFc_id(), cons.getUser_id(),
									cons.getState() + "");
					myHandler.sendEmptyMessage(CHANGE_STATE);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				listView.onScrollStateChanged(view, scrollState);
				// Loads the next page only when no request is in flight, more items remain on the
				// server, and the footer row is the last visible one.
				if (!isRequesting) {
					if (totalCount > start) {
						boolean isLastRow = false;
						try {
							// 当整个的listView 的最后一行是本页的最后一行的时候
							isLastRow = (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition()) ? true : false;
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (isLastRow == true) {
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

				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						// Paging and the unread count are reset before fetching, so the reload
						// starts again from page 1.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						sum = 0;
						getSum();
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	private void getData() {

		// 加载网络数据
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			final String cannotConnect = getString(R.string.cannot_connection_server);
			new Thread() {
				public void run() {

					super.run();
					// Defaults to 1004 with a "cannot connect" text. A null result leaves it as
					// is, and a non-2 code swaps in the server's "desc".
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = cannotConnect;
					try {
						Thread.sleep(1000);
						String result = HttpPatientService.myReply(userId,
								ROW_COUNT + "", (start / ROW_COUNT + 1) + "");
						System.out.println("result---------->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("result");
								totalCount = obj.getJSONObject("result").getInt(
										"totalCount");
				
									System.out.println("totalCount--------------->" + totalCount);
								List<Consultation> items = new ArrayList<Consultation>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Consultation item = new Consultation();
									item.setContent(resObj.getString("content"));
									item.setName(resObj.getString("name"));
									item.setImg(JsonUtils.getJSONString(resObj, "img_url"));
									item.setFc_id(resObj.getString("fc_id"));
									item.setTime(resObj.getString("iTime"));
									item.setUser_id(resObj.getString("user_id"));
									item.setState(Integer.parseInt(resObj.getString("state")));
									items.add(item);
								}

								msg.obj = items;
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
					// After the timeout message has been handled, isRequesting is false, so a late
					// reply is not posted.
					if (isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void showToast(String text) {

		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Every message but the posted timeout runnable, including CHANGE_STATE, cancels the
			// pending timeout.
			removeCallbacks(timeout);
			// Views and the activity are touched only while the fragment is attached. Otherwise
			// isRequesting also stays unchanged.
			if (isAdded()) {
				switch (msg.what) {
				case 1000:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					loadMoreView.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getActivity().getString(R.string.no_connection));
					break;
				case 1001:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					if (isRequesting)
						showToast(getActivity().getString(
								R.string.connection_timeout));
					break;
				case 1002:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getActivity().getString(
							R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				case 1003:
					// Paging advances only after a response with code 2. Failures keep
					// start and end, so the same page is requested next time. refresh() sends
					// 1003 with no page, and only redraws.
					if (msg.obj != null) {
						list.addAll((List<Consultation>) msg.obj);
						start = end + 1;
						end = end + ROW_COUNT;
					}
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					System.out.println("start------------->" + start);

					// The footer keeps showing "loading" while the server reports more items than
					// have been paged through.
					if (totalCount <= start) {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}
					if (list.size() == 0) {
						empty.setVisibility(View.VISIBLE);
					} else {
						empty.setVisibility(View.GONE);
					}
					System.out.println("sum222----------->" + sum);
					((ConsultationActivity) getActivity()).setIndicatorCount(
							1, sum);
					adapter.notifyDataSetChanged();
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
				case CHANGE_STATE:
					sum = 0;
					getSum();
					((ConsultationActivity) getActivity()).setIndicatorCount(1,
							sum);
					System.out.println("sumclick------->" + sum);
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				isRequesting = false;
			}
		};
	};

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onClick(View v) {

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent  intent) {

			String action = intent.getAction();
			if ("com.garrivik.medicalcircle.ys.chat.newmessage".equals(action)) {
				refresh();
			}
		}
	};

	/**
	 * Orders sessions as: sid "0" sessions first, or a placeholder system session if there are
	 * none, then pinned (top == 1), then the rest. Unread adds up all of them.
	 */
	void refresh() {

		listSession.clear();
		unread = 0;
		boolean flag = false;
		List<Session> recents = sessionDB.getAll(userId);
		for (Session session : recents) {
			if (session.getSid().equals("0")) {
				unread += session.getUnread();
				listSession.add(session);
				flag = true;
			}
		}
		if (!flag) {
			Session session = new Session();
			session.setUid(userId);
			session.setSid("0");
			session.setType(2);
			session.setName(getString(R.string.system_msg));
			listSession.add(session);
		}
		for (Session session : recents) {
			if (!session.getSid().equals("0") && session.getTop() == 1) {
				unread += session.getUnread();
				listSession.add(session);
			}
		}
		for (Session session : recents) {
			if (!session.getSid().equals("0") && session.getTop() == 0) {
				unread += session.getUnread();
				listSession.add(session);
			}
		}
		Message msg = new Message();
		msg.what = 1003;
		myHandler.sendMessage(msg);
	}

	/**
	 * Both branches reset paging the same way before fetching page 1.
	 */
	public void refreshReply() {
		if (list.size() > 0) {
			list.clear();
			start = 0;
			end = ROW_COUNT - 1;
			getData();
		} else {
			start = 0;
			end = ROW_COUNT - 1;
			getData();
		}
	}
}
