/*
 * Shows vendor brands fetched from a server in a pull-to-refresh list, sorted and grouped under
 * first-letter headers, with a side letter bar, a live search filter, and a tap that opens
 * RelateDrugsBrandActivity for the chosen vendor. getData starts a worker thread that calls
 * HttpMedicineDicService.findAllVender, parses the JSON and posts a result Message to myHandler,
 * while a 30-second timeout Runnable posts a timeout message instead. myHandler applies each
 * result on the UI thread and clears isRequesting, the flag that refresh, load-more and the worker
 * all check. Search swaps the list view between two MyAdapter instances, one over list and one
 * over search_list.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.BrandZone;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品牌专区
 */
public class BrandZoneActivity extends Activity implements View.OnClickListener{

	private Button back_button;
	private SideBar indexBar;
	private PullToRefreshListview listView;
	private MyAdapter adapter;
	private TextView indexText;
	private Context context;
	/**
	 * Set true in onResume and false in onPause; showToast reads it so toasts appear only while
	 * this screen is in the foreground.
	 */
	private boolean isResume=false;
	/**
	 * True from getData until myHandler dispatches a result message; it blocks overlapping refresh
	 * and load-more requests and decides whether the worker posts its result at all.
	 */
	private boolean isRequesting = false;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * List positions include one row ahead of the data, so getPositionForSection adds this and
	 * item clicks subtract one.
	 */
	public static final int HEADER_VIEW_COUNT = 1;
	WindowManager windowManager;
	/**
	 * Set by the worker from the server's totalCount; the scroll listener loads more only while it
	 * is greater than start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	/**
	 * Paging window: each successful fetch moves it by ROW_COUNT, so after the first success start
	 * is 1000 and end is 1999; refresh resets it to 0 and 999.
	 */
	private int start = 0;
	private int end = 999;
	private EditText searchEdt;
	private Button cancelBtn;
	private MyAdapter search_adapter;
	/**
	 * Full vendor list behind adapter; search_list is rebuilt from it on every text change and
	 * backs search_adapter.
	 */
	private List<BrandZone> list=new ArrayList<BrandZone>();
	private List<BrandZone> search_list=new ArrayList<BrandZone>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonApp.getInstance().addActivity(this);
		context=getApplicationContext();
		setContentView(R.layout.brand_zone_list);
		initViews();
		setListener();
		// With an empty list a fetch starts; otherwise a 1003 message without obj only redraws the
		// current list and ends the refresh state.
		if(list.size()==0){
			getData();
		}else{
			myHandler.obtainMessage(1003).sendToTarget();
		}
	}

	private void initViews() {
		back_button=(Button)findViewById(R.id.back_button);
		indexBar=(SideBar)findViewById(R.id.sideBar);
		listView=(PullToRefreshListview)findViewById(R.id.listView);

		// The footer shows loading or retry text; the scroll listener treats it becoming the last
		// visible row as reaching the bottom.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		// indexText is attached straight to the window as a non-touchable, non-focusable overlay
		// that the SideBar writes letters into, so onDestroy must remove it from the
		// WindowManager.
		indexText=(TextView)getLayoutInflater().inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		// Both adapters hold the same list objects that the rest of the activity mutates, so
		// notifyDataSetChanged is enough after changes.
		adapter=new MyAdapter(list);
		search_adapter = new MyAdapter(search_list);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button)findViewById(R.id.search_cancel_button);

	}

	/**
	 * Returns the upper-cased first character when it is an ASCII letter, otherwise "#"; null or
	 * blank input also gives "#". For example "abc" gives "A" and "3m" gives "#".
	 */
	private String getAlpha(String str) {
		String sortStr = "#";
		if(str == null){
			return sortStr;
		}else if(str.trim().length() == 0){
			return sortStr;
		}else{
			char c = str.trim().substring(0, 1).charAt(0);
			// 正则表达式，判断首字母是否是英文字母
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				sortStr = (c + "").toUpperCase();
			}
		}
		return sortStr;
	}

	private void setListener(){
		back_button.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence str, int arg1, int arg2,
					int arg3) {
				// The text is upper-cased; when PinYinUtils.isPinYin accepts it, entries are
				// matched on their sort key, otherwise on the name itself.
				String condition = str.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (BrandZone temp : list) {
						if (isPinYin) {
							if (temp.getSortKey().contains(condition))
								search_list.add(temp);
						} else {
							if (temp.getName().contains(condition))
								search_list.add(temp);
						}

					}
					// The search adapter replaces the full one while text is present; clearing the
					// text restores the full adapter.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean isFocus) {
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so PullToRefreshListview can keep its own scroll state, since this
				// listener replaces any it had.
				listView.onScrollStateChanged(view, scrollState);

				// Skips loading while a request is outstanding or when start has already reached
				// totalCount.
				if (isRequesting || totalCount <= start)
					return;

				boolean isBottom = false;
				try {
					if (view.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition()) {
						isBottom = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (isBottom) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int posion, long arg3) {
				// while searching the list shows search results
				List<BrandZone> shown = TextUtils.isEmpty(searchEdt.getText()) ? list : search_list;
				// Header and footer rows are not entries of the shown list.
				if (posion - 1 < 0 || posion - 1 >= shown.size())
					return;
				BrandZone bz = shown.get(posion - 1);
				 Intent intent =new Intent(BrandZoneActivity.this, RelateDrugsBrandActivity.class);
				Bundle bundle =new Bundle();
				bundle.putString("vender", bz.getName());
				System.out.println("vender:" + bz.getName());
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull during an outstanding request is ignored so two workers never run at
				// once.
				if (isRequesting)
					return;
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(context)) {
					// The list is emptied and the window reset before fetching; without a
					// connection, message 1000 shows the no-connection toast and ends the refresh
					// instead.
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = 999;
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});

		listView.setItemsCanFocus(true);

	}

	/**
	 * dispatchMessage also runs for posted Runnables: when the timeout fires, super runs it
	 * (queuing 1001), its what of 0 matches no case, and because it has a callback isRequesting
	 * stays true until 1001 itself arrives. Any dispatch cancels a pending timeout.
	 */
	private final Handler myHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			 
			removeCallbacks(timeout);

			switch(msg.what){
				case 1000:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.no_connection));
					break;
				case 1001:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// For a real timeout isRequesting is still true here, so the toast shows
					// before the flag is cleared below.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// The worker puts the caught exception in obj for this case.
					showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
					break;
				case 1003:
					System.out.println("success");
					// findAllVender returns every vendor, so the result replaces the list.
					if (msg.obj != null) {
						list.clear();
						list.addAll((List<BrandZone>) msg.obj);
					}
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					break;

				case 1004:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// The worker presets this case with the cannot-connect text, so a null
					// response or a code other than 2 lands here.
					if(msg.obj!=null){
						showToast((String)msg.obj);
					}
					break;

			}
			// Cleared after every result message. A worker that finishes after its timeout then sees
			// false and posts nothing.
			if (msg.getCallback() == null) {
				isRequesting = false;
			}

		}
	};

	private void showToast(String text){
		if(isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
					finish();
				break;
			case R.id.search_cancel_button :
				searchEdt.setText("");
				break;
		}

	}

	@Override
	protected void onResume() {
		isResume=true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume=false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Needed because indexText was added to the WindowManager directly rather than to this
		// activity's layout.
		windowManager.removeView(indexText);
		super.onDestroy();
	}

	/**
	 * Posted by getData with a 30000 ms delay; it reports the timeout as message 1001.
	 */
	private final Runnable timeout=new Runnable(){
		@Override
		public void run() {
			Message msg=new Message();
			msg.what=1001;
			myHandler.sendMessage(msg);
		}};

	/**
	 * Does nothing when offline, so no message is sent and isRequesting stays unchanged.
	 */
	private void getData(){
		if(NetworkUtils.isNetworkConnected(context)){
			isRequesting = true;
			myHandler.postDelayed(timeout,30000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					// Defaults to 1004 so any outcome that is not success or an exception reports
					// that the server could not be reached.
					Message msg= new Message();
					msg.what=1004;
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpMedicineDicService.findAllVender();
						if(result!=null){
						JSONObject obj = new JSONObject(result);
						if(obj.getInt("code")==2){
							// totalCount, start and end are written here on the worker thread and
							// read on the UI thread.
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("findAllVender");
							List<BrandZone> fetched = new ArrayList<BrandZone>();
							for(int i=0;i<resArray.length();i++){
								JSONObject resObj=resArray.getJSONObject(i);
								BrandZone md =new BrandZone();
								md.setName(resObj.getString("vender"));
								System.out.println("name:"+md.getName());
								fetched.add(md);
							}
							start = end + 1;
							end += ROW_COUNT;
							// Sort keys are computed for every fetched entry before sorting, because
							// search and the letter index both read them.
							for (BrandZone temp : fetched) {
								temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
							}
							// Orders by BrandZone's own compareTo, which the letter headers and
							// getPositionForSection depend on to find contiguous groups.
							Collections.sort(fetched);
							msg.obj=fetched;
							msg.what=1003;
							}
						}
					} catch (Exception e) {
						msg.obj=e;
						msg.what=1002;
					}
					// After a timeout has been handled isRequesting is false, so a late result is
					// dropped rather than overwriting the retry state.
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * Adapter over a caller-supplied list; as a SectionIndexer it lets the SideBar turn a letter
	 * into a list position.
	 */
	class MyAdapter extends BaseAdapter implements SectionIndexer{

		private List<BrandZone> list;

		public MyAdapter(List<BrandZone> list) {
			this.list=list;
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
			ViewHolder viewHolder=null;
			BrandZone bz=list.get(position);
			System.out.println("lsit.size--"+list.size());
			if(convertView==null){
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.brand_zone_list_item, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.letter = (TextView) convertView.findViewById(R.id.letter);
				viewHolder.letter_layout = (RelativeLayout) convertView.findViewById(R.id.letter_layout);
				viewHolder.view_line = convertView.findViewById(R.id.view_line);
				viewHolder.view_line2 = convertView.findViewById(R.id.view_line2);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A letter header appears when the row's letter differs from the previous row's; row 0
			// compares against " " so it always shows one. With keys "AB", "AC", "BD" headers
			// appear at rows 0 and 2 only.
			String currentStr = getAlpha(bz.getSortKey());
			String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position
					- 1).getSortKey()) : " ";
			if (!previewStr.equals(currentStr)) {
				viewHolder.letter_layout.setVisibility(View.VISIBLE);
				viewHolder.letter.setText(currentStr);
			} else {
				viewHolder.letter_layout.setVisibility(View.GONE);
			}
			viewHolder.name.setText(bz.getName());
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * section is read as a character code: it returns the first row whose sort key starts with
		 * that upper-cased letter plus HEADER_VIEW_COUNT, or -1 when no row matches. If the first
		 * "C" entry is at index 4, 'C' returns 5.
		 */
		@Override
		public int getPositionForSection(int section) {
			int position=0;
			// '#' jumps to the top of the list
			if(section!=35){
				for (int i = 0; i < getCount(); i++) {
					BrandZone data = list.get(i);
					String key = data.getSortKey();
					char firstChar = key.toUpperCase().charAt(0);
					if (firstChar == section) {
						position = i;
						return position+HEADER_VIEW_COUNT;
					}
				}
				return -1;
			}
			return position;
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return 0;
		}

	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView name, letter;
		View view_line, view_line2;
		RelativeLayout letter_layout;
	}
}
