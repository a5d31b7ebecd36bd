/*
 * Shows one medical record passed in as the "data" intent extra, with its images, attachments and
 * paged comments, and lets the viewer copy its text, comment or reply, delete comments or the
 * record, and share it with chosen contacts. If the record arrives without a user id, loadData
 * first fetches the full record, and its handler calls dataToView again to fill the views. Each
 * network call runs on a new worker thread and reports back through one of three Handlers:
 * myHandler for comment pages, defaultHandler for add, delete and share, and loadHandler for the
 * record load. Each handler is paired with a delayed timeout Runnable that it cancels when a
 * result arrives. The codes are shared: 1000 means no network, 1001 timeout, 1002 exception, 1003
 * success with data, and 1004 a failure whose text is in msg.obj. The isRequesting flag is shared
 * by all of them and is cleared after every handled message.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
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
import com.garrivik.bean.MedicalRecord;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.JsonUtils;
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
 * Implements OnClickListener itself, so the one onClick switch handles every button registered in
 * setListener, keyed by view id.
 */
public class MedicalRecordDetailActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = "MedicalRecordDetailActivity";
	private ClientController controller;
	private MedicalRecord data;
	private Button right_button, back_button, comment_btn, delete_btn,
			bottom_button, send_button;
	private ImageView img,report_imageView;
	private TextView name, content, time, foot_more;
	/**
	 * Shared by comment paging, the record load and the add, delete and share actions. It starts
	 * true, and each handler sets it false after dispatching any message. The worker threads other
	 * than getData send their result only while it is still true, so a result that arrives after
	 * the timeout message was handled is dropped.
	 */
	private boolean isRequesting = true;
	/**
	 * Set in onResume and cleared in onPause; showToast shows nothing while it is false, so
	 * results handled in the background stay silent.
	 */
	private boolean isResume = false;
	/**
	 * Total comment count from the server's result.total, rewritten with every page; it is
	 * compared with start to decide whether more pages remain.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	private int start = 0;// 开始取数据的起始位置
	/**
	 * Last offset of the current page, 9 at first with ROW_COUNT 10. After each page getData moves
	 * start to end + 1 and end up by ROW_COUNT, so the page number sent, start / ROW_COUNT + 1,
	 * runs 1, 2, 3.
	 */
	private int end = start + ROW_COUNT - 1;
	/**
	 * Sent by loadData when the server's findCaseById is not 1. Its value 0 is also the what of a
	 * Runnable posted with postDelayed, which is why loadHandler returns early on callback
	 * messages.
	 */
	public static final int MSG_NOT_EXIST = 0;
	private ProgressBar foot_progress,loadingProgressBar;
	private List<Comment> list = new ArrayList<Comment>();
	private CommentAdapter adapter;
	private FileAdapter fileAdapter;
	private GridImagesAdapter imageAdapter;
	private View loadMoreView;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Progress dialog of the current defaultHandler request; null when none is showing, because
	 * dismissProgressDialog clears it.
	 */
	private ProgressDialog dialog;
	private NoScrollListView listView;
	private NoScrollGridView imageGridView;
	private NoScrollListView fileListView;
	/**
	 * what codes for defaultHandler; they sit below the shared 1000 to 1004 range, so the two sets
	 * do not overlap.
	 */
	private final static int MSG_DELETE_SUCCESS = 1;
	private final static int MSG_ADD_COMMENT_SUCCESS = 2;
	private final static int MSG_DELETE_COMMENT_SUCCESS = 3;
	private final static int MSG_SHARE_SUCCESS = 4;

	private InputMethodManager imm;
	private ImageButton face_button;
	private EditText chat_edit;
	private FaceFragment fragment_face;
	/**
	 * Window attributes read once in initViews; the chat field's key listener checks their
	 * softInputMode before letting Back close the face panel.
	 */
	private WindowManager.LayoutParams params;
	private String userId, userName, userImg;
	private LinearLayout chat_layout;
	private TextView loadingTextView;
	private View contentLayout, loadingLayout,empty;
	private   JazzyViewPager.TransitionEffect[] mEffects = {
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
	        JazzyViewPager.TransitionEffect.Accordion, };
	/**
	 * Set only after a comment is deleted; the back key and the back button then return RESULT_OK
	 * to the caller.
	 */
	private boolean isModify = false;
	/**
	 * Matches the shortest run of non-space characters inside square brackets, such as [abc], as a
	 * face token; convertNormalStringToSpannableString replaces the known tokens with images.
	 */
	public  static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]"); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_record_detail);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		Intent intent = getIntent();
		data = (MedicalRecord) intent.getSerializableExtra("data");
		array = data.getImgs().toArray(new String[0]);
		  userId = getSharedPreferences("config", 0).getString("userid", "");
		  userName = getSharedPreferences("config", 0).getString("nickname", "");
		  userImg = getSharedPreferences("config", 0).getString("headimg", "");
		initImageLoader(this);
		initViews();
		setListener();
		dataToView();
	}

	/**
	 * Options for the writer's avatar: corners rounded by 32 dp, and the ic_personal drawable
	 * shown while loading, for an empty URI and on failure. Images are cached in memory and on
	 * disc.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								32)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * An empty user id marks an incomplete record: the loading layout is shown and loadData
	 * fetches the record, and a successful load calls this method again. Otherwise the header and
	 * adapters are filled. Type 1 is shown as a hospital report, with comments and deleting hidden
	 * and the bottom button shown only to the record's own user. Any other type shows its text
	 * with face images and starts loading comment pages.
	 */
	private void dataToView() {
		if (TextUtils.isEmpty(data.getUserId())) {
			contentLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			right_button.setVisibility(View.GONE);
			loadData();
		} else {
			loadingLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			imageLoader.displayImage(
					"http://files.example/" + data.getWriterImg(), img,
					options);
			name.setText(data.getWriterName());
			time.setText(data.getTime());
			// Sharing is offered to the record's user and to its writer.
			if (userId.equals(data.getUserId())||userId.equals(data.getWriterId())) {
				right_button.setVisibility(View.VISIBLE);
			}
			setAdapter();
			if (data.getType() == 1) {
				content.setText(String.format(
						getString(R.string.from_hospital_report),
						data.getContent()));
				comment_btn.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				delete_btn.setVisibility(View.GONE);
				if (userId.equals(data.getUserId())) {
					bottom_button.setVisibility(View.VISIBLE);
				}
				report_imageView.setVisibility(View.VISIBLE);
			} else {
				report_imageView.setVisibility(View.GONE);
				content.setText(convertNormalStringToSpannableString(data.getContent()));
				getData();
			}
		}
	}
	
	/**
	 * Builds the comment, file and image adapters. The comment adapter is given list, which
	 * myHandler and defaultHandler change before calling notifyDataSetChanged.
	 */
	private void setAdapter() {
		adapter = new CommentAdapter(this, list, 0);
		listView.setAdapter(adapter);
		fileAdapter = new FileAdapter(this, data.getAttachments());
		fileListView.setAdapter(fileAdapter);
		imageAdapter = new GridImagesAdapter(this, data.getImgs());
		imageGridView.setAdapter(imageAdapter);
	}

	/**
	 * The retry text in the loading layout and the comment footer's text both use the id
	 * listview_foot_more; only the loading layout's copy gets the click listener. The footer is
	 * added here, before setAdapter runs, which older ListView versions require. The face panel
	 * starts hidden and is handed chat_edit through setMsgEt.
	 */
	private void initViews() {
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		empty = findViewById(R.id.empty);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		params = this.getWindow().getAttributes();
		delete_btn = (Button) findViewById(R.id.delete_btn);
		comment_btn = (Button) findViewById(R.id.comment_btn);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		content = (TextView) findViewById(R.id.content);
		time = (TextView) findViewById(R.id.time);
		right_button = (Button) findViewById(R.id.right_button);
		back_button = (Button) findViewById(R.id.back_button);
		listView = (NoScrollListView) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		fileListView = (NoScrollListView) findViewById(R.id.fileListView);
		imageGridView = (NoScrollGridView) findViewById(R.id.imageGridView);
		chat_layout = (LinearLayout) findViewById(R.id.chat_layout);
		send_button = (Button) findViewById(R.id.send_button);
		face_button = (ImageButton) findViewById(R.id.face_button);
		chat_edit = (EditText) findViewById(R.id.chat_edit);
		fragment_face = (FaceFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_face);
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(chat_edit);
		chat_layout.setVisibility(View.GONE);
		bottom_button = (Button) findViewById(R.id.bottom_button);
		report_imageView = (ImageView) findViewById(R.id.report_imageView);
	}

	

	/**
	 * Opens the copy menu on a long press of the record text. Returning false leaves the event
	 * unconsumed.
	 */
	private View.OnLongClickListener onLongClickListener=new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View arg0) {
			showMenuDialog();
			return false;
		}
		
	};
	/**
	 * Offers one item, so which 0 is always copy. The text of content goes to the clipboard as
	 * plain text, with face images given as their bracket tokens, because ImageSpan does not
	 * change the underlying characters.
	 */
	private void showMenuDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		  builder.addItem(getString(R.string.copy)); 
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					String contextStr = content.getText().toString();
					// API levels above 11 use the content ClipboardManager and the rest the older
					// text one; both receive the same string.
					final int sdk = Build.VERSION.SDK_INT;
					if (sdk > 11) {
					     android.content.ClipboardManager copy = (android.content.ClipboardManager) MedicalRecordDetailActivity.this
					       .getSystemService(Context.CLIPBOARD_SERVICE);
					     copy.setText(contextStr);
					    } else if (sdk <= 11) {
					     android.text.ClipboardManager copyL = (android.text.ClipboardManager) MedicalRecordDetailActivity.this
					       .getSystemService(Context.CLIPBOARD_SERVICE);
					     copyL.setText(contextStr);
					    }
					Toast.makeText(MedicalRecordDetailActivity.this, getString(R.string.copy_tip), Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}

	/**
	 * The image grid opens a multi-image preview at the tapped index. The file list opens the
	 * attachment at the tapped position in data.getAttachments.
	 */
	private void setListener() {
		bottom_button.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		right_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		delete_btn.setOnClickListener(this);
		comment_btn.setOnClickListener(this);
		send_button.setOnClickListener(this);
		face_button.setOnClickListener(this);
		content.setOnLongClickListener(onLongClickListener);
		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				controller.goImageMulPreviewActivity2(MedicalRecordDetailActivity.this, data.getImgs(),position);
			}
		});
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Attachment  attachment=data.getAttachments().get(position);
				controller.goFileDetailActivity(MedicalRecordDetailActivity.this, attachment);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past list.size belong to the footer row and are ignored.
				if(position<list.size()){
				showCommentDialog(position);
				}
			}
		});
		chat_edit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isConsumed = false;
				// Back is consumed only when the window's soft input mode is STATE_VISIBLE and the
				// face panel is showing; it then just hides the panel and the activity stays open.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						&& fragment_face.getView().getVisibility() == View.VISIBLE) {
					fragment_face.getView().setVisibility(View.GONE);
					isConsumed = true;
				}
				return isConsumed;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(isModify){
			   setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			if(isModify){
				   setResult(RESULT_OK);
				}
			finish();
			break;
		case R.id.send_button:
			// The keyboard is hidden before the empty check, so even an empty send closes it.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			String content = chat_edit.getText().toString();
			if(TextUtils.isEmpty(content)){
				showToast(getString(R.string.content_is_null));
				return;
			}
			fragment_face.getView().setVisibility(View.GONE);
			doAddComment(content);
			break;
		case R.id.face_button:
			if (fragment_face.getView().getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
			} else {
				// Hides the keyboard and blocks the UI thread for 80 ms before showing the face
				// panel.
				imm.hideSoftInputFromWindow( chat_edit.getWindowToken(), 0);  
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				fragment_face.getView().setVisibility(View.VISIBLE);
			}
			break;
		case R.id.right_button:
			// An empty selection list is passed in. onActivityResult shares the record with the
			// contacts returned under "selects" for request code 6.
			ArrayList<Contact> selects=new ArrayList<Contact>();
			controller.goContactSelectActivity(this, selects, getString(R.string.share_medical_record));
			break;
		case R.id.delete_btn:
			// Same ownership rule as for showing the share button: only the record's user or its
			// writer may delete it.
			if(!userId.equals(data.getUserId())&&!userId.equals(data.getWriterId())){
				toast(getString(R.string.not_allow_delete));
				return;
			}
			showDeleteDialog();
			break;
		case R.id.comment_btn:
			if (chat_layout.getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
				chat_layout.setVisibility(View.GONE);
			} else {
				chat_layout.setVisibility(View.VISIBLE);
			}
			break;
		// This id belongs to the loading layout's retry text, which loadHandler sets to
		// click_reload after a failed load. The click is ignored while a request is running.
		case R.id.listview_foot_more:
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				loadData();
			}
			break;
		}

	}

	/**
	 * Cancel only closes the dialog; OK starts doDelete.
	 */
	private void showDeleteDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_delete_case);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDelete();
					}
				});
		builder.show();
	}

	/**
	 * Shows a long toast on the application context, and nothing between onPause and onResume.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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
	 * Fetches the page that begins at start, ROW_COUNT rows long, on a worker thread after a 1 s
	 * pause, with a 30 s timeout posted to myHandler. Without a network no message is sent. With a
	 * total of 25, pages 1, 2 and 3 are fetched in turn, because myHandler calls this again while
	 * totalCount exceeds start. After page 3, start is 30 and the footer is removed.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Defaults to 1004 with an error text; only a code 2 reply replaces it with
					// the parsed page as 1003.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpCaseService.getComment(
								data.getId(),
								String.valueOf(start / ROW_COUNT + 1),
								String.valueOf(ROW_COUNT));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								totalCount = obj.getJSONObject("result").getInt(
										"total");
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("reportList");
								List<Comment> page = new ArrayList<Comment>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									// This local Comment shadows the data field only inside the
									// loop.
									Comment data = new Comment();
									data.setId(resObj.getString("id"));
									data.setUid(resObj.getString("writer_id"));
									data.setName(resObj
											.getString("writer_name"));
									data.setImg(resObj.getString("writer_img"));
									data.setTime(resObj.getString("d_time"));
									data.setComment(resObj.getString("content"));
									page.add(data);
								}
								// Offsets advance here on the worker thread before the handler
								// runs, so myHandler already sees the next start when it compares
								// with totalCount.
								start = end + 1;
								end += ROW_COUNT;
								msg.obj = page;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Only the 1003 branch of myHandler reads msg.obj, the page of comments; the
					// text or exception is ignored. This result is sent even if the timeout has
					// already been handled.
					myHandler.sendMessage(msg);
				}
			}.start();
		}

	}

	/**
	 * Returns an empty string for null. Each bracketed token is found in turn. A token spanning
	 * fewer than 8 characters, brackets included, that is a key of the face map is covered by an
	 * ImageSpan of the mapped drawable; longer or unknown tokens stay as text. For example "[abc]"
	 * spans 5 characters and is looked up, while "[abcdefgh]" spans 10 and is skipped.
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		if (message == null) {
			return "";
		}
		String hackTxt;  
        // A text that both starts with [ and ends with ] gets one trailing space before matching,
        // and the returned text keeps that space.
        if (message.startsWith("[")&&message.endsWith("]")) {  
            hackTxt = message + " ";  
        } else {  
            hackTxt = message;  
        }  
        SpannableString value = SpannableString.valueOf(hackTxt);  
  
        Matcher localMatcher = EMOTION_URL.matcher(value);  
  
        while (localMatcher.find()) {  
            String str2 = localMatcher.group(0); 
              
            int k = localMatcher.start();  
  
            int m = localMatcher.end();  
  
            if (m - k < 8) {  
                if (controller.getClientContext().getFaceMap().containsKey(str2)) {  
                    int face = (Integer) controller.getClientContext().getFaceMap().get(str2);  
  
                    // The map value is used as a drawable resource id; a null decode leaves the
                    // token as text.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),  face);  
                    if (bitmap != null) { 
                        ImageSpan localImageSpan = new ImageSpan(this, bitmap,  
                                ImageSpan.ALIGN_BASELINE);  
                        value.setSpan(localImageSpan, k, m,  
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
  
                    }  
                }  
  
            }  
  
        }  
  
        return value;  
	}

	/**
	 * Runs on the main thread. Each dispatch first runs any posted callback and then cancels the
	 * pending 30 s timeout, so any message, a result included, stops it. A posted Runnable arrives
	 * with what 0, which matches no case here but still clears isRequesting. Codes 1000, 1001,
	 * 1002 and 1004 all leave the footer reading rerefresh.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 1003:
				// Appends the page, then takes one of three paths. It shows no_comment when
				// nothing has come back at all, removes the footer once start has reached
				// totalCount, or else requests the next page at once. With a total of 12, start is
				// 10 after page 1, so page 2 is requested; after page 2 start is 20, so the footer
				// goes.
				list.addAll((List<Comment>) msg.obj);
				adapter.notifyDataSetChanged();
				if(list.size()==0){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				}else if (totalCount <= start) {
					listView.removeFooterView(loadMoreView);
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
					getData();
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			}
			isRequesting = false;
		};
	};
	/**
	 * Posted by getData; after 30 s it sends 1001, which myHandler handles like the other
	 * failures.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Replaces dialog with a new ProgressDialog that outside touches never cancel. If it is
	 * cancelable, a back press cancels it together with the pending defaultTimeout. Every caller
	 * here passes false.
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
	 * Returns whether a dialog was showing. The field is nulled, so a second call does nothing.
	 */
	private boolean dismissProgressDialog() {
		boolean showed = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			showed = true;
		}
		return showed;
	}

	/**
	 * Serves doAddComment, doDelete, doDeleteComment and doShare. A message that carries a
	 * callback, such as the posted defaultTimeout, returns after running it, and the timeout's own
	 * 1001 then comes back through here. Any other message cancels the timeout and closes the
	 * progress dialog. After its case it clears isRequesting, so the worker thread of a timed-out
	 * request no longer sends its result.
	 */
	private final Handler defaultHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MSG_DELETE_SUCCESS:
				toast(getString(R.string.delete_success));
				// The caller receives RESULT_OK after the record is deleted.
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_ADD_COMMENT_SUCCESS:
				chat_edit.setText("");
				// The footer is updated by the same rule as for a loaded page, but no further page
				// is requested from here.
				list.add(0, (Comment) msg.obj);
				adapter.notifyDataSetChanged();
				if(list.size()==0){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				}else if (totalCount <= start) {
					listView.removeFooterView(loadMoreView);
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				break;
			case MSG_DELETE_COMMENT_SUCCESS:
				toast(getString(R.string.delete_success));
				// List.remove(Object) drops the first element equal to the target. If the list
				// becomes empty, the footer is added back to show no_comment.
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				if(list.size()==0){
					listView.addFooterView(loadMoreView);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				}else if (totalCount <= start) {
					listView.removeFooterView(loadMoreView);
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// Marks the record as changed, so leaving the activity returns RESULT_OK.
				isModify=true;
				break;
			case MSG_SHARE_SUCCESS:
				toast(getString(R.string.share_success));
				break;
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				// The toast is shown only while the request is still open. The flag is cleared
				// right after, which makes the worker thread drop a late result.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				// msg.obj is the caught exception here, and its message is appended to the text.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			isRequesting = false;
		};
	};
	/**
	 * Posted for 20 s by add and delete and for 30 s by share; it sends 1001 to defaultHandler.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * With a network, shows a non-cancelable sending dialog, posts a 20 s timeout and, after a 1 s
	 * pause, sends the text with the user id and the current client time. Success needs code 2 and
	 * addReport 1. Code 2 with any other addReport keeps the default cannot_connection_server
	 * text, and any other code sends the server's desc. Without a network defaultHandler gets
	 * 1000.
	 */
	private void doAddComment(final String comment) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler
					.postDelayed(defaultTimeout, 20000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpCaseService.addComment(
								data.getId(),
								userId,
								TimeUtils.fromMilliseconds(System
										.currentTimeMillis()), comment);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								int addReport = obj.getJSONObject("result")
										.getInt("addReport");
								if (addReport == 1) {
									Comment  temp=new Comment();
									temp.setName(userName);
									temp.setId(obj.getJSONObject("result").getString("id"));
									temp.setUid(userId);
									temp.setImg(userImg);
									temp.setComment(comment);
									temp.setTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
									// The new comment goes first locally, with the server's id and
									// the client's clock, when MSG_ADD_COMMENT_SUCCESS is handled.
									// start and totalCount are left unchanged.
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
					if (isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Deletes the whole record by its id after a 10 ms pause, with a 20 s timeout. Code 2 with
	 * caseCode 1 sends MSG_DELETE_SUCCESS, which finishes the activity. Any other caseCode gives
	 * delete_failure, and any other code gives the server's desc, both as 1004.
	 */
	private void doDelete() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.deleting), false);
			isRequesting = true;
			defaultHandler
					.postDelayed(defaultTimeout, 20000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(10);
						String result = HttpCaseService.deleteCase(data.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								int caseCode = obj.getJSONObject("result")
										.getInt("caseCode");
								if (caseCode == 1) {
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
					if (isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * The items depend on the viewer. Delete is listed when they own the record, wrote it or wrote
	 * the comment, and Reply when they did not write the comment. So which 0 is Delete whenever
	 * Delete is listed and Reply otherwise, and which 1 can only be Reply. For example, the
	 * record's owner tapping someone else's comment sees Delete then Reply, while a comment's
	 * author who does not own the record sees only Delete.
	 */
	public void showCommentDialog(final int position) {
		final Comment comment=list.get(position);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		if(userId.equals(data.getUserId())||userId.equals(data.getWriterId())||userId.equals(comment.getUid())){
		builder.addItem(getString(R.string.delete));
		}
		if(!userId.equals(comment.getUid())){
		builder.addItem(getString(R.string.reply_title));
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					if(userId.equals(data.getUserId())||userId.equals(data.getWriterId())||userId.equals(comment.getUid())){
						doDeleteComment(position);
					}else{
					chat_layout.setVisibility(View.VISIBLE);
					// Reply opens the input row and fills the box with the reply title, the
					// comment author's name and the maohao string.
					chat_edit.setText(getString(R.string.reply_title) + comment.getName()
					+ getString(R.string.maohao));
					}
				}else{
					chat_layout.setVisibility(View.VISIBLE);
					chat_edit.setText(getString(R.string.reply_title) + comment.getName()
							+ getString(R.string.maohao));
				}
			}
		});
		builder.show();
	}

	/**
	 * Same flow as doDelete, for one comment. Code 2 with delReport 1 sends the Comment itself as
	 * msg.obj so the handler can remove it; other outcomes send text as 1004.
	 */
	private void doDeleteComment(final int postion) {
		if (NetworkUtils.isNetworkConnected(this)) {
			final Comment target = list.get(postion);
			getDefaultProgressDialog(getString(R.string.deleting), false);
			isRequesting = true;
			defaultHandler
					.postDelayed(defaultTimeout, 20000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(10);
						// The comment is taken from the list when the request starts. It is removed
						// on the UI thread once the server confirms.
						String result = HttpCaseService.deleteComment(target.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								int delReport = obj.getJSONObject("result")
										.getInt("delReport");
								if (delReport == 1) {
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
					if (isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Request code 6 with RESULT_OK carries the picked contacts under "selects" and starts
	 * doShare; any other result only reaches the superclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case 6:
			if (resultCode == RESULT_OK) {
				ArrayList<Contact> tempList = (ArrayList<Contact>) intent
						.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	/**
	 * For each picked contact, reuses the type 0 session between the user and that contact or
	 * builds a new one. It stores an outgoing type 13 message whose extra is the record id,
	 * updates and saves the session, then sends the message. The message time is the local clock
	 * plus the client context's error time. Success is reported once for the whole loop. An
	 * exception at any contact stops the loop and reports 1002, with the messages for earlier
	 * contacts already stored and passed to sendMessage.
	 */
	private void doShare(final ArrayList<Contact> tempList) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 30000);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// These locals, read again from preferences, shadow the userName field for
						// the rest of the thread.
						String userName = getSharedPreferences("config",
								Context.MODE_PRIVATE).getString("nickname", "");
						String headImg = getSharedPreferences("config",
								Context.MODE_PRIVATE).getString("headimg", "");
						MessageDB messageDB = new MessageDB(
								getApplicationContext());
						SessionDB sessionDB = new SessionDB(
								getApplicationContext());
						for (Contact temp : tempList) {
							Session session = sessionDB.get(userId,
									temp.getId(), 0);
							if (session == null) {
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
							item.setType(13);
							item.setTime(System.currentTimeMillis()
									+ controller.getClientContext()
											.getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(userName);
							item.setImg(headImg);
							item.setMsg(String
									.format(getString(R.string.share_case_history_format),
											userName, data.getTime()));
							item.setExtra(data.getId());
							messageDB.insert(item);
							session.setMsg(item.getMsg());
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);
							// 发送
							HttpMessageService.sendMessage(
									getApplicationContext(), session, item);
						}
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
						defaultHandler.sendMessage(msg);
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Fetches the full record by id on a worker thread after a 1 s pause, with a 20 s timeout on
	 * loadHandler. On code 2 with findCaseById 1, the first entry of result.case overwrites the
	 * fields of data; type defaults to 0 when absent. Files of type 0 are image URLs and the
	 * others become attachments. Both are appended to the lists already in data, and array is
	 * rebuilt from the images.
	 */
	private void loadData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			loadHandler.postDelayed(loadTimeout, 20000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpCaseService.findCaseById(data.getId());
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							if (jo.getInt("code") == 2) {
								int code = jo.getJSONObject("result").getInt(
										"findCaseById");
								if (code == 1) {
									JSONObject resObj = jo
											.getJSONObject("result")
											.getJSONArray("case")
											.getJSONObject(0);
									data.setId(resObj.getString("id"));
									data.setUserId(resObj.getString("user_id"));
									data.setUserName(resObj
											.getString("user_name"));
									data.setUserImg(resObj
											.getString("user_img"));
									data.setWriterId(resObj
											.getString("writer_id"));
									data.setWriterName(resObj
											.getString("writer_name"));
									data.setWriterImg(resObj
											.getString("writer_img"));
									data.setTime(resObj.getString("d_time"));
									data.setContent(resObj
											.getString("content"));
									data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
									data.setIdcard(JsonUtils.getJSONString(resObj, "idcard"));
									JSONArray filesArray = resObj
											.getJSONObject("casefile")
											.getJSONArray("files");
									for (int j = 0; j < filesArray.length(); j++) {
										JSONObject fileObj = filesArray
												.getJSONObject(j);
										int type = fileObj.getInt("type");
										if (type == 0) {
											data.getImgs().add(fileObj.getString("url"));
										}else{
											Attachment attachment=new Attachment();
											attachment.setType(type);
											attachment.setUrl(fileObj.getString("url"));
											attachment.setName(fileObj.getString("file_name"));
											attachment.setSize(fileObj.getLong("size"));
											data.getAttachments().add(attachment);
										}

									}
									array = data.getImgs().toArray(new String[0]);
										
									msg.what = 1003;
								}else{
									msg.what = MSG_NOT_EXIST;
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
					if (isRequesting)
						loadHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loadHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * The early return on callback messages matters here, because a posted loadTimeout arrives
	 * with what 0, the value of MSG_NOT_EXIST, and would otherwise show the record as missing.
	 * Failures set the retry text to click_reload, and onClick turns a tap on it into another
	 * loadData. 1003 shows the content and calls dataToView with the now filled record.
	 */
	private final Handler loadHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(loadTimeout);
			switch (msg.what) {
			case MSG_NOT_EXIST:
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				toast(getString(R.string.case_not_exist));
				break;
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				dataToView();
				break;
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			isRequesting = false;
		};
	};
	private final Runnable loadTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			loadHandler.sendMessage(msg);
		}
	};
	/**
	 * The record's image URLs as an array, copied from data.getImgs in onCreate and again after a
	 * successful load.
	 */
	String[] array = null;
}
