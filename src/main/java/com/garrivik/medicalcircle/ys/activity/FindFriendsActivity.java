/*
 * Runs a friend-search screen that also offers contact, WeChat and QR-code routes for adding or
 * inviting people. A search runs HttpUserService on a worker thread and posts the parsed contacts
 * to myHandler, which fills the list shown by FriendsAdapter. If a search finds nobody and the key
 * is a phone number, an invite panel appears, and its button sends an invitation through send()
 * and invateHandler. Both request kinds share the isRequesting flag, a 20-second timeout Runnable
 * and the toast helper, so only one request is in flight at a time. On start the screen also draws
 * a QR code of the user's id.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garrivik.adapter.FriendsAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.widget.ListDialog;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友搜索
 * 
 */
public class FindFriendsActivity extends BaseNotifActivity implements OnClickListener {
	private static String TAG = "AddFriendsActivity";
	private ClientController controller;
	private Button back_button;
	private ListView listView;
	private FriendsAdapter adapter;
	private List<Contact> list;
	private EditText searchEdt;
	private Button cancelBtn;
	private LinearLayout invateLayout;
	private TextView invateTextView;
	private Button searchBtn,invateButton;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Read from the "config" preferences in onCreate and sent with every search and invite
	 * request.
	 */
	private String userId;
	private LinearLayout contactLayout,wechatLayout,qrLayout,linearLayout;
	private TextView contactTextView,wechatTextView,qrTextView;
	private ProgressDialog dialog;
	private ImageView imageView;
	private RelativeLayout relative;
	/**
	 * Last trimmed search text; the invite dialog later sends it as the mobile number, so it must
	 * stay set while the invite panel is visible.
	 */
	private String key;
	
	private Bundle bundle;
	
	private TextView title;
	/**
	 * Comes from the "type" intent extra and defaults to 1; it picks the titles and the label
	 * passed to the contact-invite screen.
	 */
	private int type;
	/**
	 * These codes share the what-space with 1000 to 1004, so new codes must not collide with
	 * either set.
	 */
	private static final int SEND_INVITATION_SUCCESS = 1;
	private static final int SEND_INVITATION_FAILE = 2;
	
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friends);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		// Missing "userid" leaves userId as an empty string rather than null.
		SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
		userId = sp.getString("userid", "");
		type = getIntent().getIntExtra("type", 1);
		// Views must be bound before setListener, setAdapter and createQRImage run, since all of
		// them use these fields.
		initViews();
		setListener();
		setAdapter();
		// The QR payload is a JSON object holding only user_id; a JSONException is only logged and
		// leaves the image empty.
		try {
			 JSONObject jo = new JSONObject();
			 jo.put("user_id", userId);
			 createQRImage(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (ListView) findViewById(R.id.listView);
		// The footer is a non-clickable spinner shown during a search. It is added before
		// setAdapter runs in onCreate, because older platform versions accept footers only before
		// an adapter is set.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more =  (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		loadMoreView.setVisibility(View.GONE);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		searchBtn = (Button) findViewById(R.id.search_ok_button);
		searchEdt.setHint(getString(R.string.find_user_hint));
		invateLayout = (LinearLayout) findViewById(R.id.invateLayout);
		invateTextView = (TextView) findViewById(R.id.invateTextView);
		invateButton = (Button) findViewById(R.id.invateButton);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		wechatLayout = (LinearLayout) findViewById(R.id.wechatLayout);
		contactLayout = (LinearLayout) findViewById(R.id.contactLayout);
		qrLayout = (LinearLayout) findViewById(R.id.qrLayout);
		contactTextView = (TextView) findViewById(R.id.contactTextView);
		wechatTextView = (TextView) findViewById(R.id.wechatTextView);
		qrTextView = (TextView) findViewById(R.id.qrTextView);
		title = (TextView) findViewById(R.id.title);
		// type 1: send a business card
		if(type == 1){
			title.setText(getString(R.string.send_business_cards));
			contactTextView.setText(getString(R.string.address_book_send));
			wechatTextView.setText(getString(R.string.weichat_send));
		}
		imageView = (ImageView) findViewById(R.id.imageView);
		relative = (RelativeLayout) findViewById(R.id.relative);
		searchBtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press finishes the screen and still passes the key to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.search_ok_button:
			// A second search is ignored while any request is pending. A blank key only clears the
			// field, which lets the text watcher reset the screen.
			if(!isRequesting){
			key = searchEdt.getText().toString().trim();
			if(TextUtils.isEmpty(key)){
				searchEdt.setText("");
			}else{
				getData(key);
			}
			}
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		case R.id.contactLayout:
			// Both branches open the same screen and differ only in the title text passed to it.
			if(type == 1){
				controller.goContactInvActivity(this, getString(R.string.address_book_send));
			}else{
				controller.goContactInvActivity(this, getString(R.string.address_book_add));
			}
			break;
		case R.id.wechatLayout:
			showDialog();
			break;
		case R.id.qrLayout:
			controller.goQRCaptureActivity(this);
			break;
		case R.id.invateButton:
			showSearchDialog();
			break;
		}
	}

	/**
	 * Cancelling the dialog clears isRequesting. The worker's late result and the pending timeout
	 * message are then dropped, because both check that flag before sending.
	 */
	private void getProgressDialog(String str) {
		dialog = new ProgressDialog(FindFriendsActivity.this);
		dialog.setMessage(str);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Shared by search and invite, and set only on the UI thread; the worker threads read it to
	 * decide whether to deliver their result.
	 */
	private boolean isRequesting = false;
	private int totalCount = 0;
	/**
	 * Handles every outcome of send(). Any message but the posted timeout Runnable cancels the
	 * pending timeout, closes the progress dialog and clears isRequesting, so a new request can
	 * start afterwards.
	 */
	private final Handler invateHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			this.removeCallbacks(invateTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				// A timeout toast appears only if the request is still pending, so a cancelled
				// invite stays silent.
				if (isRequesting == true) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				// obj carries the exception the worker caught, and its message is appended to the
				// toast.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				// The worker sets 1004 with a "cannot connect to server" text whenever the reply
				// is null or its code is not 2.
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case SEND_INVITATION_SUCCESS:
				showToast(getString(R.string.invitation_success));
				// A successful invite hides the panel so the same number is not invited twice from
				// this search.
				invateLayout.setVisibility(View.GONE);
				break;
			case SEND_INVITATION_FAILE:
				showToast(getString(R.string.invitation_faile));
				break;
			}
			isRequesting = false;
		}
	};
	/**
	 * Posted 20 seconds after an invite starts, and removed by any reply that arrives first; it
	 * sends 1001 only while the request is still pending.
	 */
	private final Runnable invateTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			if (isRequesting == true) {
				invateHandler.sendMessage(msg);
			}
		}

	};

	/**
	 * mobile is the searched key and type is the index chosen in the invite dialog, sent as a
	 * string.
	 */
	private void send(final String mobile,final String type) {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// The timeout is posted before the thread starts, so it is already queued when a fast
			// reply arrives and removes it.
			invateHandler.postDelayed(invateTimeout, 20000L);
			getProgressDialog(getResources().getString(
					R.string.invitation_loading));
			new Thread() {
				@Override
				public void run() {
					super.run();
					// 1004 is the default outcome, so a null reply, or a code other than 2, both
					// end as a "cannot connect" toast.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpUserService.invite(userId, mobile,type);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								// Only an "invite" value of "1" inside result counts as success;
								// any other value gives SEND_INVITATION_FAILE, and a missing field
								// throws and becomes 1002.
								if(obj.getJSONObject("result").getString("invite").toString().equals("1")){
									msg.what = SEND_INVITATION_SUCCESS;
								} else{
									msg.what = SEND_INVITATION_FAILE;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// The result is dropped if the dialog was cancelled or the timeout already
					// cleared the flag.
					if (isRequesting == true) {
						invateHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Without a network no thread starts and isRequesting is not set; the handler toasts
			// "no connection" at once.
			invateHandler.sendEmptyMessage(1000);
		}

	}
	
	/**
	 * Lists the doc_friends entries. Index 0 shares the share_info_ys text through WeChat, and
	 * every other index shares share_info_br.
	 */
	private void showDialog(){
		String[] str = getResources().getStringArray(R.array.doc_friends);
		ListDialog.Builder builder = new ListDialog.Builder(this);
	    builder.setTitle(R.string.invitation);
	    for(int i=0;i<str.length;i++){
	    	builder.addItem(str[i]);
	    }
	    builder.setOnClickListener(new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
	    	dialog.dismiss();
	    	if(which == 0){
	    		shareToWX(getString(R.string.share_info_ys));
	    	}else{
	    		shareToWX(getString(R.string.share_info_br));
	    	}
        }
      });
     builder.show();
	}
	
	/**
	 * Uses the same entries as showDialog, but the chosen index becomes the invite type; for
	 * example, picking the second item sends "1" with the current key.
	 */
	private void showSearchDialog(){
		String[] str = getResources().getStringArray(R.array.doc_friends);
		ListDialog.Builder builder = new ListDialog.Builder(this);
	    builder.setTitle(R.string.invitation);
	    for(int i=0;i<str.length;i++){
	    	builder.addItem(str[i]);
	    }
	    builder.setOnClickListener(new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
	    	dialog.dismiss();
	    	send(key,String.valueOf(which));
        }
      });
       builder.show();
	}
	
	/**
	 * Toasts are shown only while the screen is resumed, so results arriving in the background are
	 * silent.
	 */
	private void showToast(String msg) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
		}
	}

	private boolean isResume = false;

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
	
	/**
	 * Sends a plain-text message to a WeChat chat session through the shared CommonApp API. If the
	 * WeChat app is missing, it shows a short toast instead and sends nothing.
	 */
	private void shareToWX(String str){
		if(!CommonApp.api.isWXAppInstalled()){
			Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
		}else{
			String text = str;  
	        WXTextObject textObj = new WXTextObject();  
	        textObj.text = text;  
	        WXMediaMessage msg = new WXMediaMessage();  
	        msg.mediaObject = textObj;  
	        msg.description = text;  
	        SendMessageToWX.Req req = new SendMessageToWX.Req();  
	        req.transaction = buildTransaction("text");  
	        req.message = msg;  
	        req.scene = SendMessageToWX.Req.WXSceneSession;  
	        CommonApp.api.sendReq(req); 
		}
	}
	
	/**
	 * Builds an id for the request: the type followed by the current millisecond count, so "text"
	 * gives "text" plus digits; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {  
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
    } 
	
	/**
	 * Reads the transaction id from a request built on the bundle field.
	 */
	private String getTransaction() {  
        final GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);  
        return req.transaction;  
    } 
	
	private void setListener() {
		searchBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		// Upper-casing matters only for the emptiness test. Empty text clears the results and
		// shows the option rows and QR area again, while any text hides them until a search is
		// made.
		searchEdt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String condition = s.toString().toUpperCase();
				if (TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.GONE);
					list.clear();
					adapter.notifyDataSetChanged();
					linearLayout.setVisibility(View.VISIBLE);
					invateLayout.setVisibility(View.GONE);
					relative.setVisibility(View.VISIBLE);
				} else {
					cancelBtn.setVisibility(View.VISIBLE);
					linearLayout.setVisibility(View.GONE);
					relative.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		searchEdt.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}

		});

		back_button.setOnClickListener(this);

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;

			}
		});

		// position indexes straight into list, which holds the same objects the adapter shows.
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact contact = list.get(position);
				controller.goUserDetailActivity(FindFriendsActivity.this, contact);
			}
		});
		
		invateButton.setOnClickListener(this);
		contactLayout.setOnClickListener(this);
		wechatLayout.setOnClickListener(this);
		qrLayout.setOnClickListener(this);
	}

	/**
	 * The adapter holds this same list object, so the handler's clear, addAll and notify calls are
	 * enough to refresh the view.
	 */
	private void setAdapter() {
		list = new ArrayList<Contact>();
		adapter = new FriendsAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	private final int ROW_COUNT = 10;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Delivers every search outcome on the UI thread. Any message except the timeout Runnable
	 * cancels the pending timeout, hides the footer spinner and clears isRequesting.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			this.removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				loadMoreView.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				loadMoreView.setVisibility(View.GONE);
				if (isRequesting == true) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				loadMoreView.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			// Replaces the list with the new rows. An empty result for a key that passes the
			// phone-number check shows the invite panel with that number.
			case 1003:
				list.clear();
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				loadMoreView.setVisibility(View.GONE);
				if(list.size()==0&&ValidateUtils.validatePhoneNumber(key)){
					invateTextView.setText(key);
					invateLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 1004:
				loadMoreView.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Unlike invateTimeout, this sends 1001 unconditionally; the handler then toasts only if a
	 * request is still pending.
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
	 * Clears old rows, shows the footer spinner and hides the invite panel before the request
	 * starts, so stale results never stay on screen.
	 */
	private void getData(final String key) {
		if (NetworkUtils.isNetworkConnected(this)) {
				list.clear();
				adapter.notifyDataSetChanged();
				loadMoreView.setVisibility(View.VISIBLE);
				invateLayout.setVisibility(View.GONE);
			isRequesting = true;
			// Twenty seconds later the timeout clears isRequesting, and any later reply from the
			// worker is discarded.
			myHandler.postDelayed(timeout, 20000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// The worker pauses for one second before the call; the search key and
						// user id are passed unchanged.
						String result = HttpUserService.getSearchFriend(userId, key);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// The rows are collected here and copied into the list by message
							// 1003 on the UI thread, where the adapter is then notified.
							if (code == 2) {
								// Rows sit in result.result. Each needs id, name, imgurl, an int
								// isDoctor and a boolean isFriend; a missing or mistyped field
								// throws, and the whole search becomes a 1002 error.
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								List<Contact> found = new ArrayList<Contact>();
								for(int i=0;i<resArray.length();i++){
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("id"));
									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType(resObj.getInt("isDoctor"));
									data.setFriend(resObj.getBoolean("isFriend"));
									found.add(data);
								}
								msg.obj = found;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting == true) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}

	}
	
	/**
	 * Encodes the text as a UTF-8 QR code of 200 dp each side, rounded to pixels, and shows it in
	 * imageView; empty text draws nothing.
	 */
	public void createQRImage(String url) {   
        try{
        	if (TextUtils.isEmpty(url)) {   
             return;   
        	}
        	DisplayMetrics metric = getResources().getDisplayMetrics();
        	// Adding 0.5 before the cast rounds to the nearest pixel: a density of 1.5 gives
        	// 300.5, which becomes 300 px.
        	final int QR_WIDTH = (int) (200 * metric.density + 0.5f);
        	final int QR_HEIGHT = (int) (200 * metric.density + 0.5f);
           Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();   
           hints.put(EncodeHintType.CHARACTER_SET, "utf-8");   
           BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);  
           // Pixels are stored row by row, so point (x, y) sits at y * width + x; with a width of
           // 300, point (3, 2) is index 603. Set modules become opaque black and all others opaque
           // white.
           int[] pixels = new int[QR_WIDTH * QR_HEIGHT];   
           for (int y = 0; y < QR_HEIGHT; y++) {   
            for (int x = 0; x < QR_WIDTH; x++) {   
             if (bitMatrix.get(x, y)) {   
                 pixels[y * QR_WIDTH + x] = 0xff000000;   
             } else {  
            	 pixels[y * QR_WIDTH + x] = 0xffffffff;   
             }  
            }   
           }   
            
           Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);   
           bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);   
           imageView.setImageBitmap(bitmap);
        } catch (WriterException e){   
             e.printStackTrace();   
         }   
        
    }
}
