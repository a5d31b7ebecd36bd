/*
 * Shows symptom categories as an expandable list whose children, disease types, are fetched per
 * category the first time a group is expanded. onCreate binds the views and listeners, then
 * getData loads all categories on a worker thread and posts a result code to myHandler. On the UI
 * thread, myHandler rebuilds the group and child collections and installs a fresh adapter.
 * Expanding a group collapses the others and either refreshes from already loaded children or
 * calls getDataByType, whose rows myHandler appends to the matching group. Every request arms a
 * 30-second timeout on the same handler, and the shared isRequesting flag decides whether a late
 * worker result is still delivered.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.DiseaseType;
import com.garrivik.bean.SymptomsCategory;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.ImageLoader;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpandableListview extends Activity implements View.OnClickListener {

	private MyexpandableListAdapter adapter;

	private ExpandableListView listview;

	/**
	 * Static, so the category array outlives this activity instance and is shared by all
	 * instances; it starts empty, so BindData yields zero groups until a load replaces it.
	 */
	private static SymptomsCategory[] groups = new SymptomsCategory[0];

	private Button back_button;

	/**
	 * Child rows are keyed by group position, not by type_id; BindData creates one empty list per
	 * position, and the SUCCESS case fills them.
	 */
	private Map<Integer, List<DiseaseType>> mChildren;

	private List<SymptomsCategory> mGroup;

	private ProgressDialog dialog;

	/**
	 * Set when a request starts, and cleared by myHandler after any plain message or by cancelling
	 * the dialog. Worker threads post their result only while it is still true, so a result
	 * arriving after a timeout or a cancel is dropped.
	 */
	private boolean isRequesting = false;

	/**
	 * Message code for per-type child rows; onGroupExpand also sends it empty to refresh from
	 * children already loaded.
	 */
	public static final int SUCCESS = 3;
	public static final int SHOW = 5;
	private int totalCount = 0;
	private int total = 0;

	private final int ROW_COUNT = 1000;

	/**
	 * Row window: start is 0 and end is 999 at first; each successful response moves both forward
	 * by ROW_COUNT, for example to 1000 and 1999.
	 */
	private int start = 0;
	private int end = start + (ROW_COUNT - 1);

	// start--起始的行号
	// end--要查到的行号
	// ROW_COUNT--每次默认查询的数量

	private Bitmap[] images;
	private static String PHOTO_URL = "http://files.example/medical/";

	/**
	 * Reads the cache that the adapter constructor sizes to the group count, so position must be
	 * below that count.
	 */
	private Bitmap getImage(int position) {

		return images[position];
	}

	/**
	 * Called from ImageLoadTask.onPostExecute, which runs on the UI thread like getGroupView, so
	 * the array is read and written on one thread.
	 */
	private void cacheImage(int position, Bitmap bitmap) {

		images[position] = bitmap;
	}

	private ClientController controller;

	private boolean isResume = false;

	private Context context;

	private List<DiseaseType> list = new ArrayList<DiseaseType>();

	/**
	 * Order matters: the views must exist before setListener attaches to them, and getData runs
	 * last so its result finds the list view ready for BindData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = ClientController.getController(getApplicationContext());
		context = getApplicationContext();
		setContentView(R.layout.activity_find_drugs);
		initViews();
		initAdapter();
		setListener();
		getData();

	}

	/**
	 * Runs on the UI thread for code 1003. It copies groups into a new mGroup, gives each position
	 * an empty child list, and installs a new adapter, which also reallocates the image cache, so
	 * previously loaded children and icons are discarded.
	 */
	private void BindData() {
		System.out.println("aaaaa");
		mGroup = new ArrayList<SymptomsCategory>();
		mChildren = new HashMap<Integer, List<DiseaseType>>();
		for (int i = 0; i < groups.length; i++) {
			mGroup.add(groups[i]);

			List<DiseaseType> childUsers = new ArrayList<DiseaseType>();
			mChildren.put(i, childUsers);
			System.out.println("mChildren---" + mChildren.size());
		}
		Set<Integer> keys = mChildren.keySet();
		for (int str : keys) {
			System.out.println("str---" + str);
		}
		// One image slot per group position.
		adapter = new MyexpandableListAdapter(mGroup.size(), mGroup, mChildren);

		listview.setAdapter(adapter);

	}

	/**
	 * Resets each position's child list to a new empty list and leaves mGroup unchanged.
	 */
	private void BindChildData() {
		for (int i = 0; i < groups.length; i++) {

			List<DiseaseType> childUsers = new ArrayList<DiseaseType>();
			mChildren.put(i, childUsers);
			System.out.println("mChildren---" + mChildren.size());
			System.out.println("mChildren2---"
					+ String.valueOf(mChildren.get(i)));
		}
	}

	private void initAdapter() {

	}

	private void initViews() {
		listview = (ExpandableListView) findViewById(android.R.id.list);
		// Passing null hides the default expand indicator drawn beside each group.
		listview.setGroupIndicator(null);
		back_button = (Button) findViewById(R.id.back_button);

	}

	private void setListener() {
		back_button.setOnClickListener(this);

		listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// Returning false lets the list perform its default expand or collapse, which
				// fires the expand listener below.
				return false;
			}
		});
		listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			public void onGroupExpand(int groupPosition) {

				// 只保留当前展开的分组
				for (int i = 0; i < mGroup.size(); i++) {
					// Collapsing every other position keeps at most one group open.
					if (groupPosition != i) {
						listview.collapseGroup(i);
					}
				}

				System.out.println("groupPosition--" + groupPosition);
				System.out.println("msize---" + mChildren.size());
				System.out
						.println("aaa---" + mChildren.get(groupPosition).size());
				// Children already loaded for this position are reused; an empty list means none
				// have arrived yet, so a request is made. A type whose findIllness flag was not
				// "1" stays empty, so it is requested again on every expansion.
				if (mChildren.get(groupPosition).size() > 0) {
					// Code 3 is SUCCESS with no payload: myHandler merges nothing and notifies the
					// adapter only if list, the rows of the last fetched type, is non-empty.
					myHandler.sendEmptyMessage(3);
				} else {
					getDataByType(mGroup.get(groupPosition).getType_id());
					System.out.println("id----"
							+ mGroup.get(groupPosition).getType_id());
				}

			}
		});
		listview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
			}
		});

		listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// Positions index straight into mChildren because both are built in the same order
				// from groups.
				DiseaseType dt = mChildren.get(groupPosition).get(childPosition);

				Intent intent = new Intent(ExpandableListview.this,
						DrugsActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("name", dt.getName());
				bundle.putString("type", dt.getType());
				bundle.putInt("id", dt.getId());
				intent.putExtras(bundle);

				startActivity(intent);

				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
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

	private void toastInfo(String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Fetches all categories off the UI thread. With no network it posts 1000 at once. Otherwise
	 * it shows the loading dialog and arms the 30000 ms timeout, and the worker posts one message:
	 * 1003 after a code 2 response, 1002 with the exception on any failure, or the preset 1004
	 * when the result is null or the code differs.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getProgressDialog(getResources().getString(R.string.loading));
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Defaults to 1004 with the connection text, so every path that neither
					// succeeds nor throws still reports a failure.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpMedicineDicService.findAllType();
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("findAllType");
								totalCount = obj.getJSONObject("result")
										.getInt("totalCount");

								// The array is sized and filled from resArray.
								groups = new SymptomsCategory[resArray.length()];

								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									SymptomsCategory s = new SymptomsCategory();
									s.setName(resObj.getString("type"));
									s.setImageAddress(resObj.getString("imgurl"));
									s.setType_id(resObj.getInt("type_id"));
									groups[i] = s;
									System.out.println("groups---"+String.valueOf(groups[i]));
								}
								start = end + 1;
								end = end + ROW_COUNT;
								msg.what = 1003;
							}
						}

					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					// Skipped when the timeout or a dialog cancel has already cleared the flag.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Same flow as getData but for one type, and without a progress dialog. On code 2 it posts
	 * SUCCESS with the parsed rows in obj and the requested type_id in arg1. This lets myHandler
	 * find the target group on the UI thread instead of the worker touching mChildren.
	 */
	private void getDataByType(final int type_id) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpMedicineDicService
								.findIllness(type_id);
						System.out.println("result-->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String findIllness = obj.getJSONObject(
										"result").getString("findIllness");
								// list only holds the latest type's rows. It is cleared even when
								// findIllness is not "1", in which case the group gets no children
								// and the refresh is skipped. The rows are applied on the UI thread.
								List<DiseaseType> rows = new ArrayList<DiseaseType>();
								if (findIllness.equals("1")) {
									total = obj.getJSONObject("result").getInt(
											"total");
									JSONArray resArray = obj
											.getJSONObject("result")
											.getJSONArray("findIllnessByType");

									for (int i = 0; i < resArray.length(); i++) {
										JSONObject resObj = resArray
												.getJSONObject(i);

										DiseaseType d = new DiseaseType();
										d.setName(resObj.getString("illness"));
										d.setType_id(resObj.getInt("type_id"));
										d.setId(resObj.getInt("id"));
										// Children are stored under the group whose type_id matches.
										rows.add(d);
									}
									System.out.println("mChildren.size--"
											+ mChildren.size());

								}
								start = end + 1;
								end = end + ROW_COUNT;
								msg.what = SUCCESS;
								msg.obj = rows;
								msg.arg1 = type_id;
								System.out.println("1111");
							}
						}
					} catch (Exception e) {
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
						System.out.println("22222");
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Replaces the dialog field, which myHandler dismisses and nulls on its next plain message.
	 * Because the dialog is cancellable, a back press cancels it, which clears isRequesting so the
	 * worker's late result is not posted.
	 */
	private void getProgressDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);

		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				isRequesting = false;
			}
		});
		dialog.show();

	}

	/**
	 * 超时处理
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			// Runs inside myHandler.dispatchMessage as a callback, which returns early. It then
			// posts 1001 as a plain message, so the usual cleanup dismisses the dialog and shows
			// the timeout toast if the request is still pending.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Messages carrying a Runnable, such as the posted timeout, skip the result handling
			// below, so only plain result messages drive cleanup.
			if (msg.getCallback() != null) {
				return;
			}
			// Any result cancels the pending timeout, so it cannot fire after the request has
			// finished.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1:
				GroupHolder g = new GroupHolder();
				if (msg.obj != null) {
					g.getLeftImg().setImageBitmap((Bitmap) msg.obj);
				}
				break;
			case SUCCESS:
				System.out.println("success");
				if (msg.obj != null) {
					List<DiseaseType> rows = (List<DiseaseType>) msg.obj;
					// list is replaced, not appended to, so it holds only the latest type's rows.
					list.clear();
					list.addAll(rows);
					for (int i = 0; i < mGroup.size(); i++) {
						// Rows go to every group whose type_id equals arg1. With type_ids [4, 7]
						// and arg1 7, only position 1 gets them; two groups sharing a type_id
						// would both receive the same rows.
						if (mGroup.get(i).getType_id() == msg.arg1) {
							mChildren.get(i).addAll(rows);
						}
					}
				}
				if (list.size() > 0) {
					adapter.notifyDataSetChanged();
				}
				break;

			case 1000:
				toastInfo(getString(R.string.no_connection));

				break;
			case 1001:
				// Toasts only if no result has cleared the flag first.
				if (isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}

				break;
			case 1002:
				// Code 1002 always carries the caught Exception in obj.
				toastInfo(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				BindData();
				// BindData has already installed a fresh adapter, so this notify goes to the new
				// adapter.
				adapter.notifyDataSetChanged();
				break;
			case 1004:
				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;

			}
			// Cleared after every plain message, so one result ends the current request.
			isRequesting = false;
		}
	};

	/**
	 * Loads one group icon off the UI thread. execute must pass the holder, the full URL and the
	 * group position in that order, because doInBackground casts them by index.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		GroupHolder mHolder;
		int position;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.mHolder = (GroupHolder) params[0];
			String url = (String) params[1];
			this.position = (Integer) params[2];

			Bitmap drawable = ImageLoader.loadImage(url);

			return drawable;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Only drawn while the row still shows this position.
				if (Integer.valueOf(position).equals(mHolder.leftImg.getTag(R.id.leftimg))) {
					mHolder.leftImg.setImageBitmap(result);
				}
				// The bitmap is cached even when the row has moved on, so the next getGroupView
				// for that position draws it without starting a new task.
				cacheImage(position, result);
			}

		}

	}

	class ItemHolder {
		public TextView txt;
	}

	class GroupHolder {
		ImageView leftImg;
		TextView text;
		ImageView rightImg;
		RelativeLayout loadView;
		TextView loadText;

		public ImageView getLeftImg() {
			return leftImg;
		}

		public void setLeftImg(ImageView leftImg) {
			this.leftImg = leftImg;
		}
	}

	class MyexpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;
		private List<SymptomsCategory> mGroup;
		private Map<Integer, List<DiseaseType>> mChildren;
		private int mCount;
		private Context mContext;

		/**
		 * count sizes the shared images array and replaces any earlier cache; it must equal the
		 * group count for getImage to stay in range.
		 */
		public MyexpandableListAdapter(int count,
				List<SymptomsCategory> group,
				Map<Integer, List<DiseaseType>> children) {
			mCount = count;
			images = new Bitmap[count];
			mGroup = group;
			mChildren = children;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			// Returns the child stored for the group.
			return mChildren.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			System.out.println("list.size--" + list.size());
			// A position with no entry counts as zero children.
			return ((mChildren.get(groupPosition) != null) ? mChildren.get(
					groupPosition).size() : 0);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View groupView, ViewGroup parent) {
			System.out.println("groupView");
			SymptomsCategory sc = (SymptomsCategory) getGroup(groupPosition);
			GroupHolder groupHolder = null;
			if (groupView == null) {
				groupHolder = new GroupHolder();
				getLayoutInflater();
				groupView = LayoutInflater.from(context).inflate(
						R.layout.drugs_group_list, null);
				groupHolder.leftImg = (ImageView) groupView
						.findViewById(R.id.leftimg);
				groupHolder.text = (TextView) groupView.findViewById(R.id.txt);
				groupHolder.rightImg = (ImageView) groupView
						.findViewById(R.id.rightimg);
				groupHolder.loadView = (RelativeLayout) groupView
						.findViewById(R.id.loadView);
				groupHolder.loadText = (TextView) groupView
						.findViewById(R.id.loadText);
				groupView.setTag(groupHolder);

			} else {
				groupHolder = (GroupHolder) groupView.getTag();
			}

			// Tagging the icon with the position it now shows lets ImageLoadTask tell whether a
			// recycled row still belongs to its load.
			groupHolder.leftImg.setTag(R.id.leftimg, groupPosition);
			Bitmap bitmap = getImage(groupPosition);
			if (bitmap != null) {
				groupHolder.leftImg.setTag(bitmap);
				groupHolder.leftImg.setImageBitmap(bitmap);

			} else {
				// On a cache miss the placeholder is shown and a load starts; each binding of this
				// position before a load finishes starts another task.
				groupHolder.leftImg.setTag(R.drawable.ic_launcher);
				groupHolder.leftImg.setImageResource(R.drawable.ic_launcher);
				ImageLoadTask imageLoadTask = new ImageLoadTask();
				imageLoadTask.execute(groupHolder, PHOTO_URL
						+ sc.getImageAddress(), groupPosition);

			}


			groupHolder.text.setText(sc.getName());
			return groupView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View itemView, ViewGroup parent) {

			DiseaseType dt = (DiseaseType) getChild(groupPosition,
					childPosition);

			ItemHolder itemHolder;
			if (itemView == null) {

				itemHolder = new ItemHolder();
				getLayoutInflater();

				itemView = LayoutInflater.from(context).inflate(
						R.layout.drugs_item_list, null);
				itemHolder.txt = (TextView) itemView.findViewById(R.id.txt);

				itemView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) itemView.getTag();
			}

			if (dt != null) {
				itemHolder.txt.setText(dt.getName());
			}
			return itemView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return mGroup.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mGroup.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions serve as the ids, which hasStableIds reports as stable.
			return groupPosition;
		}

	}

}
