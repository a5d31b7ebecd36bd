/*
 * Shows medicine categories in an expandable list and the illnesses of whichever category is open,
 * and opens DrugsActivity for a tapped illness. Category and illness requests run on plain worker
 * threads that parse the JSON reply and post one message to myHandler. On the main thread,
 * myHandler updates the shared lists and refreshes the adapter. Expanding a group collapses the
 * others and refills the one shared child list, so only the open group shows children. Group icons
 * are fetched by ImageLoadTask and kept in the images array by group position. A 30-second timeout
 * runnable and the isRequesting flag together decide whether a late reply is still delivered.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.DiseaseType;
import com.garrivik.bean.SymptomsCategory;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.ImageLoader;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindDrugsActivity extends Activity implements View.OnClickListener {

	/**
	 * Prefix joined with each category's imgurl value to form its icon download address.
	 */
	private static String PHOTO_URL = "http://files.drugcircle.example/medical/";
	private Button back_button;
	private ExpandableListView listview;
	private MyexpandableListAdapter adapter;
	/**
	 * Categories shown as groups, replaced as a whole on message 1003; group positions also index
	 * images.
	 */
	private List<SymptomsCategory> group_list=new ArrayList<SymptomsCategory>();
	private List<List<DiseaseType>> item_list =new ArrayList<List<DiseaseType>>();
	/**
	 * Children of the currently expanded category, cleared and refilled by each SUCCESS message.
	 */
	private List<DiseaseType> list = new ArrayList<DiseaseType>();
	private ProgressDialog dialog;
	private Context context;
	/**
	 * Set when a request starts and cleared by the handler after a message or by cancelling the
	 * dialog; workers post their reply only while it is still set.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	public static final int SUCCESS = 3;
	public static final int SHOW = 5;
	private ClientController controller;
	private Bitmap[] images;
	private int totalCount=0;
	private int total=0;
	
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Rows per page; after each successful parse start and end move forward by this amount, e.g.
	 * from 0 to 999 to 1000 to 1999 on the first.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0;// 开始查找
	private int end = ROW_COUNT - 1;// 结束查找
	private int groupPosition;
	/**
	 * Counter of illness requests; each new request takes the next value and tags its reply with
	 * it.
	 */
	private int typeRequest = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		context = getApplicationContext();
		setContentView(R.layout.activity_find_drugs);
		initViews();
		initAdapter();
		setListener();
		if(group_list.size()==0){
			// Shows the loading dialog, arms the timeout and fetches the categories on a worker
			// thread.
			getData();
		}else{
			myHandler.obtainMessage(1003).sendToTarget();
		}

	}
	
	private void initAdapter() {
	}

	private void initViews() {
		listview=(ExpandableListView)findViewById(android.R.id.list);
		listview.setGroupIndicator(null);
		// The 500 sizes the images cache until the groups arrive; message 1003 then gives one slot
		// per group.
		adapter = new MyexpandableListAdapter(500,this);
		listview.setAdapter(adapter);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listview.addFooterView(loadMoreView);
		back_button=(Button)findViewById(R.id.back_button);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false lets the list perform its normal expand or collapse, which then
				// reaches the expand listener below.
				return false;
			}
		});
		listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeping only one group open matters because every group draws its children from
				// the same list.
				for(int i=0;i<group_list.size();i++){
					if(groupPosition!=i)
						listview.collapseGroup(i);
				}
				// Each expansion starts a new illness request, even when the same group is
				// reopened.
				getDataByType(group_list.get(groupPosition).getType_id());
			}
		});

		listview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});

		listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// childPosition indexes the shared list, which holds the children of the single
				// open group.
				DiseaseType dt = list.get(childPosition);
				Intent intent = new Intent(FindDrugsActivity.this,DrugsActivity.class);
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
	 * Runs 30 seconds after a request starts unless a handled reply removes it first; it reaches
	 * the handler as message 1001.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			FindDrugsActivity.this.finish();
			break;

		default:
			break;
		}
		
	}
	
	private void getData(){
		// Without a network no thread starts, and message 1000 shows the no-connection toast.
		if(NetworkUtils.isNetworkConnected(context)){
			isRequesting = true;
			getProgressDialog(getResources().getString(R.string.loading));
			myHandler.postDelayed(timeout, 30000L);
			new Thread(){
				@Override
				public void run() {
					super.run();
					// The reply starts as 1004 with the cannot-connect text and is replaced only
					// on success (1003) or on an exception (1002), so a null body or a code other
					// than 2 reaches the user as 1004.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpMedicineDicService.findAllType();
						System.out.println("result-->"+result);
						if(result!=null){
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code")==2){
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("findAllType");
							totalCount=obj.getJSONObject("result").getInt("totalCount");
							List<SymptomsCategory> groups = new ArrayList<SymptomsCategory>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								SymptomsCategory s = new SymptomsCategory();
								s.setName(resObj.getString("type"));
								s.setImageAddress(resObj.getString("imgurl"));
								s.setType_id(resObj.getInt("type_id"));
								groups.add(s);
							}
							start = end + 1;
							end = end + ROW_COUNT;
							msg.obj = groups;
							msg.what = 1003;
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
			
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}
	private void getDataByType(final int type_id){
		if(NetworkUtils.isNetworkConnected(context)){
			isRequesting = true;
			// Taking the number before the thread starts fixes which request the reply belongs to;
			// opening group A (request 1) and then B (request 2) makes A's late reply carry arg1
			// 1, which the handler drops.
			final int request = ++typeRequest;
			// Illness loads show no dialog; only the timeout and the footer text report their
			// outcome.
			myHandler.postDelayed(timeout, 30000L);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.arg1 = request;
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpMedicineDicService.findIllness(type_id);
						System.out.println("result-->"+result);
						
						// As in getData, anything short of code 2 leaves the prefilled 1004 reply.
						if(result!=null){
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code")==2){
								
							List<DiseaseType> items = new ArrayList<DiseaseType>();
							// When findIllness is anything but "1", items stays empty
							// and SUCCESS is still sent. The expanded group then shows no
							// children.
							if(obj.getJSONObject("result").getString("findIllness").equals("1")){
				                total=obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("findIllnessByType");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									DiseaseType d = new DiseaseType();
									d.setName(resObj.getString("illness"));
									// type_id is kept as text here, and DrugsActivity later
									// receives it under "type".
									d.setType(resObj.getString("type_id"));
									d.setId(resObj.getInt("id"));
									System.out.println("aaaid---->"+resObj.getInt("id"));
									items.add(d);
								}
							}
							start = end + 1;
							end = end + ROW_COUNT;
							msg.obj = items;
							msg.what = SUCCESS;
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
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	// 1000: no network, 1001: timeout, 1002: exception, 1003: groups loaded, 1004: server unreachable
	private final Handler myHandler = new Handler() {

		// Every message, except a posted runnable or a reply from a superseded type load, cancels
		// the pending timeout and closes the loading dialog before the switch, and clears
		// isRequesting after it. A reply from a worker thread that arrives after any earlier
		// message has been handled is therefore never posted.
		@Override
		public void dispatchMessage(Message msg) {
			// The timeout runnable arrives as a callback message and must be run by super; its own
			// 1001 message then returns through the full path below.
			if (msg.getCallback() != null) {
				super.dispatchMessage(msg);
				return;
			}
			// Messages from getData, the timeout and the no-network branch carry arg1 0 and pass;
			// a dropped illness reply leaves the timeout and isRequesting untouched.
			if (msg.arg1 != 0 && msg.arg1 != typeRequest) {
				return;
			}
			super.dispatchMessage(msg);
			// removeCallbacks clears every pending post of the timeout, including ones armed by
			// earlier expansions.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			switch (msg.what) {
			case 1:
				GroupHolder g = new GroupHolder();
				if (msg.obj != null) {
					g.getLeftImg().setImageBitmap((Bitmap)msg.obj);
				}
				break;
			case SUCCESS:
				System.out.println("success");
				// The contents are replaced rather than the list object, because the adapter reads
				// this field directly.
				list.clear();
				list.addAll((List<DiseaseType>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 1000:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still set only if nothing, such as a cancelled dialog, cleared
				// it since the request began.
				if (isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The exception's message is appended to the localized prefix.
				toastInfo(getString(R.string.contection_excption)+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:			
				group_list.clear();
				group_list.addAll((List<SymptomsCategory>) msg.obj);
				// A new array sized to the group count gives every group an empty slot, so each
				// icon is downloaded again.
				images = new Bitmap[group_list.size()];
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");//加载完成
				break;
			case 1004:
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					toastInfo((String) msg.obj);
				}
				break;

			default:
				break;
			}
			// Cleared last so case 1001 above can still read whether a request was pending.
			isRequesting = false;
		}
	};
	
	private Bitmap getImage(int position) {
		// position must be below images.length, which is 500 before the groups arrive and the
		// group count afterwards.
		return images[position];
	}
	
	private void cacheImage(int position, Bitmap bitmap) {
		images[position] = bitmap;
	}

	/**
	 * Cancelling clears isRequesting, so a worker that finishes afterwards does not post its
	 * reply; the pending timeout still fires but, with the flag clear, shows no toast.
	 */
	private void getProgressDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	class MyexpandableListAdapter extends BaseExpandableListAdapter {
		
		private Context mContext;  
		private int mCount;  
		private LayoutInflater inflater;  
		  
		public MyexpandableListAdapter(int count, Context contex) {  
			mCount = count;  
			this.mContext = context;  
			// count sizes the outer images array that getGroupView and ImageLoadTask share.
			images = new Bitmap[count]; 	
		}
		
		@Override
		public int getGroupCount() {
			return group_list.size();
		}

		// every group shows the children of the currently expanded type
		@Override
		public int getChildrenCount(int groupPosition) {
			return list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group_list.get(groupPosition);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return list.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View groupView, ViewGroup parent) {
			GroupHolder groupHolder;
			SymptomsCategory sc =group_list.get(groupPosition);
			if (groupView == null) {
				groupHolder = new GroupHolder();
				getLayoutInflater();
				groupView = LayoutInflater.from(context).inflate(R.layout.drugs_group_list,null);
				groupHolder.leftImg= (ImageView) groupView.findViewById(R.id.leftimg);
				groupHolder.text =(TextView)groupView.findViewById(R.id.txt);
				groupHolder.rightImg = (ImageView)groupView.findViewById(R.id.rightimg);
				groupHolder.loadView = (RelativeLayout)groupView.findViewById(R.id.loadView);
				groupHolder.loadText = (TextView)groupView.findViewById(R.id.loadText);
				groupView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) groupView.getTag();
			}
			// A cached bitmap also becomes the image's tag, so a download still running for this
			// recycled view fails the position check in onPostExecute and does not overwrite it.
			Bitmap bitmap = getImage(groupPosition);
			if(null != bitmap) {
				groupHolder.leftImg.setTag(bitmap);
				groupHolder.leftImg.setImageBitmap(bitmap);
			} else {//加载默认图片
				// The position tag marks which group this view now shows; each render without a
				// cached icon starts another download.
				groupHolder.leftImg.setTag(groupPosition);
				groupHolder.leftImg.setImageResource(R.drawable.ic_launcher);
				
				ImageLoadTask image =new ImageLoadTask();
				// Parameters must stay in this order (holder, full URL, position) because
				// doInBackground casts them by index.
				image.execute(groupHolder, PHOTO_URL+sc.getImageAddress(),groupPosition);
			}
			groupHolder.text.setText(sc.getName());
			return groupView;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View itemView, ViewGroup parent) {
			// When the shared list is empty, the incoming view is returned as it is.
			if (list.size() > 0) {
				DiseaseType dt = list.get(childPosition);
				ItemHolder itemHolder;
				if (itemView == null) {
				itemHolder = new ItemHolder();
				getLayoutInflater();
				itemView = LayoutInflater.from(context).inflate(R.layout.drugs_item_list,null);
				itemHolder.txt =(TextView)itemView.findViewById(R.id.txt);
				itemView.setTag(itemHolder);
				}else{
				//已经加载过缓存数据，从内缓取得数据
				 itemHolder = (ItemHolder) itemView.getTag();
			}
				itemHolder.txt.setText(dt.getName());
				
				if(dt.getName() == null){
					return null;
				}
			}
			
			return itemView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Keeps the child row's text view in the view tag so recycled rows skip the lookup.
	 */
	class ItemHolder {
		
		public TextView txt;
	}
	
	
	/**
	 * Keeps a group row's views in its tag; leftImg's tag records the group position or cached
	 * bitmap that ImageLoadTask compares against.
	 */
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
	
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		 GroupHolder mHolder;
		 int position;
		 @Override
		 protected Bitmap doInBackground(Object... params) {
			 mHolder = (GroupHolder)params[0];
			 String url = (String)params[1];
			 position = (Integer)params[2];
			 // Runs off the main thread, so only the holder and position are captured here and
			 // every view change waits for onPostExecute.
			 Bitmap drawable = ImageLoader.loadImage(url);
			return drawable;

		 }

		 @Override
		 protected void onPostExecute(Bitmap result) {
			if(result != null) {
						// The check only matches an Integer tag equal to this position, so a view
						// since recycled for another group, or already showing a cached bitmap, is
						// left alone.
						if (Integer.valueOf(position).equals(mHolder.leftImg.getTag())) {
							mHolder.leftImg.setImageBitmap(result);
						}
						// The bitmap is cached even when the view has moved on, so the group shows
						// it on its next render.
						cacheImage(position, result);
			}
		}
	}
}
