/*
 * Lets a doctor compose a list of drugs and send it as a named prescription. Drugs come from saved
 * prescriptions in the first grid, common drugs in the second grid, or a manual-entry dialog. Each
 * server call runs on a new thread with a 30 s timeout and posts its result to one of three
 * handlers. Those handlers dismiss the shared progress dialog, clear the shared isRequesting flag
 * and refresh the views on the main thread. Sending goes through a chain of dialogs: a name check,
 * then a save call whose returned pre_id is handed back to the caller before the activity
 * finishes.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.GridView1Adapter;
import com.garrivik.adapter.GridView2Adapter;
import com.garrivik.adapter.RecommListViewAdapter;
import com.garrivik.bean.Drugs;
import com.garrivik.bean.Order;
import com.garrivik.bean.Prescription;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUseDrugsService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.DelDrgusDialog;
import com.garrivik.widget.DrgusInputDialog;
import com.garrivik.widget.NoScrollGridView;
import com.garrivik.widget.NoScrollListView;
import com.garrivik.widget.SendDrugsDialog;
import com.garrivik.widget.SendDrugsDialogNext;
import com.garrivik.widget.SendDrugsDialogOK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**常用药*/
public class RecommendationsActivity extends Activity implements View.OnClickListener {
	private FrameLayout layout001;
	private FrameLayout framelayout1;
	private LinearLayout loadView;
	private LinearLayout loadView2;
	private LinearLayout loadMore;// 可以加载更多的layout
	private View loadMoreView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private ProgressBar foot_progress2;
	private TextView foot_more2;
	private NoScrollListView listView;
	private NoScrollGridView gridView1;
	private NoScrollGridView gridView2;
	private RecommListViewAdapter listViewAdapter;
	private GridView1Adapter gvAdapter1;
	private GridView2Adapter gvadapter2;
	private ProgressDialog dialog;
	/**
	 * Drugs being composed for sending, shown in listView. Grid clicks and manual entry add to it,
	 * and saveDrugs snapshots it.
	 */
	private List<Drugs> list = new ArrayList<Drugs>();
	private Context context;
	private static final int MSG_NETWORK_ERROR = 12;
	/**
	 * One flag shared by every request, so whichever handler finishes a message first clears it
	 * for all of them. Delete, check and save threads drop their reply once it is false.
	 */
	private boolean isRequesting = false; // 标志是否正处于数据请求的过程中
	private TextView send;
	private Button back_button;
	private TextView initShow;
	private final int ROW_COUNT = 4;// 每次加载个数
	private int start = 1;// 开始位置
	private int end = 3;// 结束位置
	private List<Drugs> listDrugs = new ArrayList<Drugs>();
	private Order order = new Order();
	private int pageNum = 1;// 当前页数
	/**
	 * Full common-drug list from the server. initUseList holds its first six entries, and
	 * allUseList is what gridView2 shows: either initUseList or all of useList.
	 */
	private List<Drugs> useList = new ArrayList<Drugs>();
	private List<Drugs> initUseList = new ArrayList<Drugs>();
	private List<Drugs> allUseList = new ArrayList<Drugs>();
	private Drugs clickDelDrugs;
	private TextView showmore;
	private TextView retract_all;
	private TextView showmore2;
	private TextView retract_all2;
	/**
	 * Backs gridView1 and is only ever cleared and refilled in place. It is always a prefix of
	 * listPre, so a grid position also indexes listPre.
	 */
	private List<Prescription> allList = new ArrayList<Prescription>();
	private int currentIndex = 0;
	private Prescription clickPre;
	private Prescription clickLongPre;
	private Prescription clickDelPre;
	private int gridView1TotalCount;
	/**
	 * listPre is the full prescription list parsed on the worker thread. initList is its first
	 * four entries, the collapsed view that retract_all restores.
	 */
	private List<Prescription> listPre = new ArrayList<Prescription>();
	private List<Prescription> initList = new ArrayList<Prescription>();
	private final static int DRUGSPRE_SUCCESS = 10; // 获取处方
	private final static int DRUGS_SUCCESS = 11;
	private final static int USE_SUCCESS = 13; // 常用药
	private final static int DELPRE_SUCCESS = 14; // 删除处方
	private final static int DELDRUGS_SUCCESS = 15; // 删除常用药
	private final static int CHECK_PRENAME = 16; // 问诊重复提交春处方验证
	private String userId;
	private Session session;
	/**
	 * 监听超时的runnable对象
	 */
	private final Runnable timeout = new Runnable() {
		// Always reports to myHandler, whichever handler it was posted on. A timeout therefore
		// lands in the prescription footer, even for the common-drug and send requests.
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Handles results for prescription loading, both deletions and the name check. It also
	 * receives every timeout message, because the timeout runnable only targets this handler.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The default dispatch runs first; a posted runnable (the timeout) ends there. For
			// other messages the pending 30 s timeout is then cancelled, but only the one posted
			// on this same handler. The dialog is nulled so the next getProgressDialog starts a
			// new one.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// 取消解析超时监听
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// Every request path first sets msg.what to 1004 with a "cannot connect" text. It is
			// replaced only when the server answers with code 2 or the call throws.
			switch (msg.what) {
			case DRUGSPRE_SUCCESS:
				gvAdapter1.notifyDataSetChanged();
				System.out.println("success----");
				// Clears allList and refills it with up to four entries. With 7 prescriptions,
				// initList gets entries 0–3 and showmore appears; with 3, all three are shown and
				// showmore stays hidden.
				allList.clear();
				if (listPre.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getResources().getString(R.string.nodata));
					System.out.println("listPresucc---" + listPre.size());
				} else {
					if (listPre.size() > 4) {
						for (int i = 0; i < 4; i++) {
							initList.add(listPre.get(i));
						}
					} else {
						initList.addAll(listPre);
					}
					allList.addAll(initList);
					loadView.setVisibility(View.GONE);
					if (listPre.size() > 4) {
						showmore.setVisibility(View.VISIBLE);
					} else {
						showmore.setVisibility(View.GONE);
					}
					System.out.println("allList----->" + allList.size());
				}
				break;
			case DELPRE_SUCCESS:
				String delPre = msg.getData().getString("delPre");
				System.out.println("success_delpre----->" + delPre);
				// "1" from the server means the prescription was deleted. Any other value leaves
				// the local lists untouched and shows a failure toast.
				if (delPre.equals("1")) {
					gvAdapter1.notifyDataSetChanged();
					// Removes the object picked in delDialog. The grid is then rebuilt in its
					// collapsed four-item state, and retract_all is hidden because the expanded
					// view no longer exists.
					listPre.remove(clickDelPre);
					initList.clear();
					allList.clear();
					if (listPre.size() == 0) {
						loadView.setVisibility(View.VISIBLE);
						foot_progress.setVisibility(View.GONE);
						foot_more.setText(getResources().getString(R.string.nodata));
						System.out.println("listPresucc---" + listPre.size());
					} else {
						if (listPre.size() > 4) {
							for (int i = 0; i < 4; i++) {
								initList.add(listPre.get(i));
							}
						} else {
							initList.addAll(listPre);
						}
						allList.addAll(initList);
						loadView.setVisibility(View.GONE);
						retract_all.setVisibility(View.GONE);
						if (listPre.size() > 4) {
							showmore.setVisibility(View.VISIBLE);
						} else {
							showmore.setVisibility(View.GONE);
						}
						System.out.println("allList----->" + allList.size());
					}
					toastInfo(getString(R.string.delete_success));
				} else {
					toastInfo(getString(R.string.delete_failure));
				}
				break;
			case DELDRUGS_SUCCESS:
				gvadapter2.notifyDataSetChanged();
				// Same flow as the prescription delete, but it removes clickDelDrugs from useList
				// and collapses the grid to six items instead of four.
				if (msg.getData().getString("delCommonDrugs").equals("1")) {
					initUseList.clear();
					allUseList.clear();
					useList.remove(clickDelDrugs);
					gvadapter2.notifyDataSetChanged();
					if (useList.size() == 0) {
						loadView2.setVisibility(View.VISIBLE);
						foot_more2.setText(getResources().getString(R.string.nodata));
						foot_progress2.setVisibility(View.GONE);
					} else {
						if (useList.size() > 6) {
							for (int i = 0; i < 6; i++) {
								initUseList.add(useList.get(i));
							}
						} else {
							initUseList.addAll(useList);
						}
						allUseList.addAll(initUseList);
						loadView2.setVisibility(View.GONE);
						retract_all2.setVisibility(View.GONE);
						if (useList.size() > 6) {
							showmore2.setVisibility(View.VISIBLE);
						} else {
							showmore2.setVisibility(View.GONE);
						}
					}
					toastInfo(getString(R.string.delete_success));
				} else {
					toastInfo(getString(R.string.delete_failure));
				}
				break;
			case CHECK_PRENAME:
				Bundle bundle1 = msg.getData();
				final String check = bundle1.getString("checkName");
				final String name = bundle1.getString("pre_name");
				// "1" means the name is not taken, so the confirm dialog opens with the server's
				// name. pre_id is 0 there, which saveDrugs sends for a new prescription.
				if (check.equals("1")) {
					sendDrgusDialogNextOK(name, 0);
				} else {
					toastInfo(getString(R.string.prename_repeat));
				}
				break;
			case 1000: // 无网络连接
				gvAdapter1.notifyDataSetChanged();
				foot_more.setText(getString(R.string.no_connection));
				foot_progress.setVisibility(View.GONE);
				break;
			case 1001: // 连接超时
				gvAdapter1.notifyDataSetChanged();
				if (isRequesting) {
					foot_more.setText(getString(R.string.connection_timeout));
					foot_progress.setVisibility(View.GONE);
				}
				break;
			case 1002: // 连接异常
				gvAdapter1.notifyDataSetChanged();
				// For 1002, msg.obj is the exception set by the worker thread, so its message is
				// appended to the error text.
				foot_more.setText(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				foot_progress.setVisibility(View.GONE);
				break;
			case 1004: // 提示
				gvAdapter1.notifyDataSetChanged();
				if (null != msg.obj) {
					foot_more.setText((String) msg.obj);
					foot_progress.setVisibility(View.GONE);
				}
				break;
			}
			// Runs for every message that reaches the switch, whether it succeeded or failed.
			isRequesting = false;
		}
	};

	/**
	 * Receives only the common-drug load. It has no callback check, so when the timeout runnable
	 * fires here it also dismisses the dialog and clears isRequesting. No case matches in that
	 * situation.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// 取消解析超时监听
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			// Builds the six-item collapsed list from useList. With 9 drugs, initUseList gets
			// entries 0–5 and showmore2 appears.
			case USE_SUCCESS:
				gvadapter2.notifyDataSetChanged();
				if (useList.size() == 0) {
					foot_more2.setText(getResources().getString(R.string.nodata));
					foot_progress2.setVisibility(View.GONE);
				} else {
					if (useList.size() > 6) {
						for (int i = 0; i < 6; i++) {
							initUseList.add(useList.get(i));
						}
					} else {
						initUseList.addAll(useList);
					}
					allUseList.addAll(initUseList);
					loadView2.setVisibility(View.GONE);
					retract_all2.setVisibility(View.GONE);
					if (useList.size() > 6) {
						showmore2.setVisibility(View.VISIBLE);
					} else {
						showmore2.setVisibility(View.GONE);
					}
				}
				break;
			case 1000: // 无网络连接
				gvadapter2.notifyDataSetChanged();
				foot_more2.setText(getString(R.string.no_connection));
				foot_progress2.setVisibility(View.GONE);
				break;
			case 1001: // 连接超时
				gvadapter2.notifyDataSetChanged();
				if (isRequesting) {
					foot_more2.setText(getString(R.string.connection_timeout));
					foot_progress2.setVisibility(View.GONE);
				}
				break;
			case 1002: // 连接异常
				gvadapter2.notifyDataSetChanged();
				foot_more2.setText(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				foot_progress2.setVisibility(View.GONE);
				break;
			case 1004: // 提示
				gvadapter2.notifyDataSetChanged();
				if (null != msg.obj) {
					foot_more2.setText((String) msg.obj);
					foot_progress2.setVisibility(View.GONE);
				}
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Receives only the save-and-send result. Failures here show as toasts rather than in a list
	 * footer.
	 */
	private final Handler sendhandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// 取消解析超时监听
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			// The server's new or existing prescription id goes back to the caller under "pre_id"
			// with RESULT_OK.
			case 1003: // 发送成功
				System.out.println("success----");
				Bundle bundle = msg.getData();
				if (bundle != null) {
					Intent it = new Intent(RecommendationsActivity.this, ChatActivity.class);
					Bundle b = new Bundle();
					b.putInt("pre_id", bundle.getInt("pre_id"));
					it.putExtras(b);
					System.out.println("pre_id2------>" + bundle.getInt("pre_id"));
					setResult(RESULT_OK, it);
				}
				// finish runs for every 1003, whether or not a result was set.
				finish();
				break;
			case 1000: // 无网络连接
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001: // 连接超时
				toastInfo(getString(R.string.connection_timeout));
				break;
			case 1002: // 连接异常
				toastInfo(getString(R.string.contection_excption));
				break;
			case 1004: // 提示
				toastInfo((String) msg.obj);
				break;
			}
			isRequesting = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Needs a "session" extra on the starting intent; its uid is what the send dialogs pass to
		// saveDrugs.
		session = (Session) getIntent().getExtras().getSerializable("session");
		SharedPreferences sharedPrefs = this.getSharedPreferences("config", MODE_PRIVATE);
		// userId falls back to an empty string when nothing is stored. It is sent with the load,
		// name-check and save requests.
		userId = sharedPrefs.getString("userid", "");
		System.out.println("userId----->" + userId);
		setContentView(R.layout.recommendations);
		// Views and adapters must exist before listeners are attached and before the two loads,
		// which start together, post results that notify the adapters.
		initViews();
		setListerner();
		getPreData();
		getDrugsData();
	}

	private void initViews() {
		layout001 = (FrameLayout) findViewById(R.id.layout001);
		framelayout1 = (FrameLayout) findViewById(R.id.framelayout1);
		loadView = (LinearLayout) findViewById(R.id.loadView);
		loadView2 = (LinearLayout) findViewById(R.id.loadView2);
		foot_progress = (ProgressBar) findViewById(R.id.listview_foot_progress);
		foot_more = (TextView) findViewById(R.id.listview_foot_more);
		foot_progress2 = (ProgressBar) findViewById(R.id.listview_foot_progress2);
		foot_more2 = (TextView) findViewById(R.id.listview_foot_more2);
		listView = (NoScrollListView) findViewById(R.id.listView);
		gridView1 = (NoScrollGridView) findViewById(R.id.gridView1);
		gridView2 = (NoScrollGridView) findViewById(R.id.gridView2);
		initShow = (TextView) findViewById(R.id.initShow);
		showmore = (TextView) findViewById(R.id.showmore);
		retract_all = (TextView) findViewById(R.id.retract_all);
		showmore2 = (TextView) findViewById(R.id.showmore2);
		retract_all2 = (TextView) findViewById(R.id.retract_all2);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.recomm_list_footer, null, false);
		loadMore = (LinearLayout) footerView.findViewById(R.id.loadMore);
		// The footer's add button stays hidden until the first drug is picked or entered, because
		// initShow handles the empty state.
		loadMore.setVisibility(View.GONE);
		listView.addFooterView(footerView);
		listViewAdapter = new RecommListViewAdapter(this, list, listView, initShow);
		listView.setAdapter(listViewAdapter);
		// The grids are handed allList and allUseList, and the rest of the code only clears and
		// refills those same objects before notifying.
		gvAdapter1 = new GridView1Adapter(this, allList);
		gridView1.setAdapter(gvAdapter1);
		gvadapter2 = new GridView2Adapter(this, allUseList);
		gridView2.setAdapter(gvadapter2);
		back_button = (Button) findViewById(R.id.back_button);
		send = (TextView) findViewById(R.id.send);
	}

	/**
	 * loadMore and initShow both open manual entry with a fresh Drugs, so each entry is a separate
	 * object in list.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:// 返回
			finish();
			break;
		case R.id.loadMore:
			Drugs d2 = new Drugs();
			showServiceSetDialog(d2);
			break;
		case R.id.send:
			if (list.size() > 0) {
				// If a saved prescription was clicked, the user is first asked whether to save a
				// new one. Otherwise they go straight to naming it.
				if (clickPre != null) {
					sendDrgusDialogNext(clickPre.getPreName(), clickPre.getPreId());
				} else {
					sendDrgusDialog();
				}
			} else {
				toastInfo(getString(R.string.content_is_null));
			}
			break;
		case R.id.initShow:
			Drugs d = new Drugs();
			showServiceSetDialog(d);
			listView.setVisibility(View.VISIBLE);
			break;
		case R.id.showmore: // 显示全部处方
			// Expands the grid to every prescription and swaps which toggle is visible.
			// retract_all restores the four-item initList.
			allList.clear();
			allList.addAll(listPre);
			gvAdapter1.notifyDataSetChanged();
			showmore.setVisibility(View.GONE);
			retract_all.setVisibility(View.VISIBLE);
			break;
		case R.id.retract_all: // 缩回原来
			allList.clear();
			allList.addAll(initList);
			gvAdapter1.notifyDataSetChanged();
			retract_all.setVisibility(View.GONE);
			showmore.setVisibility(View.VISIBLE);
			break;
		case R.id.showmore2: // 显示全部常用药
			allUseList.clear();
			allUseList.addAll(useList);
			gvadapter2.notifyDataSetChanged();
			retract_all2.setVisibility(View.VISIBLE);
			showmore2.setVisibility(View.GONE);
			break;
		case R.id.retract_all2: // 缩回原来
			allUseList.clear();
			allUseList.addAll(initUseList);
			gvadapter2.notifyDataSetChanged();
			retract_all2.setVisibility(View.GONE);
			showmore2.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/** 发送处方名输入窗口 */
	private void sendDrgusDialog() {
		SendDrugsDialog.Builder builder = new SendDrugsDialog.Builder(this);
		builder.setTitle(R.string.send);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String temp1 = ((SendDrugsDialog) dialog).getContent01();
				// A non-empty name is checked with the server first. The confirm dialog opens only
				// after CHECK_PRENAME reports it free.
				if (TextUtils.isEmpty(temp1)) {
					toastInfo(getString(R.string.content_is_null));
				} else {
					dialog.dismiss();
					checkPreName(temp1);
					System.out.println("pre_id001---->" + temp1);
				}
			}
		});
		// When reached from the "save as new" choice, the name field starts with the clicked
		// prescription's name.
		if (clickPre != null) {
			builder.setContent01(clickPre.getPreName());
		}
		builder.show();
	}

	/** 判断是否保存到常用药窗口 */
	private void sendDrgusDialogNext(final String temp1, final int pre_id) {
		SendDrugsDialogNext.Builder builder = new SendDrugsDialogNext.Builder(this);
		builder.setTitle(R.string.send);
		// Declining the new save sends the drugs under the clicked prescription's existing name
		// and id.
		builder.setNegativeButton(R.string.save_canle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.out.println("session.getUid----->" + session.getUid());
				System.out.println("pre_id---------->" + pre_id);
				System.out.println("temp1--------->" + temp1);
				saveDrugs(temp1, session.getUid(), pre_id);
				System.out.println("send----001");
			}
		});
		// Choosing to save goes back to the name dialog, so the new name still passes the
		// duplicate check.
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String temp1 = ((SendDrugsDialogNext) dialog).getContent01();
				if (TextUtils.isEmpty(temp1)) {
					toastInfo(getString(R.string.content_is_null));
				}
				dialog.dismiss();
				sendDrgusDialog();
			}
		});
		builder.setContent01("是否保存为新药方?");
		builder.show();
	}

	/** 判断是否发送处方 */
	private void sendDrgusDialogNextOK(final String drugsName, final int pre_id) {
		SendDrugsDialogOK.Builder builder = new SendDrugsDialogOK.Builder(this);
		builder.setTitle(R.string.send);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String temp1 = ((SendDrugsDialogOK) dialog).getContent01();
				if (TextUtils.isEmpty(temp1)) {
					toastInfo(getString(R.string.content_is_null));
				}
				// drugsName comes from the server's pre_name, not from the dialog text read above.
				saveDrugs(drugsName, session.getUid(), pre_id);
				System.out.println("pre_id-----009" + pre_id);
				dialog.dismiss();
			}
		});
		builder.setContent01("保存\"" + "\"" + drugsName + "\"" + "\"" + "药方并发送");
		builder.show();
	}

	/** 手动录入对话框 **/
	private void showServiceSetDialog(final Drugs d) {
		DrgusInputDialog.Builder builder = new DrgusInputDialog.Builder(this);
		builder.setTitle(R.string.recommendation);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The empty-state hint is hidden and the add button shown even when the entry is
				// rejected as incomplete.
				initShow.setVisibility(View.GONE);
				loadMore.setVisibility(View.VISIBLE);
				String temp1 = ((DrgusInputDialog) dialog).getContent01();
				String temp2 = ((DrgusInputDialog) dialog).getContent02();
				// Both name and dosage are required. The dialog is dismissed only when both are
				// filled.
				if (TextUtils.isEmpty(temp1) || TextUtils.isEmpty(temp2)) {
					toastInfo(getString(R.string.content_is_null));
				} else {
					d.setName(temp1);
					d.setDosage(temp2);
					dialog.dismiss();
					// Adds the caller's Drugs object; a new one is created on every open, so
					// earlier entries are not overwritten.
					list.add(d);
					System.out.println("list.size11------>" + list.size());
					listView.setAdapter(listViewAdapter);
					listViewAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.show();
	}

	private void setListerner() {
		gridView1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// A touch released over no grid item leaves delete mode and consumes the event.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					int position = gridView1.pointToPosition(x, y);
					if (position == GridView.INVALID_POSITION) {
						gvAdapter1.setCanRemove(false);
						return true;
					}
				}
				// Returning false for other touches lets the grid's own click and long-click
				// handling run.
				return false;
			}
		});

		framelayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gvAdapter1.setCanRemove(false);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		initShow.setOnClickListener(this);
		loadMore.setOnClickListener(this);
		back_button.setOnClickListener(this);
		send.setOnClickListener(this);
		showmore.setOnClickListener(this);
		retract_all.setOnClickListener(this);
		showmore2.setOnClickListener(this);
		retract_all2.setOnClickListener(this);
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gvAdapter1.setCanRemove(false);
				listView.setVisibility(View.VISIBLE);
				loadMore.setVisibility(View.VISIBLE);
				// Remembered so that send offers to reuse this prescription's name and id.
				clickPre = listPre.get(position);
				List<Drugs> list2 = clickPre.getList();
				list.addAll(list2);
				// 去除同名药品
				for (int i = 0; i < list.size() - 1; i++) {
					for (int j = list.size() - 1; j > i; j--) {
						if (list.get(j).getName().equals(list.get(i).getName())) {
							list.remove(j);
						}
					}
				}
				System.out.println("item----->");
				initShow.setVisibility(View.GONE);
				System.out.println("list.size--->" + list.size());
				listViewAdapter.notifyDataSetChanged();
			}
		});

		gridView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The item view's holder owns a delete button that becomes visible on long press.
				// Its click asks for confirmation before deleting.
				final GridView1Adapter.GridViewHolder holder = (GridView1Adapter.GridViewHolder) view.getTag();
				holder.del_button.setVisibility(View.VISIBLE);
				holder.del_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String confirmDel = getString(R.string.confrim_del_pre);
						delDialog(confirmDel, 0, position, null);
					}
				});
				// Returning true stops the same press from also firing the item click.
				return true;
			}
		});

		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gvadapter2.setCanRemove(false);
				listView.setVisibility(View.VISIBLE);
				loadMore.setVisibility(View.VISIBLE);
				// Adds the grid's own Drugs object. If a drug with that name is already in list,
				// the loop below drops the new one.
				Drugs d = useList.get(position);
				list.add(d);
				// 去除同名药品
				for (int i = 0; i < list.size() - 1; i++) {
					for (int j = list.size() - 1; j > i; j--) {
						if (list.get(j).getName().equals(list.get(i).getName())) {
							list.remove(j);
						}
					}
				}
				System.out.println("item----->");
				initShow.setVisibility(View.GONE);
				System.out.println("list.size--->" + list.size());
				listViewAdapter.notifyDataSetChanged();
			}
		});

		gridView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				final GridView2Adapter.GridViewHolder2 holder = (GridView2Adapter.GridViewHolder2) view.getTag();
				holder.del_button.setVisibility(View.VISIBLE);
				holder.del_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The drug is read from useList when the delete button is clicked, using
						// the position captured at long press.
						final Drugs d = useList.get(position);
						String confirmDel = getString(R.string.confrim_del_drugs);
						delDialog(confirmDel, 1, position, d);
					}
				});
				return true;
			}
		});

		gridView2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					int position = gridView2.pointToPosition(x, y);
					if (position == GridView.INVALID_POSITION) {
						gvadapter2.setCanRemove(false);
						return true;
					}
				}
				return false;
			}
		});

		layout001.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gvadapter2.setCanRemove(false);
			}
		});
	}

	/** 获取所有处方 **/
	private void getPreData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// The timeout is posted on myHandler, the handler that will receive this result.
			this.myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Stays 1004 with this text if the response is null or its code is not 2.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUseDrugsService.findAllPre(userId);
						System.out.println("result-->" + result);
						// Cleared on the worker thread before parsing. Expected shape:
						// result.findAllPre[], each with id, name and precom_nameList[] of
						// precom_name and precom_deosage.
						listPre.clear();
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("findAllPre");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Prescription p = new Prescription();
									p.setPreId(resObj.getInt("id"));
									p.setPreName(resObj.getString("name"));
									JSONArray array = resObj.getJSONArray("precom_nameList");
									System.out.println("array---->" + array.length());
									// This local list holds one prescription's drugs and shadows
									// the activity's list field.
									List<Drugs> list = new ArrayList<Drugs>();
									for (int j = 0; j < array.length(); j++) {
										JSONObject object = array.getJSONObject(j);
										Drugs d = new Drugs();
										d.setName(object.getString("precom_name"));
										d.setDosage(object.getString("precom_deosage"));
										list.add(d);
									}
									p.setList(list);
									System.out.println("p.getList----->" + p.getList().size());
									listPre.add(p);
									System.out.println("listPre--->" + listPre.size());
								}
								// On the first success, start moves from 1 to 4 and end from 3 to
								// 7 (ROW_COUNT 4).
								start = end + 1;
								end = end + ROW_COUNT;
								msg.what = DRUGSPRE_SUCCESS;
								System.out.println("DRUGSPRE_SUCCESS--->");
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
						System.out.println("DRUGSPRE_SUCCESS0002--->");
					}
					// Sent even if the timeout has already cleared isRequesting.
					myHandler.sendMessage(msg);
					System.out.println("DRUGSPRE_SUCCESS0001--->");
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 获取常用药的所有推荐药方 **/
	private void getDrugsData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// Parses result.drugList[] with name, deosage and id below. The id is what delPreDrugs
			// later sends.
			this.handler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUseDrugsService.findCommonDrugs(userId);
						System.out.println("result-->" + result);
						useList.clear();
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("drugList");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Drugs d = new Drugs();
									d.setName(resObj.getString("name"));
									d.setDosage(resObj.getString("deosage"));
									d.setId(resObj.getInt("id"));
									System.out.println("name--->" + d.getName());
									System.out.println("dosage---->" + d.getDosage());
									useList.add(d);
								}
								msg.what = USE_SUCCESS;
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					handler.sendMessage(msg);
				}
			}.start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	private void toastInfo(String str) {
		// Uses the application context, so toasts still show while the activity is finishing.
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	/** 常用药的提交发送 **/
	private void saveDrugs(final String drugsName, final String userID, final int pre_id) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getProgressDialog(getString(R.string.sending));
			this.sendhandler.postDelayed(timeout, 30000);
			// A copy is made on the main thread, so drugs added while the request runs are not
			// sent.
			final List<Drugs> sendList = new ArrayList<Drugs>(list);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Sends the contents of list as they were when sending began, with the userId field as the user.
						String result = HttpUseDrugsService.saveUseDrugs(drugsName, userId, sendList, pre_id);
						System.out.println("pre_id------->" + pre_id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// The server's pre_id shadows the parameter. It is the id returned
								// to the caller, including for a new prescription sent with 0.
								int pre_id = obj.getJSONObject("result").getInt("pre_id");
								Bundle b = new Bundle();
								b.putInt("pre_id", pre_id);
								msg.setData(b);
								msg.what = 1003;
								System.out.println("pre_id--->" + pre_id);
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					// Dropped once a timeout or another reply has cleared isRequesting. The
					// progress dialog has already been dismissed in that case.
					if (isRequesting) {
						sendhandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			sendhandler.sendEmptyMessage(1000);
		}
	}

	private void getProgressDialog(String msg) {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(msg);
		dialog.setIndeterminate(false);
		// Back cancels the dialog but not the request. Its reply is still handled if isRequesting
		// is still set.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Replaces the field's reference, so a handler dismisses only the most recently created
		// dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** 删除整个处方 **/
	private void delPre(final String pre_id) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getProgressDialog(getString(R.string.deleting));
			this.myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUseDrugsService.delPre(pre_id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// The delete result is passed on as a string, which the handler
								// compares to "1".
								String delPre = obj.getJSONObject("result").getString("delPre");
								Bundle b = new Bundle();
								b.putString("delPre", delPre);
								msg.setData(b);
								msg.what = DELPRE_SUCCESS;
								System.out.println("delPre--->" + delPre);
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					// Same isRequesting guard as saveDrugs: a late reply after a timeout is
					// discarded.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 删除单个常用药 **/
	private void delPreDrugs(final String id) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getProgressDialog(getString(R.string.deleting));
			this.myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUseDrugsService.delCommonDrugs(id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// The server's delCommonDrugs value is checked against "1" in
								// myHandler.
								String delCommonDrugs = obj.getJSONObject("result").getString("delCommonDrugs");
								Bundle b = new Bundle();
								b.putString("delCommonDrugs", delCommonDrugs);
								msg.setData(b);
								msg.what = DELDRUGS_SUCCESS;
								System.out.println("delCommonDrugs--->" + delCommonDrugs);
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 检查问诊处方是否重复命名 **/
	private void checkPreName(final String name) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getProgressDialog(getString(R.string.check_pre_name));
			this.myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpUseDrugsService.checkName(userId, name);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// Both the verdict and the server's pre_name go to the handler,
								// which uses pre_name for the confirm dialog.
								String checkName = obj.getJSONObject("result").getString("checkName");
								String pre_name = obj.getJSONObject("result").getString("pre_name");
								Bundle b = new Bundle();
								b.putString("checkName", checkName);
								b.putString("pre_name", pre_name);
								msg.setData(b);
								msg.what = CHECK_PRENAME;
								System.out.println("checkName--->" + checkName);
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 删除确认弹框 type=0删除处方，type=1删除单个药品 **/
	private void delDialog(String msg, final int type, final int position, final Drugs d) {
		DelDrgusDialog.Builder builder = new DelDrgusDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setContent01(msg);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (type == 0) {
					// The prescription is looked up at confirm time and kept in clickDelPre, so
					// the handler removes that same object after the server confirms.
					clickLongPre = listPre.get(position);
					System.out.println("clickLongPre_id----->" + clickLongPre.getPreId());
					clickDelPre = clickLongPre;
					delPre(clickLongPre.getPreId() + "");
				} else if (type == 1) {
					// Kept so DELDRUGS_SUCCESS knows which useList entry to remove. The server is
					// given the drug's id as text.
					clickDelDrugs = d;
					delPreDrugs(d.getId() + "");
				}
				// Any type other than 0 or 1 only dismisses the dialog.
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
