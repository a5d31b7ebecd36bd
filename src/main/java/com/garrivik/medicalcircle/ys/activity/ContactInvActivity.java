/*
 * Reads phone numbers from the device contacts, sends them to the server through
 * HttpUserService.invites, and shows a merged list with the server's matches first and the
 * remaining device contacts after them; choosing an entry can send an invitation through send.
 * Both network calls run on a background thread and report back through myHandler with a message
 * code, while a timeout Runnable posted on the same handler turns a slow request into code 1001.
 * The isRequesting flag is shared by the worker threads, the handler and the progress dialog: a
 * worker delivers its result only while the flag is still true, and the handler clears it after
 * each coded message. A text watcher filters listAlready into search_list and swaps the list's
 * adapter between the full and the filtered view.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactInvAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInvActivity extends BaseNotifActivity implements OnClickListener{
	private EditText searchEdt;
	private Button cancelBtn,back_button;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ContactInvAdapter adapter, search_adapter;
	/**
	 * Set when a request starts; cleared by the handler after a coded message or by cancelling the
	 * progress dialog. A worker drops its result once it is false, and pull-to-refresh is ignored
	 * while it is true.
	 */
	private boolean isRequesting = false;
	/**
	 * Contacts parsed from the server reply; filled on the worker thread and read by
	 * changeListData and isExist.
	 */
	private List<Contact> list = new ArrayList<Contact>();
	private String userId,title;
	Context mContext= null;
	private JSONArray json = new JSONArray();
	private List<Contact> search_list = new ArrayList<Contact>();
	private static final int SEND_INVITATION_SUCCESS = 1;
	private static final int SEND_INVITATION_FAILE = 2;
	/**
	 * Parallel lists: index i of mContactsName is the display name for the number at index i of
	 * mContactsNumber, and the numbers are unique after normalisation.
	 */
	private ArrayList<String> mContactsName = new ArrayList<String>();
	private ArrayList<String> mContactsNumber = new ArrayList<String>();
    /**
     * The column order here fixes the index constants below; PHOTO_ID at index 2 has no index
     * constant and is not read.
     */
    private static final String[] PHONES_PROJECTION = new String[] { 
    	Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,Phone.CONTACT_ID };
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final int PHONES_CONTACT_ID_INDEX = 3;
    /**
     * The list the main adapter shows; entries are added only in the handler's 1003 case and
     * removed by pull-to-refresh.
     */
    private List<Contact> listAlready=new ArrayList<Contact>();
    /**
     * Staging list that changeListData builds on the worker thread and the handler then moves into
     * listAlready.
     */
    private List<Contact> tempListAlready=new ArrayList<Contact>();
    /**
     * Server matches, named from the device contacts, that go at the head of tempListAlready.
     */
    private List<Contact> listNotAlready=new ArrayList<Contact>();
    
    private ProgressDialog dialog;
    public List<Contact> getListAlready() {
		return listAlready;
	}
    
    public void setListAlready(List<Contact> listAlready) {
		this.listAlready = listAlready;
	}
    /**
     * The user id and title are read before initViews because initViews uses title;
     * getPhoneContacts then starts the first load without waiting for a pull.
     */
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_inv);
		mContext = this.getApplicationContext();
		userId=getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid","");
		title = this.getIntent().getStringExtra("title");
		initViews();
		setListener();
		getPhoneContacts();
	}

    private void initViews() {
    	searchEdt=(EditText) findViewById(R.id.search_edit);
    	cancelBtn=(Button) findViewById(R.id.search_cancel_button);
    	back_button =(Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview)findViewById(R.id.listView);
		// adapter wraps listAlready itself, so filling or clearing that list and then calling
		// notifyDataSetChanged updates the view.
		adapter = new ContactInvAdapter(listAlready, this);
		listView.setAdapter(adapter);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		// The footer carries status text such as the no-connection and retry hints set by the
		// handler.
		listView.addFooterView(loadMoreView);
		search_adapter = new ContactInvAdapter(search_list, this);
		if(!TextUtils.isEmpty(title)){
			((TextView)findViewById(R.id.title)).setText(title);
		}
    }
    private void setListener() {
    	cancelBtn.setOnClickListener(this);
    	back_button.setOnClickListener(this);
    	listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull while a request is pending does nothing, so a refresh cannot start a
				// second contact lookup on top of a running one.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					// The list is cleared first because the 1003 case appends to listAlready
					// rather than replacing it.
					listAlready.clear();
					adapter.notifyDataSetChanged();
					getPhoneContacts();
				}
			}
		});
    	listView.setItemsCanFocus(true);
    	searchEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Input is uppercased before matching; pinyin input is compared with the sort keys
				// built in changeListData, and any other input with the contact name.
				String condition = s.toString().toUpperCase();
				if(!TextUtils.isEmpty(condition)){
					cancelBtn.setVisibility(View.VISIBLE);
					boolean pinyin = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for(Contact item : listAlready){
						if(pinyin){
							if(item.getSortKey()!=null && item.getSortKey().contains(condition)){
								search_list.add(item);
							}
						}else{
							if(item.getName().contains(condition)){
								search_list.add(item);
							}
						}
					}
					// Each keystroke rebuilds search_list from scratch and shows it through
					// search_adapter; an empty box restores the full adapter.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				}else{
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    	searchEdt.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}
    /**
     * Reads every phone row, normalises the number and keeps the first name seen for each number.
     * Any exception only shows a toast, and toJson still runs, so the request goes out with
     * whatever was gathered.
     */
    private void getPhoneContacts() {//得到手机通讯录联系人信息  
    	mContactsNumber.clear();
    	mContactsName.clear();
    	try {
    	ContentResolver resolver = mContext.getContentResolver();  
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);  
        if (phoneCursor != null) {  
            while (phoneCursor.moveToNext()) {  
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);  
                //得到手机号码  
                if (TextUtils.isEmpty(phoneNumber))  
                    continue;  
                //得到联系人名称  
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);  
                //得到联系人ID  
                Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);  
                // Example: "+86 138 1234 5678" becomes "13812345678"; replace removes every
                // occurrence of the text, not only a leading one.
                phoneNumber=phoneNumber.replace(" ", "");
                phoneNumber=phoneNumber.replace("+86", "");
                // A number already seen is skipped along with its second name, which keeps the two
                // lists aligned by index.
                if(!mContactsNumber.contains(phoneNumber)){
                	mContactsNumber.add(phoneNumber);  
                    mContactsName.add(contactName);  
                }
            }   
            phoneCursor.close();  
        }
    	} catch (Exception e) {
            showToast(e.getMessage());
        }
    	toJson();
    } 
    
	/**
	 * Builds an array of {"mobile": number} objects in mContactsNumber order and hands it to
	 * getData; an empty contact list still produces an empty array and a request.
	 */
	private void toJson() {
		json = new JSONArray();
		for (int i = 0; i < mContactsNumber.size(); i++) {
			String mobile=mContactsNumber.get(i);
			mobile = mobile.replaceAll(" ", "");
			JSONObject jo = new JSONObject();
			try {
				jo.put("mobile", mobile);
				json.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getData(json);
	}
    private void getData(final JSONArray json){
		if(NetworkUtils.isNetworkConnected(this.getApplicationContext())){
			isRequesting = true;
			// Arms a 60 second timeout that the handler cancels on any coded message; if it fires
			// first, code 1001 clears isRequesting and the worker's later result is dropped.
			myHandler.postDelayed(timeout, 60*1000);
			new Thread(){
				public void run() {
					super.run();
					Message msg = new Message();
					// The default is 1004 with a cannot-connect text, so a null reply or a code
					// other than 2 is reported as a server failure.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					String userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid","");
					try {
						sleep(100);
						String result = HttpUserService.invites(json);
						if(result!=null){
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("code");
							// Only code 2 counts as success; its result.list holds pairs of
							// user_id and mobile.
							if(code==2){
								JSONObject resultObj = jo.getJSONObject("result");
								JSONArray array = resultObj.getJSONArray("list");
								list.clear();
								for (int i = 0; i < array.length(); i++) {
					            	JSONObject obj = array.getJSONObject(i);
						        	Contact data = new Contact();
						        	data.setId(obj.getString("user_id"));
						        	data.setMobile(obj.getString("mobile"));
						      		list.add(data);
					          	}
								// changeListData runs here on the worker thread and only stages
								// tempListAlready; the shown list changes when the handler
								// processes 1003.
								changeListData();
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Runs on the handler's thread through postDelayed and turns the timeout into an ordinary 1001
	 * message.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	private final Handler myHandler = new Handler(){
		// super.dispatchMessage already runs posted Runnables and handleMessage; the early return
		// skips messages that carry a callback, such as the posted timeout Runnable, so only coded
		// messages reach the shared cleanup below.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			// Any coded result cancels the pending timeout and closes the progress dialog.
			removeCallbacks(timeout);
			if(dialog!=null){
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			// contact list loaded
			case 1003:
				// Appends the staged list; together with the clear in onRefresh this replaces the
				// shown content.
				listAlready.addAll(tempListAlready);
				tempListAlready.clear();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
				
			// no network
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.no_connection);
				break;
			// server did not answer as expected
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj!=null) {
					showToast((String)msg.obj);
				}
				break;
			// request timed out
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still true here only if the dialog was not cancelled, so a
				// cancelled request times out without a toast.
				if(isRequesting){
					showToast(getString(R.string.connection_timeout));
				}
				break;
			// request threw an exception
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case SEND_INVITATION_SUCCESS:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				showToast(getString(R.string.invitation_success));
				break;
			case SEND_INVITATION_FAILE:
				showToast(getString(R.string.invitation_faile));
				break;
			default:
				break;
			}
			// Cleared after each coded message, including the timeout, so a worker that finishes
			// later finds it false and sends nothing.
			isRequesting = false;
		}
	};
	
	private void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		default:
			break;
		}
	}
	/**
	 * Builds tempListAlready with the server matches first, each named by getContactName, then
	 * every device number the server did not return, with an empty id. Example: device numbers A,
	 * B, C and a server reply of B give [B, A, C]. Each entry then gets a sort key from
	 * PinYinUtils for the search filter.
	 */
	private void changeListData() {
		listNotAlready.clear();
		tempListAlready.clear();
		for (Contact temp:list) {
			Contact c = new Contact();
			c.setId(temp.getId());
			c.setMobile(temp.getMobile());
			c.setName(getContactName(temp.getMobile()));
			listNotAlready.add(c);
		}
		for (int i = 0; i < mContactsNumber.size(); i++) {
			if (!isExist(mContactsNumber.get(i))) {
				Contact c = new Contact();
				c.setId("");
				c.setMobile(mContactsNumber.get(i));
				c.setName(mContactsName.get(i));
				tempListAlready.add(c);
			}
		}
		tempListAlready.addAll(0, listNotAlready);
		for (Contact c : tempListAlready) {
			c.setSortKey(PinYinUtils.getPinYinHeadChar(c.getName()));
		}
	}
	/**
	 * Linear scan with exact string comparison against the mobiles returned by the server.
	 */
	private boolean isExist(String mobile) {
		for (Contact temp:list) {
			if(mobile.equals(temp.getMobile())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans from the end; because the numbers are unique at most one index can match, and an empty
	 * string is returned when none does.
	 */
	private String getContactName(String mobile) {
		for (int i = mContactsNumber.size()-1; i >= 0; i--) {
			if(mobile.equals(mContactsNumber.get(i))){
				return mContactsName.get(i);
			}
		}
		return "";
	}
	/**
	 * Sends one invitation with a 20 second timeout and a cancellable progress dialog; type is
	 * passed to HttpUserService.invite unchanged.
	 */
	public void send(final String mobile,final String type) {
		if(NetworkUtils.isNetworkConnected(this)){
			isRequesting = true;
			myHandler.postDelayed(timeout, 20*1000);
			getProgressDialog(getResources().getString(R.string.invitation_loading));
			new Thread(){
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(1000);
						String result = HttpUserService.invite(userId,mobile,type);
						if(result!=null){
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("code");
							if(code==2){
								JSONObject resultObj = jo.getJSONObject("result");
								String invite = resultObj.getString("invite");
								// An invite value of "1" marks the contact as invited in both
								// lists before the success message makes the handler refresh the
								// view.
								if(invite.toString().equals("1")){
									ContactInvActivity.this.setInviteSuccess(mobile);
									msg.what = SEND_INVITATION_SUCCESS;
								}else{
									msg.what = SEND_INVITATION_FAILE;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}
	/**
	 * Keeps the dialog in the field so the handler can dismiss it; cancelling it clears
	 * isRequesting, which makes the worker drop its result.
	 */
	private void getProgressDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isRequesting = false;
			}
		});
		dialog.show();
	}
	/**
	 * Lists the entries of R.array.doc_friends; the chosen index, as a string, becomes the type
	 * for send, with key passed as the mobile.
	 */
	public void showDialog(final String key, int position) {
		String[] names = getResources().getStringArray(R.array.doc_friends);
		
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.invitation);
        for(int i=0;i<names.length;i++){
            builder.addItem(names[i]);
            if(names[i].equals(key)){
            }
        }
        builder.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface diaog, int which) {
				diaog.dismiss();
				send(key,which+"");
			}
		});
        builder.show();
    }
	/**
	 * Matches by exact mobile string and skips null mobiles; it is called from the worker thread
	 * before the success message is sent.
	 */
	private void setInviteSuccess(String phone) {
		for (Contact contact : listAlready) {
			if(contact.getMobile()!=null && contact.getMobile().equals(phone)){
				contact.setSelected(true);
			}
		}
		for (Contact contact : search_list) {
			if(contact.getMobile()!=null && contact.getMobile().equals(phone)){
				contact.setSelected(true);
			}
		}
	}
}
