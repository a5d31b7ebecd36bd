/*
 * Shows the signed-in user's contacts, fetched from the server, lets the user pick one or several,
 * and shares text or an image received through a send intent with each pick. Each share is stored
 * as a local message and session and then sent through HttpMessageService. Network work runs on
 * background threads. Each thread posts a result code to myHandler on the main thread, and a
 * 30-second timeout runnable is posted at the same moment. isRequesting stops overlapping loads
 * and drops results that arrive after a timeout. Picks live in selectList, which ends with an
 * entry whose id is "0". The type bit flags choose which contact kinds are listed and whether a
 * tap replaces or adds to the picks.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactSelectAdapter;
import com.garrivik.adapter.HeadimgSelectAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, confirm (count) and search-cancel buttons, which all
 * route into onClick.
 */
public class ContactSelectActivity2 extends Activity implements View.OnClickListener {
	public static final int TYPE_ONLY_YS = 1;   //仅YS
	public static final int TYPE_ONLY_BR = 2;   //仅BR
	public static final int TYPE_SINGLE = 4;   //单选
	public static final int TYPE_MULTI = 8;    //多选
	/**
	 * The combined values are OR-ed flags: 7 is 1|2|4 (both contact kinds, single choice) and 11
	 * is 1|2|8 (both kinds, multiple choice).
	 */
	public static final int TYPE_SINGLE_ALL = 7;
	public static final int TYPE_MULTI_ALL = 11;
	/**
	 * Number of list rows before the first contact. The item click subtracts it from the clicked
	 * position. Case 1003 sets it to 2 when the workplace header is added and back to 1 otherwise.
	 */
	public int HEADER_VIEW_COUNT = 1;
	/*用户ID*/
	private String userId;
	
	/*类型*/
	private int type;
	
	/*标题*/
	private String title;
	
	/**
	 * Created by getDefaultProgressDialog while a share runs; myHandler dismisses it on every
	 * result message.
	 */
	private ProgressDialog dialog;
	
	/*用来分享的文件*/
	private String cameraFile;
	
	/*工作单位*/
	private String workplace;
	
	/*搜索框取消*/
	private Button cancelBtn;
	
	/*返回*/
	private Button backBtn;
	
	/*数量*/
	private Button countBtn;
	
	/*列表*/
	private PullToRefreshListview listView;
	
	/*加载更多布局*/
	private View loadMoreView;
	
	/*上拉动画*/
	private ProgressBar foot_progress;
	
	/*上拉信息*/
	private TextView foot_more;
	
	/*头布局1*/
    private View header1;
    
	/*索引*/
	private SideBar indexBar;
	
	/*自定义索引提示*/
	private TextView indexText;
	
	/**
	 * Holds the floating index letter view added in onCreate; onDestroy removes that view through
	 * it.
	 */
	WindowManager windowManager;
	
	/*搜索框*/
	private EditText searchEdt;
	
	/*数量*/
	private int totalCount = 0;
	
	/*每次加载数量*/
	private final int ROW_COUNT = 1000;
	
	/*加载范围*/
	private int start = 0;
	
	/*加载范围*/
	private int end = start + (ROW_COUNT - 1);
	
	/*list*/
	private List<Contact> list = new ArrayList<Contact>();
	
	/*search list*/
	private List<Contact> search_list = new ArrayList<Contact>();
	
	/*adapter*/
	private ContactSelectAdapter adapter;
	
	/*adapter*/
	private ContactSelectAdapter search_adapter;
	
	/*是否正在请求*/
	private boolean isRequesting = false;
	
	/**
	 * True between onResume and onPause; showToast shows nothing while it is false.
	 */
	private boolean isResume = false;
	
	private ClientController controller;
	
	/**
	 * Shows selectList through selectAdapter; after each change the adapter is set again to redraw
	 * the row.
	 */
	private LinearLayoutForListView selectListView;
	
	private HeadimgSelectAdapter selectAdapter;
	
	/**
	 * The trailing id "0" entry stays last: picks are inserted before it, the selectAdapter click
	 * ignores it and showCount subtracts it.
	 */
	private ArrayList<Contact> selectList = new ArrayList<Contact>();
	
	/**
	 * Kept apart from the 1000–1004 codes so myHandler can tell a finished share from a finished
	 * contact load.
	 */
	private static final int MSG_SHARE_SUCCESS = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		
		controller = ClientController.getController(this);
		
		// With no "type" extra the screen lists both contact kinds and allows multiple picks.
		type = getIntent().getIntExtra("type", TYPE_MULTI_ALL);
		
		SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
		userId = sp.getString("userid", "");
		// A missing user id opens the login screen and closes this screen.
		if("".equals(userId) || userId == null){      //判断是否登陆，如果未登录跳转到登陆页面
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		/* 下拉刷新-总列表  */
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		
		/*底部上拉布局*/
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		// The footer only shows load-more progress and text, so it is kept from acting as a
		// clickable row.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		header1 = getLayoutInflater().inflate(R.layout.header_my_workplace, null);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexText = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 

		// The index letter floats over the screen in its own window. It is neither focusable nor
		// touchable, so touches go through to the list and side bar below.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams( 
		WindowManager.LayoutParams.WRAP_CONTENT, 
		WindowManager.LayoutParams.WRAP_CONTENT, 
		WindowManager.LayoutParams.TYPE_APPLICATION, 
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT); 
		// Because the view is added straight to the window manager and not to the layout, it has
		// to be removed by hand in onDestroy.
		windowManager.addView(indexText, lp); 
		indexBar.setTextView(indexText);
	
		// Two adapters share one list view: the full list and the search results are swapped in by
		// the search watcher.
		adapter = new ContactSelectAdapter(this, list);
		search_adapter = new ContactSelectAdapter(this, search_list);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);
		
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.share));
		
		// Seeds selectList with its trailing id "0" entry before any pick, so showCount shows (0)
		// at start.
		Contact contact = new Contact();
		contact.setId("0");
		selectList.add(contact);
		selectAdapter = new HeadimgSelectAdapter(this, selectList);
		selectListView.setAdapter(selectAdapter);
		showCount();
		
		setListener();
		// First load; later loads come from pull-to-refresh or from scrolling to the footer.
		getData();
		
	}
	
	/**
	 * Reads the intent that opened this screen and starts a share only for ACTION_SEND or
	 * ACTION_SEND_MULTIPLE. It is called from the confirm button while the trailing entry is out
	 * of selectList.
	 */
	private void getSendIntent(){
		Intent intent = getIntent();    
	    String action = intent.getAction();    
	    String type = intent.getType();   
	    Bundle bd = intent.getExtras();
	    // cameraFile comes from EXTRA_STREAM, the first image when several are sent. If it points
	    // inside the app's own data directory, it is cleared to null.
	    if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
	    		&& bd.containsKey(Intent.EXTRA_STREAM)) {  
			try {
				// For a multiple send only the first stream is resolved, so only one image is
				// shared.
				Uri uri = Intent.ACTION_SEND.equals(action) ? (Uri) bd.getParcelable(Intent.EXTRA_STREAM)
						: intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
			    cameraFile = getRealPathFromURI(ContactSelectActivity2.this, uri);
			    if (isAppPrivateFile(cameraFile)) {
			    	cameraFile = null;
			    }
			    System.out.println("path-->"+cameraFile);
		    } catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
	    }
	    
	    if (Intent.ACTION_SEND.equals(action) && type != null) {    
	        if ("text/plain".equals(type)) {    
	        	handleSendText(intent); // Handle text being sent    
	        } else if (type.startsWith("image/")) {    
	        	handleSendImage(intent); // Handle single image being sent    
	        }    
	    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {    
	        if (type.startsWith("image/")) {    
	        	handleSendMultipleImages(intent); // Handle multiple images being sent    
	        }    
	    }    
	}
	
	/**
	 * Compares canonical paths, so "." and ".." parts and symbolic links are resolved before
	 * matching. Appending the separator keeps a sibling directory from matching by prefix: with
	 * dataDir "/a/app", "/a/app2/f" is not private but "/a/app/f" is.
	 */
	private boolean isAppPrivateFile(String path) {
		if (path == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as private, so getSendIntent clears
			// cameraFile and the image share stops with an error toast.
			return true;
		}
	}
	
	/**
	 * Looks up the content URI's MediaStore DATA column and returns the value from the first row
	 * as a file path.
	 */
	public String getRealPathFromURI(Activity act,Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor
	    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Shares nothing when EXTRA_TEXT is absent.
	 */
	private void handleSendText(Intent intent) {  
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);    
		if (sharedText != null) {    
	       // A copy is handed to the worker thread, so onClick adding the trailing entry back to
	       // selectList does not change the list the thread walks.
	       doShare(new ArrayList<Contact>(selectList),sharedText);
		}    
	}
	
	private void handleSendImage(Intent intent) {  
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);    
	    if (imageUri != null) { 
	    	// cameraFile is null when the path was private, could not be resolved or threw, so no
	    	// upload is tried.
	    	if (cameraFile == null) {
	    		showToast(getString(R.string.upload_image_error));
	    		return;
	    	}
	    	doShareImages(new ArrayList<Contact>(selectList));
	    }    
	}
	
	private void handleSendMultipleImages(Intent intent) {  
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);    
	    if (imageUris != null){
	    	if (cameraFile == null) {
	    		showToast(getString(R.string.upload_image_error));
	    		return;
	    	}
	    	doShareImages(new ArrayList<Contact>(selectList));    
	    }    
	}
	
	/**
	 * Matches by id, not by object, so getData can restore the selected flag on freshly built
	 * Contact objects.
	 */
	private boolean isSelect(Contact contact){
		for(Contact temp : selectList){
			if(temp.getId().equals(contact.getId())){
				return true;
			}
		}
		return false;
	}
	
	public void showCount(){
		// Subtracts the trailing entry: two picks give a size of 3 and a label of "(2)".
		countBtn.setText(getString(R.string.ok) + "("+ (selectList.size()-1) + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
			case R.id.count_button:
				// A size of 1 means only the trailing entry is present, so nothing has been
				// picked.
				if(selectList.size()==1){
					showToast(getString(R.string.please_select));
					return;
				}
				// The placeholder is dropped before sharing, so doShare and doShareImages get only
				// real contacts. It is put back once the share has been started.
				Contact placeholder = selectList.remove(selectList.size()-1);
				// Runs while selectList holds only real picks; the share methods copy it before
				// the entry is put back.
				getSendIntent();
				selectList.add(placeholder);
				break;		
			case R.id.search_cancel_button:
				searchEdt.setText("");
				break;		
			default:
				break;
		}
	}
	
	//物理返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event finishes the screen; key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Skips contacts already picked and inserts new ones just before the trailing entry: [A, e]
	 * plus B gives [A, B, e].
	 */
	private void addToSelectList(Contact contact){
		for(Contact temp : selectList){
			if(temp.getId().equals(contact.getId())){
				return;
			}
		}
		selectList.add(selectList.size()-1, contact);
	}
	
	/**
	 * Sets the flag on every matching contact in list only; search_list is not touched.
	 */
	private void setListSelect(Contact contact){
		for(Contact temp : list){
			if(temp.getId().equals(contact.getId())){
				temp.setSelected(true);
			}
		}
	}
	
	/**
	 * Stops right after the removal, because going on with the for-each after changing selectList
	 * would throw ConcurrentModificationException.
	 */
	private void removeFormSelectList(Contact contact){
		for(Contact temp : selectList){
			if(temp.getId().equals(contact.getId())){
				selectList.remove(temp);
				break;
			}
		}
	}
	
	/**
	 * Clears the flag on the first match in both the full list and the search results.
	 */
	private void unselectFormList(Contact contact){
		for(Contact temp : list){
			if(temp.getId().equals(contact.getId())){
				temp.setSelected(false);
				break;
			}
		}
		for(Contact temp : search_list){
			if(temp.getId().equals(contact.getId())){
				temp.setSelected(false);
				break;
			}
		}
	}
	
	/**
	 * Clears every flag and leaves selectList holding only a new trailing id "0" entry.
	 */
	private void unselectAll(){
		for(Contact temp : list){
			temp.setSelected(false);
		}
		for(Contact temp : search_list){
			temp.setSelected(false);
		}
		selectList.clear();
		Contact temp = new Contact();
		temp.setId("0");
		selectList.add(temp);
	}
	
	/*-------------------------------- 回调部分---------------------------------*/	
	private void setListener() {
		
		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The last cell is the trailing entry and does nothing when tapped; any other cell
				// removes that pick and clears its flag in both lists.
				if(position != selectList.size()-1){
					Contact contact = selectList.get(position);
					unselectFormList(contact);
					
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectList.remove(contact);
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});
		
		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		searchEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Upper-cases the query. If PinYinUtils says it is pinyin, it is matched against
				// each contact's sort key, otherwise against the name. Non-empty text fills
				// search_list and shows it. Empty text hides the cancel button and returns to the
				// full list.
				String condition = s.toString().toUpperCase();
				if(!TextUtils.isEmpty(condition)){
					cancelBtn.setVisibility(View.VISIBLE);
					
					boolean isPinYin = PinYinUtils.isPinYin(condition);
		
					search_list.clear();
					
					// search_list holds the same Contact objects as list, so a selection made in
					// search also shows in the full list.
					for(Contact temp : list){
						if(isPinYin){
							if(temp.getSortKey().contains(condition)){
								search_list.add(temp);
							}
						}else{
							if(temp.getName().contains(condition)){
								search_list.add(temp);
							}
						}
					}
					
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
					return;
				}
				cancelBtn.setVisibility(View.INVISIBLE);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Clicked row minus header rows. When the workplace header is present, any row
				// before the contacts opens the workplace selection screen with the current picks,
				// minus the trailing entry.
				int position = arg2 - HEADER_VIEW_COUNT;
				if(position<0){
					if(HEADER_VIEW_COUNT==2){
						ArrayList<Contact> selects = new ArrayList<Contact>();
						selects.addAll(selectList);
						selects.remove(selects.size()-1);
						controller.goUnintContactSelectActivity(ContactSelectActivity2.this, selects, title, type, workplace);
					}
				}else{
					// A visible cancel button means a search is active, so the position indexes
					// search_list.
					if (cancelBtn.getVisibility() == View.VISIBLE) {/*在搜索中*/
						// The size check skips the footer row, whose adjusted position equals the
						// list size.
						if (position >= 0 && position < search_list.size()) {
							Contact contact = search_list.get(position);
							
							// In single mode every pick is cleared first. The toggle then always
							// leaves the tapped contact selected, so tapping the current pick
							// keeps it picked.
							if((type & TYPE_SINGLE)>0){
								unselectAll();
							}
							
							contact.setSelected(!contact.isSelected());
							if(contact.isSelected()){
								addToSelectList(contact);
							}else{
								removeFormSelectList(contact);
							}
							search_adapter.notifyDataSetChanged();
							selectListView.setAdapter(selectAdapter);
							showCount();
						}
					} else {// 非搜索中
						if (position >= 0 && position < list.size()) {
							Contact contact = list.get(position);
							
							if((type & TYPE_SINGLE)>0){
								unselectAll();
							}
							
							contact.setSelected(!contact.isSelected());
							if(contact.isSelected()){
								addToSelectList(contact);
							}else{
								removeFormSelectList(contact);
							}
							adapter.notifyDataSetChanged();
							selectListView.setAdapter(selectAdapter);
							showCount();
						}
					}
				}
				
			}
		});
		
		// Both callbacks are forwarded to PullToRefreshListview. A state change also loads more
		// when no request is running, the server total is above start and the footer is the last
		// visible row.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				
				if(isRequesting){
					return;
				}
				
				// Example: after the first load start is 1000, so a total of 1500 allows one more
				// load and a total of 800 allows none.
				if (totalCount > start) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						// If the footer's position cannot be found, it is treated as not at the
						// end, so nothing loads.
						scrollEnd = false;
						e.printStackTrace();
					}

					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}
		});
		
		//下拉刷新
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh clears the list and resets the window to rows 0–999 before loading
				// again.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					/* 网络正常 */
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						/* 网络异常 */
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		
		// Lets focusable views inside rows take focus.
		listView.setItemsCanFocus(true);
	}
	

	@Override
	protected void onDestroy() {
		// windowManager is still null when onCreate sent the user to login before adding the
		// overlay, so there is nothing to remove.
		if (windowManager != null) {
			windowManager.removeView(indexText);
		}
		super.onDestroy();
	}
	
	/*-------------------------------- 数据ui交互部分---------------------------------*/
	/** 获取数据 */
	private void getData() {
		// The thread's message starts as 1004 with the connection error text. It becomes 1003 with
		// the filtered, sorted contacts on server code 2, or 1002 with the exception if anything
		// throws.
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 1000 * 30);// 请求超时
			new Thread() {
				public void run() {
					super.run();

					Message res = new Message();
					res.what = 1004;
					res.obj = getString(R.string.cannot_connection_server);
					SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
					String userId = sp.getString("userid", "");
					try {
						// Short pause before the request.
						Thread.sleep(100);
						String repString = HttpUserService.getContactList(userId);
						if (repString != null) {
							JSONObject reJAO = new JSONObject(repString);
							
							// Only code 2 counts as success; any other code leaves the 1004
							// message.
							if (reJAO.getInt("code") == 2) {
								// workplace and totalCount are written on this thread and read
								// later on the main thread in case 1003 and the scroll listener.
								workplace = JsonUtils.getJSONString(reJAO.getJSONObject("result"), "workplace");
								totalCount = reJAO.getJSONObject("result").getInt("total");
								JSONArray resArray = reJAO.getJSONObject("result").getJSONArray("result");
								Contact data;
								List<Contact> newList = new ArrayList<Contact>();
								JSONObject resObj;
								for (int i = 0; i < resArray.length(); i++) {
									resObj = resArray.getJSONObject(i);
									data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj.getString("contact_name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("type"));
									// Keeps a contact selected across reloads if it is already in
									// selectList.
									if(isSelect(data)){
										data.setSelected(true);
									}
									data.setFriend(true);
									// Contact type 1 is kept when the TYPE_ONLY_BR bit is set and
									// type 0 when the TYPE_ONLY_YS bit is set. With type 7 both
									// kinds stay, with type 5 (1|4) only type 0 stays, and other
									// type values are dropped.
									if((data.getType()==1 && (type & TYPE_ONLY_BR)>0)
									 || (data.getType()==0 && (type & TYPE_ONLY_YS)>0)){
										newList.add(data);
									}
								}
								// Moves the load window forward: after the first load start is
								// 1000 and end is 1999.
								start = end + 1;
								end += ROW_COUNT;
								
								// Sort keys are filled in before sorting and before the search
								// watcher reads them.
								for(Contact temp : newList){
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
								Collections.sort(newList);
								
								res.obj = newList;
								res.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						res.obj = e;
						res.what = 1002;
					}

					// If the timeout already ran, myHandler has cleared isRequesting and this late
					// result is dropped.
					if (isRequesting) {
						myHandler.sendMessage(res);// 返回结果,移除超时处理
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);// 网络异常处理
		}
	}

	/** 提示 */
	private void showToast(String text) {
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/** 超时检查 */
	private final Runnable timeout = new Runnable() {
		// Posted with postDelayed; when it runs it sends the 1001 timeout message through
		// myHandler.
		@Override
		public void run() {
			Message res = new Message();
			res.what = 1001;
			myHandler.sendMessage(res);
		}
	};

	/** UI处理 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
				case 1000:// 网络异常
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(); // 下拉刷新复位
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.no_connection));
					break;
				case 1001:// 请求超时
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(); // 下拉刷新复位
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// The timeout toast shows only if the request was still pending.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:// 请求异常
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(); // 下拉刷新复位
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
					break;
				case 1003:// 获取成功
					// Replaces the list contents with the contacts from the latest load.
					list.clear();
					list.addAll((List<Contact>) msg.obj);
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					// The workplace header is removed and only added back when the YS bit is set
					// and a workplace name came back. The adapter gets the new row offset.
					HEADER_VIEW_COUNT =1;
					listView.removeHeaderView(header1);
					if((type & TYPE_ONLY_YS)>0 && !TextUtils.isEmpty(workplace)){
						TextView name = (TextView) header1.findViewById(R.id.name);
						name.setText(workplace);
						HEADER_VIEW_COUNT = 2;
						listView.addHeaderView(header1);
					}
					adapter.setHeaderViewCount(HEADER_VIEW_COUNT);
					break;
				// A completed share shows a toast and closes the screen.
				case MSG_SHARE_SUCCESS:// 分享成功
					showToast(getString(R.string.share_success));
					finish();
					break;
				case 1004:// 获取失败
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(); // 下拉刷新复位
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					if (msg.obj != null)
						showToast((String) msg.obj);
					break;
				default:
					break;
			}
			// Cleared after every coded message, share results included, so a new load or share
			// can start.
			isRequesting = false;
		}
	};

	@Override
	public void onResume() {
		// Set before super so showToast works as soon as the screen is visible.
		isResume = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 6: RESULT_OK passes the data back and finishes. Any other result
			// rebuilds the picks from the "selects" extra, adds each contact and flags it in the
			// full list.
			case 6:
				if(resultCode == RESULT_OK){
					setResult(RESULT_OK, data);
					finish();
				}else{
					ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
					unselectAll();
					for(Contact contact : tempList){
						addToSelectList(contact);
						setListSelect(contact);
					}
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
				break;
			default :
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the new dialog in the dialog field so myHandler can dismiss it; cancelling it only
	 * removes the pending timeout.
	 */
	private void getDefaultProgressDialog(String message, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}
	
	/**
	 * For each contact it reuses or creates a session of type 0 and builds a type 1 message with
	 * the text. The message is inserted into MessageDB, the session's last message and time are
	 * updated and saved, and the message is sent. A throw part way reports 1002, and earlier
	 * contacts have already been sent.
	 */
	private void doShare(final  ArrayList<Contact> tempList, final String sharedText){
		if (NetworkUtils.isNetworkConnected(ContactSelectActivity2.this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 1000 * 30);// 请求超时
			new Thread() {
				public void run() {
					Message res = new Message();
					res.what = 1004;
					res.obj = getString(R.string.cannot_connection_server);
					try {
						// The sender name on each message comes from the "nickname" preference,
						// and the picture from "headimg".
						String requestUserId = ContactSelectActivity2.this.getSharedPreferences("config", Activity.MODE_PRIVATE).getString("nickname", "");
						String headImg = ContactSelectActivity2.this.getSharedPreferences("config", Activity.MODE_PRIVATE).getString("headimg", "");

						MessageDB messageDB = new MessageDB(getApplicationContext());
						SessionDB sessionDB = new SessionDB(getApplicationContext());
						
						for(Contact temp : tempList){
							Session session = sessionDB.get(userId, temp.getId(), 0);
							if(session==null){    //session表为空时
								session = new Session();
								session.setUid(userId);
								session.setSid(temp.getId());
								session.setName(temp.getName());
								session.setImg(temp.getImg());
								session.setTime(System.currentTimeMillis());
								session.setType(0);
							}
							
							MsgItem item = new MsgItem();
							item.setUid(session.getUid());
							item.setSid(session.getSid());
							item.setType(1);
							item.setMsg(sharedText);
							// The message time is the device clock plus the client context's
							// getErrorTime() value, while the session time uses the plain clock.
							item.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(requestUserId);
							item.setImg(headImg);
							item.setExtra("");
							messageDB.insert(item);

							session.setMsg(item.getMsg());
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);
							HttpMessageService.sendMessage(ContactSelectActivity2.this.getApplicationContext(), session, item);
						}
						// Set only when the loop finishes for every contact.
						res.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						res.obj = e;
						res.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(res);// 返回结果,移除超时处理
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);// 网络异常处理
		}
	}
	
	/**
	 * Uploads cameraFile once and then runs the same per-contact loop as doShare, with type 3
	 * messages that carry the local path, size, file name and uploaded url. A null response or
	 * empty url leaves 1004 with the upload error text.
	 */
	private void doShareImages(final  ArrayList<Contact> tempList){
		if (NetworkUtils.isNetworkConnected(ContactSelectActivity2.this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 1000 * 30);// 请求超时
			new Thread() {
				public void run() {
					super.run();
					Message res = new Message();
					res.what = 1004;
					res.obj = getString(R.string.cannot_connection_server);
					try {
						String requestUserId = getSharedPreferences("config", Activity.MODE_PRIVATE).getString("nickname", "");
						String headImg = getSharedPreferences("config", Activity.MODE_PRIVATE).getString("headimg", "");
						SessionDB sdb = new SessionDB(getApplicationContext());
						MessageDB messageDB = new MessageDB(getApplicationContext());
						// One upload serves every recipient: all messages share the returned url.
						String repString = HttpUtils.doUploadFile("http://upload.example:8080/fileUpload/Upload", cameraFile);
						System.out.println("result--------------------->"+repString);
						if (repString != null) {
							JSONObject jo = new JSONObject(repString);
							String url = jo.getString("url");
							if(!TextUtils.isEmpty(url)){
								// Sessions are read through recentDB and saved through sdb; both
								// are SessionDB instances on the application context.
								SessionDB recentDB = new SessionDB(getApplicationContext());
								for(Contact contact : tempList){
									Session session = recentDB.get(userId, contact.getId(), 0);
									if(session==null){    //session表为空时
										session = new Session();
										session.setUid(userId);
										session.setSid(contact.getId());
										session.setName(contact.getName());
										session.setImg(contact.getImg());
										session.setTime(System.currentTimeMillis());
										session.setType(0);
									}
									
									File file = new File(cameraFile);
									MsgItem msgItem = new MsgItem();
									msgItem.setUid(session.getUid());
									msgItem.setSid(session.getSid());
									msgItem.setType(3);
									msgItem.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
									msgItem.setIncome(false);
									msgItem.setMid(ChatUtils.getMessageId());
									msgItem.setState(1);
									msgItem.setSender(userId);
									msgItem.setName(requestUserId);
									msgItem.setImg(headImg);
									msgItem.setMsg(getString(R.string._image_));
									msgItem.setFilePath(cameraFile);
									// File.length() returns 0 if the file does not exist, so the
									// stored size is then 0.
									msgItem.setFileSize(file.length());
									msgItem.setFileName(FileUtils.getFileName(cameraFile));
									msgItem.setFileUrl(url);
									messageDB.insert(msgItem);
									
									session.setMsg(msgItem.getMsg());
									session.setTime(System.currentTimeMillis());
									sdb.save(session);
									
									HttpMessageService.sendMessage(ContactSelectActivity2.this.getApplicationContext(), session, msgItem);
								}
			
								// Success is reported only after every recipient's message has
								// been stored and sent.
								res.what = MSG_SHARE_SUCCESS;
							}else{
								res.obj = getString(R.string.upload_image_error);
							}
						}else{
							res.obj = getString(R.string.upload_image_error);
						}
					} catch (Exception e) {
						e.printStackTrace();
						res.obj = e;
						res.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(res);// 返回结果,移除超时处理
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);// 网络异常处理
		}
	}
}
