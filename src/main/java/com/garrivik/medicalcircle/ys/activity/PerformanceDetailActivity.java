/*
 * Shows one performance record passed in the intent, with author, text, images, attachments and a
 * paged comment list, and lets the user copy the text, post, reply to and delete comments, delete
 * the record, or share it. onCreate reads the record and the user's id, name and avatar from the
 * "config" preferences. dataToView then renders the record, or fetches it with loadData when it
 * lacks a user id. Each network call runs on its own Thread and posts one Message back: comment
 * pages go to myHandler and everything else to defaultHandler. The shared isRequesting flag drops
 * late defaultHandler results after a handled timeout.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.CommentAdapter;
import com.garrivik.adapter.FileAdapter;
import com.garrivik.adapter.GridImagesAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.Comment;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Performance;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.NoScrollGridView;
import com.garrivik.widget.NoScrollListView;
import com.garrivik.widget.pageindicator.JazzyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so onClick can dispatch on view id for the back, send, face, share,
 * delete and comment buttons wired up in setListener.
 */
public class PerformanceDetailActivity extends BaseNotifActivity implements View.OnClickListener {
	private static String TAG = "PerformanceDetailActivity";
	/**
	 * These are what codes handled by defaultHandler. The handlers also use literal codes: 1000
	 * for no network, 1001 for timeout, 1002 for an exception in msg.obj, and 1004 for error text
	 * in msg.obj, which is each worker thread's default. 1003 is a loaded comment page on
	 * myHandler.
	 */
	private static final int MSG_DELETE_SUCCESS = 1;
	private static final int MSG_ADD_COMMENT_SUCCESS = 2;
	private static final int MSG_DELETE_COMMENT_SUCCESS = 3;
	private static final int MSG_SHARE_SUCCESS = 4;
	private static final int PER_MSG_SUCCESS = 5;
	
	private View loading_layout;
	private LinearLayout lay_content;
	private ImageView img;
	private TextView name, content, time;
	private Button back_button, right_button, delete_btn, comment_btn;
	private NoScrollListView listView, fileListView ;
	private TextView foot_more ;//分页设置
    private ProgressBar foot_progress ;//分页设置
    private View loadMoreView ;//分页设置
	/**
	 * Shared by every request. It is set true when a request starts and, in defaultHandler, set
	 * false after each plain message, so a worker that finishes after a handled timeout finds it
	 * false and sends nothing.
	 */
	private boolean isRequesting=true;
	/**
	 * True between onResume and onPause; showToast shows nothing while it is false.
	 */
	private boolean isResume = false;
	private ProgressDialog dialog;
	private FileAdapter fileAdapter ;
	private NoScrollGridView imageGridView ;
	private GridImagesAdapter imageAdapter ;
	private CommentAdapter adapter;
	private Performance data ;
	private WindowManager.LayoutParams params;
	private InputMethodManager imm;//隐藏键盘用
	private LinearLayout chat_layout;
	private EditText chat_edit;
	private Button send_button;
	private ImageButton face_button;
	private ClientController controller;
    private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private FaceFragment fragment_face;
	private String userId, userName, userImg;
	
	/**
	 * start and end are the zero-based first and last rows of the next comment page, and the page
	 * number sent is start/ROW_COUNT+1. Starting at 0 and 9, page 1 is requested; each success
	 * then moves them to 10 and 19, then 20 and 29, and so on.
	 */
	private int totalCount = 0;//评论记录总数
    private final int ROW_COUNT = 10;//每页显示记录数
    private int start = 0; //页头
    private int end = ROW_COUNT-1; //页尾
    /**
     * Backs the CommentAdapter. It gains rows from myHandler (1003) and from defaultHandler (added
     * or deleted comments), in both cases on the UI thread.
     */
    private List<Comment> list = new ArrayList<Comment>();//留言数据
    
    private JazzyViewPager.TransitionEffect[] mEffects = { 
			JazzyViewPager.TransitionEffect.Standard, 
			JazzyViewPager.TransitionEffect.Tablet,
			JazzyViewPager.TransitionEffect.CubeIn, 
			JazzyViewPager.TransitionEffect.CubeOut,
			JazzyViewPager.TransitionEffect.FlipVertical,
			JazzyViewPager.TransitionEffect.FlipHorizontal,
			JazzyViewPager.TransitionEffect.Stack, 
			JazzyViewPager.TransitionEffect.ZoomIn,
			JazzyViewPager.TransitionEffect.ZoomOut, 
			JazzyViewPager.TransitionEffect.RotateUp,
			JazzyViewPager.TransitionEffect.RotateDown, 
			JazzyViewPager.TransitionEffect.Accordion 
	};
    String[] array = null;
    
    /**
     * Matches the shortest bracketed run of non-whitespace characters;
     * convertNormalStringToSpannableString turns matching face keys into images.
     */
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters. The image loader must exist before dataToView displays the
		// avatar, and initViews must run before setListener, setAdapter and dataToView, which all
		// use the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_performance_detail);
		CommonApp.getInstance().addActivity(this);
		this.controller = ClientController.getController(getApplicationContext());
		// The record must be passed under "data", and its image list is read at once, so getImgs
		// must return a list here.
		data = (Performance) getIntent().getSerializableExtra("data");
    	array = data.getImgs().toArray(new String[0]);
    	userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		userName = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
		userImg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
		initImageLoader(this);
		
		initViews();
		setListener();
		setAdapter();
		dataToView();
		
		
	}
	
	/**
	 * Builds the avatar display options: corners rounded by 32 dp converted to pixels, ic_personal
	 * shown while loading, for an empty URI and on failure, and caching in memory and on disc.
	 */
	private void initImageLoader(Context context) {
		this.imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 32)))
				.showStubImage(R.drawable.ic_personal).showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
	}
	
	
	/**
	 * Binds the comment list and the record's own image and attachment lists. dataToView calls it
	 * again, so the adapters are rebuilt after loadData has filled the record's lists.
	 */
	private void setAdapter() {
		adapter = new CommentAdapter(this, list, 1);
		listView.setAdapter(adapter);
		
		fileAdapter = new FileAdapter(this, data.getAttachments());
		fileListView.setAdapter(fileAdapter);
		
		imageAdapter = new GridImagesAdapter(this, data.getImgs());
		imageGridView.setAdapter(imageAdapter);
	}
	
	private void initViews() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		params = getWindow().getAttributes();
		
		right_button = (Button) findViewById(R.id.share_button);
		delete_btn = (Button) findViewById(R.id.delete_btn);
		comment_btn = (Button) findViewById(R.id.comment_btn);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		time = (TextView) findViewById(R.id.time);
		back_button = (Button) findViewById(R.id.back_button);
		
		listView = (NoScrollListView) findViewById(R.id.listView);
		// The footer shows the paging state (loading, no comment, reload) and is disabled so it
		// takes no taps. It is removed once every comment is loaded and added back when the last
		// comment is deleted.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		fileListView = (NoScrollListView) findViewById(R.id.fileListView);
		imageGridView = (NoScrollGridView) findViewById(R.id.imageGridView);
		
		chat_layout = (LinearLayout) findViewById(R.id.chat_layout);
		send_button = (Button) findViewById(R.id.send_button);
		face_button = (ImageButton) findViewById(R.id.face_button);
		chat_edit = (EditText) findViewById(R.id.chat_edit);
		// The face panel writes into chat_edit. It starts hidden, as does the comment input bar,
		// which the comment button reveals.
		fragment_face = (FaceFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_face);
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(chat_edit);
		chat_layout.setVisibility(View.GONE);
		
		this.loading_layout = findViewById(R.id.loading_layout);
		this.lay_content = (LinearLayout) findViewById(R.id.lay_content);
		// The content stays hidden behind the loading view until dataToView has a record with a
		// user id.
		this.lay_content.setVisibility(View.GONE);
		this.loading_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A non-empty user id marks the record as complete. In that case the views are filled, the
	 * share button is shown to the record's user or writer, the adapters are rebound and the
	 * comment pages are fetched. Otherwise the record is fetched by id, and on PER_MSG_SUCCESS
	 * this method runs again and takes the first branch.
	 */
	private void dataToView() {
		if(!TextUtils.isEmpty(data.getUserId())) {
			loading_layout.setVisibility(View.GONE);
			lay_content.setVisibility(View.VISIBLE);
			String userImg = data.getWriterImg();
	    	if(!TextUtils.isEmpty(userImg)) {
	    		
	    	}
	    	// The writer image is a relative path appended to a fixed host; the options from
	    	// initImageLoader supply the placeholder and the rounding.
	    	imageLoader.displayImage("http://files.example/"+data.getWriterImg(), img, options);
	    	name.setText(data.getWriterName());
	    	// Bracketed face tokens in the text are shown as inline images.
	    	content.setText(convertNormalStringToSpannableString(data.getContent()));
	    	time.setText(data.getTime());
	    	// Sharing is offered only when the current user id equals the record's user id or
	    	// writer id.
	    	if(userId.equals(data.getUserId())||userId.equals(data.getWriterId())) {
	    		this.right_button.setVisibility(View.VISIBLE);
	    	}
	    	setAdapter();
	    	getData();
		} else {
			lay_content.setVisibility(View.GONE);
			loading_layout.setVisibility(View.VISIBLE);
			this.right_button.setVisibility(View.GONE);
			loadData();
		}
		
	}
	
	/**
	 * Offers a single copy item, so which 0 copies the current text of the content view to the
	 * clipboard and confirms with a toast.
	 */
	private void showMenuDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(which == 0) {
					String contextStr = content.getText().toString();
					int sdkInt = Build.VERSION.SDK_INT;
					// Above API level 11 the android.content clipboard class is used, otherwise
					// the older android.text one; both are handed the same plain string.
					if (sdkInt > 11) {
						android.content.ClipboardManager copy = (android.content.ClipboardManager) PerformanceDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(contextStr);
					} else if (sdkInt <= 11) {
						android.text.ClipboardManager copyL = (android.text.ClipboardManager) PerformanceDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
						copyL.setText(contextStr);
					}
					Toast.makeText(PerformanceDetailActivity.this, PerformanceDetailActivity.this.getString(R.string.copy_tip), Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Long-pressing the content opens the copy menu; returning false leaves the event unconsumed.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			PerformanceDetailActivity.this.showMenuDialog();
			return false;
		}
	};
	
	private void setListener() {
		back_button.setOnClickListener(this);
		delete_btn.setOnClickListener(this);
		comment_btn.setOnClickListener(this);
		send_button.setOnClickListener(this);
		face_button.setOnClickListener(this);
		right_button.setOnClickListener(this);
		content.setOnLongClickListener(onLongClickListener);
		// Tapping a grid image opens the multi-image preview over the record's full image list,
		// starting at the tapped position.
		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				controller.goImageMulPreviewActivity2(PerformanceDetailActivity.this, data.getImgs(), position);
	        }
	    });
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map straight to the record's attachment list, since this list view
				// gets no header or footer.
				Attachment attachment = data.getAttachments().get(position);
				controller.goFileDetailActivity(PerformanceDetailActivity.this, attachment);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		
		// While the window's soft input mode is SOFT_INPUT_STATE_VISIBLE and the face panel is
		// showing, back hides the panel and consumes the key. Otherwise returning false lets the
		// edit text handle the key as usual.
		chat_edit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isChange = false;
				if(keyCode == KeyEvent.KEYCODE_BACK && params.softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
					if(fragment_face.getView().getVisibility()==View.VISIBLE) {
						fragment_face.getView().setVisibility(View.GONE);
						isChange = true;
					}
				}
				return isChange;
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes the activity; the event is still passed on to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	finish();
        }
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.send_button: {
			// The keyboard is hidden first. Empty input only gets a toast; otherwise the face
			// panel is hidden and the comment is posted.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			String content = this.chat_edit.getText().toString();
			if(TextUtils.isEmpty(content)) {
				showToast(getString(R.string.content_is_null));
			} else {
				this.fragment_face.getView().setVisibility(View.GONE);
				doAddComment(content);
			}
			break;
		} case R.id.face_button: {
			// Toggles the face panel. Showing it first hides the keyboard, then blocks the UI
			// thread for 80 ms before making the panel visible.
			if(this.fragment_face.getView().getVisibility()==View.VISIBLE) {
				this.fragment_face.getView().setVisibility(View.GONE) ;
			} else {
				imm.hideSoftInputFromWindow(this.chat_edit.getWindowToken(), 0);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.fragment_face.getView().setVisibility(View.VISIBLE);
			}
			break;
		} case R.id.share_button: {
			// Starts contact selection with an empty preselection; the chosen contacts come back
			// through onActivityResult and go to doShare.
			ArrayList<Contact> selects = new ArrayList<Contact>();
			controller.goContactSelectActivity(this, selects, getString(R.string.per_share));
			break;
		} case R.id.delete_btn: {
			showDeleteDialog();
			break;
		} case R.id.comment_btn: {
				// Toggles the comment bar; hiding the bar also hides the face panel.
				if(this.chat_layout.getVisibility()!=View.VISIBLE) {
					this.chat_layout.setVisibility(View.VISIBLE);
				} else {
					this.fragment_face.getView().setVisibility(View.GONE);
					this.chat_layout.setVisibility(View.GONE);
				}
			break;
		}
		}
	}
	
	/**
	 * The record is deleted only after the positive button; cancel just closes the dialog.
	 */
	private void showDeleteDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_delete_performance);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelete();
			}
		});
		builder.show();
	}
	
	/**
	 * Toasts use the application context and are dropped while the activity is not resumed, so
	 * results that arrive in the background stay silent.
	 */
	private void showToast(String text) {
		if(this.isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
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

	/**
	 * Requests the page at start. A 30 s timeout is posted on myHandler, and any message that
	 * reaches myHandler cancels it. The thread sends 1003 with the parsed page, 1002 with the
	 * exception, or 1004 when the reply is null or its code is not 2. Without a network nothing is
	 * sent and the footer stays as it is.
	 */
	private void getData() {
		if(NetworkUtils.isNetworkConnected(this)) {
			this.isRequesting = true;
			this.myHandler.postDelayed(timeout, 30*1000);
			new Thread(){
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// With ROW_COUNT 10 and start 20, this asks for page 3 with a page size of
						// 10.
						String result = HttpDoctorService.getComment(data.getId(), String.valueOf(start/ROW_COUNT+1),String.valueOf(ROW_COUNT));
						if(result != null) {
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2) {
					        	// total is the server's comment count, and myHandler compares it
					        	// with start to decide whether more pages remain.
					        	totalCount = obj.getJSONObject("result").getInt("total");
					        	JSONArray resArray = obj.getJSONObject("result").getJSONArray("reportList");
					        	List<Comment> page = new ArrayList<Comment>();
					        	for(int i=0; i<resArray.length(); ++i) {
					        		JSONObject resObj = resArray.getJSONObject(i);
					        		Comment data = new Comment();
					        		data.setId(resObj.getString("id"));
					        		data.setUid(resObj.getString("writer_id"));
					        		data.setName(resObj.getString("writer_name"));
					        		data.setImg(resObj.getString("writer_img"));
					        		data.setTime(resObj.getString("d_time"));
					        		data.setComment(resObj.getString("content"));
					        		page.add(data);
					        	}
					        	// The window moves forward one page only on success, so after a
					        	// failure start still points at the page that failed.
					        	start = end + 1;
								end = end + ROW_COUNT;
					        	msg.obj = page;
					        	msg.what = 1003;
							}
						}
			        	
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					PerformanceDetailActivity.this.myHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch(msg.what) {
			case 1000: {
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			} case 1001: {
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			} case 1002: {
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			} case 1003: {
				// The page is appended and loading continues by itself: while totalCount is above
				// start, the next getData runs at once. With 25 comments, pages 1 to 3 move start
				// to 10, 20 and 30, and at 30 the footer is removed.
				list.addAll((List<Comment>) msg.obj);
				adapter.notifyDataSetChanged();
				// An empty first page leaves the footer in place with the no-comment text.
				if(list.size()==0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				} else {
					if(totalCount<=start) {
						listView.removeFooterView(loadMoreView);
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
						getData();
					}
				}
				// Share visibility is recomputed from the same user id or writer id test that
				// dataToView uses.
				if(userId.equals(data.getUserId())||userId.equals(data.getWriterId())) {
		    		right_button.setVisibility(View.VISIBLE);
		    	} else {
		    		right_button.setVisibility(View.GONE);
		    	}
				break;
			} case 1004: {
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			}
			}
		}
	};
	
	/**
	 * The timeout for getData. It reaches myHandler as 1001, which resets the footer to the reload
	 * text.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Returns "" for null input. Otherwise each EMOTION_URL match that is under 8 characters and
	 * is a key of the client's face map is covered by an ImageSpan of the mapped drawable
	 * resource; all other text is left as it is.
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		CharSequence sequence;
        if (message == null) {
            sequence = "";
            return sequence;
        }
        String hackTxt;
        // Text that starts with "[" and ends with "]" gets a trailing space, so a span on the
        // final token does not reach the end of the text.
        if (message.startsWith("[") && message.endsWith("]")){
            hackTxt = message+" ";
        }else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);
        sequence = (CharSequence)value;
        Matcher localMatcher = EMOTION_URL.matcher(sequence);
        while (true) {
            if (!localMatcher.find())
                break;
            String str2 = localMatcher.group(0);
            int k = localMatcher.start();
            int m = localMatcher.end();
            // The length m - k includes both brackets: "[abcde]" is 7 characters and may be
            // replaced, while "[abcdef]" is 8 and is left as text.
            if (m - k < 8){
            	if (this.controller.getClientContext().getFaceMap().containsKey(str2)) {
            		int face  = (Integer) controller.getClientContext().getFaceMap().get(str2);
            		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), face);
            		if(bitmap != null){
            			// Alignment 1 is DynamicDrawableSpan.ALIGN_BASELINE and flag 33 is
            			// Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed next to the image does
            			// not join the span. A resource that fails to decode leaves the token as
            			// text.
            			ImageSpan localImageSpan = new ImageSpan(this, bitmap ,1);
            			value.setSpan(localImageSpan, k, m, 33);
            		}
            	} 
            }
        }
        
		return sequence;
	}
	
	/**
	 * Replaces the dialog field with a new dialog; every caller passes cancelable false. If the
	 * dialog is cancelled, the pending defaultTimeout is removed, so no timeout message follows.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns whether a dialog was open. Clearing the field makes a second call a no-op that
	 * returns false.
	 */
	private boolean dismissProgressDialog() {
		boolean success;
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
			success = true;
		} else {
			success = false;
		}
		return success;
	}
	
	/**
	 * Posts the comment with the current time and the stored user id, under a non-cancelable
	 * progress dialog and a 20 s timeout. On success the Comment is built locally from the stored
	 * name and avatar plus the server's id. A code other than 2 sends the server's desc as 1004,
	 * and an addPerReport other than 1 keeps the default 1004 text.
	 */
	private void doAddComment(final String comment) {
		if(NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			this.isRequesting = true;
			this.defaultHandler.postDelayed(defaultTimeout, 20*1000);
			new Thread(){
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String time = TimeUtils.fromMilliseconds(System.currentTimeMillis()) ;
						String result = HttpDoctorService.addComment(data.getId(), userId, time, comment);
						if(result != null) {
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2){
								if(obj.getJSONObject("result").getInt("addPerReport")==1) {
									Comment temp = new Comment();
									temp.setName(userName);
									temp.setId(obj.getJSONObject("result").getString("id"));
									temp.setUid(userId);
									temp.setImg(userImg);
									temp.setComment(comment);
									temp.setTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
									msg.obj = temp;
									msg.what = MSG_ADD_COMMENT_SUCCESS;
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting) {
						PerformanceDetailActivity.this.defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no network, defaultHandler shows the no-connection toast and no thread is
			// started.
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Deletes the whole record. A perCode of 1 yields MSG_DELETE_SUCCESS, which finishes the
	 * activity with RESULT_OK; any other perCode sends the delete_failure text as 1004.
	 */
	private void doDelete() {
		if(NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.deleting), false);
			this.isRequesting = true;
			this.defaultHandler.postDelayed(defaultTimeout, 20*1000);
			new Thread(){
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(10);
						String result = HttpDoctorService.deletePerformance(data.getId());
						if(result != null) {
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2){
								if(obj.getJSONObject("result").getInt("perCode")==1) {
									msg.what = MSG_DELETE_SUCCESS;
								} else {
									msg.obj = getString(R.string.delete_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting) {
						PerformanceDetailActivity.this.defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Builds the comment menu. Delete appears when the current user owns the record or the
	 * comment, and reply appears when the comment is someone else's, so the dialog always has one
	 * or two items.
	 */
	public void showCommentDialog(final int position) {
		final Comment comment = list.get(position);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		if(userId.equals(data.getUserId())||userId.equals(data.getWriterId())||userId.equals(comment.getUid())) {
			builder.addItem(getString(R.string.delete));
		}
		if(!userId.equals(comment.getUid())){
			builder.addItem(getString(R.string.reply_title));
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which 0 is delete whenever delete was added; otherwise it is the only item,
				// reply. Owning the record but not the comment puts delete at 0 and reply at 1,
				// while owning neither puts reply at 0.
				if(which==0) {
					if(userId.equals(data.getUserId())||userId.equals(data.getWriterId())||userId.equals(comment.getUid())) {
						doDeleteComment(position);
					} else {
						chat_layout.setVisibility(View.VISIBLE);
						// Opens the input bar prefilled with the reply prefix, the author's name
						// and the maohao string.
						chat_edit.setText(getString(R.string.reply_title)+comment.getName()+getString(R.string.maohao));
					}
				} else {
					chat_layout.setVisibility(View.VISIBLE);
					chat_edit.setText(getString(R.string.reply_title)+comment.getName()+getString(R.string.maohao));
				}
				 
				
			}
		});
		builder.show();
	}
	
	/**
	 * Deletes one comment under a non-cancelable progress dialog and a 20 s timeout; position must
	 * be a valid index into list.
	 */
	private void doDeleteComment(final int position) {
		if(NetworkUtils.isNetworkConnected(this)) {
			final Comment target = list.get(position);
			getDefaultProgressDialog(getString(R.string.deleting), false);
			this.isRequesting = true;
			this.defaultHandler.postDelayed(defaultTimeout, 20*1000);
			new Thread(){
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(10);
						// The comment is taken from the list when the request starts. It is removed
						// on the UI thread once the server confirms.
						String result = HttpDoctorService.deleteComment(target.getId());
						if(result != null) {
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code") == 2){
								// A delPerReport of 1 sends the target itself as msg.obj; any
								// other value sends the delete_failure text as 1004.
								if(obj.getJSONObject("result").getInt("delPerReport")==1) {
									msg.obj = target;
									msg.what = MSG_DELETE_COMMENT_SUCCESS;
								} else {
									msg.obj = getString(R.string.delete_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting) {
						PerformanceDetailActivity.this.defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Handles every result except comment pages. Each message first cancels defaultTimeout and
	 * dismisses the progress dialog, then acts on its code.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler defaultHandler = new Handler() {	
		// As with myHandler, the posted defaultTimeout Runnable itself passes through here with
		// what 0. Running it dismisses the progress dialog before
		// the 1001 message it sends is handled, but leaves isRequesting for that message.
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000: {
				showToast(getString(R.string.no_connection));
				break;
			} case 1001: {
				if(isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			} case 1002: {
				// The obj of a 1002 message is the exception caught in the worker thread, and its
				// message is appended to the toast.
				showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			} case 1004: {
				if(msg.obj!=null) {
					showToast((String)msg.obj);
				}
				break;
			} case MSG_DELETE_SUCCESS: {
				toast(getString(R.string.delete_success));
				setResult(RESULT_OK);
				finish();
				break;
			} case MSG_ADD_COMMENT_SUCCESS: {
				chat_edit.setText("");
				// The new comment goes to the top of the list and the input is cleared; totalCount
				// and the page window are left unchanged.
				list.add(0, (Comment) msg.obj);
				adapter.notifyDataSetChanged();
				if(list.size()==0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				} else {
					if(totalCount<=start) {
						listView.removeFooterView(loadMoreView);
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}
				}
				break;
			} case MSG_DELETE_COMMENT_SUCCESS: {
				toast(getString(R.string.delete_success));
				// Removes, by equals, the Comment captured in doDeleteComment. If the list is now
				// empty, the footer, which may have been removed after the last page, is added
				// back with the no-comment text.
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				if(list.size()==0) {
					listView.addFooterView(loadMoreView);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				} else {
					if(totalCount<=start) {
						listView.removeFooterView(loadMoreView);
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}
				}
				break;
			} case MSG_SHARE_SUCCESS: {
				toast(getString(R.string.share_success));
				break;
			} case PER_MSG_SUCCESS: {
				// loadData has filled the record, so dataToView now sees a user id and renders it.
				loading_layout.setVisibility(View.GONE);
				lay_content.setVisibility(View.VISIBLE);
				dataToView();
				break;
			}
			}
			if(msg.getCallback() == null) {
				isRequesting = false;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 6 carries the selected contacts under "selects", and only RESULT_OK
		// triggers a share.
		switch(requestCode) {
		case 6: {
			if(resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Contact> tempList = (ArrayList<Contact>) intent.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		} 
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * The timeout for defaultHandler requests; its 1001 shows the timeout toast only while
	 * isRequesting is still true.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Shares the record as a chat message to each chosen contact, under a progress dialog and a 30
	 * s timeout.
	 */
	private void doShare(final ArrayList<Contact> tempList) {
		if(NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			this.isRequesting = true;
			this.defaultHandler.postDelayed(defaultTimeout, 30*1000);
			new Thread(){
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String userName = getSharedPreferences("config", MODE_PRIVATE).getString("nickname", "");
						String headImg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
						
						MessageDB messageDB = new MessageDB(getApplicationContext());
						SessionDB sessionDB = new SessionDB(getApplicationContext());
						for(Contact temp : tempList){
							//更新会话
							Session session = sessionDB.get(userId, temp.getId(), 0);
							if(session==null){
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
							item.setType(19);
							// The send time is shifted by the client's getErrorTime offset. income
							// false and the sender fields carry the current user's id, name and
							// avatar, and the record id travels in extra.
							item.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(userName);
							item.setImg(headImg);
							item.setMsg(String.format(getString(R.string.share_per_format), userName, data.getTime()));
							item.setExtra(data.getId());
							//更新数据库
							messageDB.insert(item);
							//更新会话
							session.setMsg(item.getMsg());
							// The session stores the message text as its latest message and is
							// saved before the message goes out over HTTP. An exception at any
							// contact ends the loop, and the contacts already handled stay done.
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);
							//发送网络
							HttpMessageService.sendMessage(getApplicationContext(), session, item);
						}
						// Success is reported once the loop ends, including when the contact list
						// is empty.
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting) {
						PerformanceDetailActivity.this.defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Fetches the full record by id, with a 20 s timeout but no progress dialog. The fields of the
	 * first entry in "case" are copied into data on the worker thread, and its files are appended
	 * to the record's image and attachment lists. A findPerById other than 1 keeps the default
	 * 1004 text.
	 */
	private void loadData() {
		if(NetworkUtils.isNetworkConnected(this)) {
			this.isRequesting = true;
			this.defaultHandler.postDelayed(defaultTimeout, 20*1000);
			new Thread(){
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpDoctorService.findPerById(data.getId());
						if(result != null) {
							JSONObject jo = new JSONObject(result);
							if(jo.getInt("code") == 2){
								if(jo.getJSONObject("result").getInt("findPerById")==1){
									JSONObject resObj = jo.getJSONObject("result").getJSONArray("case").getJSONObject(0);
									
									data.setId(resObj.getString("id"));
									data.setUserId(resObj.getString("user_id"));
									data.setUserName(resObj.getString("user_name"));
									data.setUserImg(resObj.getString("user_img"));
									data.setWriterId(resObj.getString("writer_id"));
									data.setWriterName(resObj.getString("writer_name"));
									data.setWriterImg(resObj.getString("writer_img"));
									data.setTime(resObj.getString("d_time"));
									data.setContent(resObj.getString("content"));
									
									JSONArray filesArray = resObj.getJSONObject("casefile").getJSONArray("files");
									for(int j=0; j<filesArray.length(); ++j) {
										JSONObject fileObj = filesArray.getJSONObject(j);
										int type = fileObj.getInt("type");
										// type 0 is an image, everything else is an attachment
										if(type==0) {
											data.getImgs().add(fileObj.getString("url"));
										} else {
											Attachment attachment = new Attachment();
											attachment.setType(type);
											attachment.setUrl(fileObj.getString("url"));
											attachment.setName(fileObj.getString("file_name"));
											attachment.setSize(fileObj.getLong("size"));
											data.getAttachments().add(attachment);
										}
									}
									
									msg.what = PER_MSG_SUCCESS;
								}
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if(isRequesting) {
						PerformanceDetailActivity.this.defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}
}
