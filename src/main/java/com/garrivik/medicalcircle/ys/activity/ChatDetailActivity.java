/*
 * Shows the details of the chat session passed in the intent and lets the user change it: a grid
 * of members, the session name and picture, a pin switch, and for type 3 sessions an end time and
 * a check box. The member list is loaded on a worker thread through
 * HttpMessageService.getGroupUser, and the result reaches the UI through myHandler. Create, add,
 * remove, exit, invite and end-time requests each run on their own thread and report through
 * defaultHandler, which also closes the progress dialog. Every such request sets isRequesting and
 * posts a 20 second timeout runnable, and the first message to reach a handler cancels the timeout
 * and clears the flag, so any later result is dropped. The member list ends with two placeholder
 * entries, add and remove, and the grid positions and the shown count rely on them. A changed
 * session is saved locally and returned as the activity result when the user goes back.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garrivik.adapter.PersonAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpConsultService;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.CustomerDatePickerDialog;
import com.garrivik.widget.CustomerTimePickerDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.Switch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天信息
 */
public class ChatDetailActivity extends BaseNotifActivity implements
        OnClickListener {
    protected static final String TAG = ChatDetailActivity.class.getSimpleName();
    
    /**
     * Adapter over list and the session. Its can-remove flag switches the grid between browsing
     * and removal mode, and the item click handler reads that flag to decide what a tap does.
     */
    private PersonAdapter adapter;
    /**
     * Holds the members followed by an add entry and then a remove entry, which only carry a name.
     * The grid click positions (size - 2 and size - 1), the shown count (size - 2) and the insert
     * index for new members all rely on these two trailing entries.
     */
    private List<Contact> list = new ArrayList<Contact>();
    
    private View contentLayout;
    private GridView gridView;
    private View loadingLayout;
    
    private TextView loadingTextView;
    private ProgressBar loadingProgressBar;
    
    private ClientController controller;
    /**
     * Read from the "config" preferences, with an empty string when missing. It is compared with
     * equals against member ids, vipBrId and vipYsId to decide what the user may do.
     */
    private String userId;
    private String userName;
    private String userImg;
    private Session session;
    private Button bottomBtn;
    private Button backBtn;
    private Switch topSwitch;
    private LinearLayout layout01;
    private LinearLayout layout02;
    private CheckBox isVipCheckBox;
    private LinearLayout layout03;
    private LinearLayout layout04;
    private LinearLayout layout05;
    private LinearLayout layout06;
    private LinearLayout layout07;
    private LinearLayout layout08;
    
    private ImageView img;
    private TextView name;
    private TextView count;
    private TextView textView04;
    private TextView textView07;
    /**
     * Success codes handled by defaultHandler. Errors from the worker threads reuse the codes 1000
     * (no network), 1001 (timeout), 1002 (exception) and 1004 (other error), which myHandler
     * shares.
     */
    private static final int MSG_CREATE_SUCCESS = 1;
    private static final int MSG_ADD_SUCCESS = 2;
    private static final int MSG_REMOVE_SUCCESS = 3;
    private static final int MSG_EXIT_SUCCESS = 4;
    private static final int MSG_INVITE_SUCCESS = 5;
    private static final int MSG_SETTIME_SUCCESS = 6;
    
    SessionDB recentDB;
    private DisplayImageOptions options;
    
    /**
     * Set just before each request starts and cleared by whichever handler processes the next real
     * message. Worker threads only send their result while it is still true, so a result that
     * arrives after the timeout message has been handled is dropped. Both handlers share this one
     * flag.
     */
    private boolean isRequesting = false;
    private ProgressDialog dialog;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Filled from the p_id and d_id fields of the first group_detail entry. When both are
     * non-empty, only these two members are marked admin, only they may add or remove members in a
     * type 3 session, and layout08 is shown.
     */
    private String vipBrId;
    private String vipYsId;
    /**
     * When true, pressing back saves the session to SessionDB and returns it with RESULT_OK. It is
     * set by the pin switch, by a returned group info edit and by every load that reads a
     * group_detail entry.
     */
    private boolean isModify = false;
    
    /**
     * These are only tested for emptiness. When both are set, dataToView shows end_time in
     * layout07 for type 3 sessions.
     */
    private String vipStartTime;
    private String vipEndTime;
    private String group_id;
    private String fq_name = null;
    private String fq_user_id = null;
    private String br_name = null;
    private String br_user_id = null;
    private String end_time;
    /**
     * Written by the update_VIPTime worker just before it sends MSG_SETTIME_SUCCESS, so the
     * handler can show the value it has just stored.
     */
    private String end_vip_time;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);
        
        CommonApp.getInstance().addActivity(this);
        
        // The caller must put a Serializable Session under the "session" extra. The extras and the
        // cast are used directly.
        session = (Session) this.getIntent().getExtras().getSerializable("session");
        controller = ClientController.getController(this);
        userId = this.getSharedPreferences("config", 0).getString("userid", "");
        userName = this.getSharedPreferences("config", 0).getString("nickname", "");
        userImg = this.getSharedPreferences("config", 0).getString("headimg", "");
        
        recentDB = new SessionDB(getApplicationContext());
        
        // The rounded corners use a 48dp radius, converted to pixels for this screen. The group
        // icon stands in while the picture loads, when the uri is empty and when loading fails.
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_group)      // 设置图片下载期间显示的图片
        .displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
        .showImageForEmptyUri(R.drawable.ic_group)  // 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.ic_group)       // 设置图片加载或解码过程中发生错误显示的图片  
        .cacheInMemory()                        // 设置下载的图片是否缓存在内存中  
        .cacheOnDisc()                          // 设置下载的图片是否缓存在SD卡中
        .build();                               // 创建配置过得DisplayImageOption对象  
        
        // The order matters here. initViews finds the widgets that setAdapter and setListener use,
        // and getData runs last because its result message touches the adapter and the views.
        initViews();
        setAdapter();
        setListener();
        
        getData();
    }
    
    /**
     * 设置适配器
     */
    private void setAdapter() {
        // The adapter shares the same list instance, so every change made to list followed by
        // notifyDataSetChanged shows up in the grid.
        adapter = new PersonAdapter(this, list, session);
        gridView.setAdapter(adapter);
    }
    
    /**
     * 初始化控件
     */
    private void initViews() {
        contentLayout = findViewById(R.id.scrollView);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
        loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
        // The content stays hidden until myHandler handles a 1003 success. Until then only the
        // loading footer is visible.
        contentLayout.setVisibility(View.GONE);
        
        gridView = (GridView) this.findViewById(R.id.gridView);
        bottomBtn = (Button) findViewById(R.id.bottom_button);
        backBtn = (Button) findViewById(R.id.back_button);
        layout01 = (LinearLayout) findViewById(R.id.layout01);
        layout02 = (LinearLayout) findViewById(R.id.layout02);
        layout03 = (LinearLayout) findViewById(R.id.layout03);
        layout04 = (LinearLayout) findViewById(R.id.layout04);
        layout05 = (LinearLayout) findViewById(R.id.layout05);
        layout06 = (LinearLayout) findViewById(R.id.layout06);
        layout07 = (LinearLayout) findViewById(R.id.layout07);
        layout08 = (LinearLayout) findViewById(R.id.layout08);
        isVipCheckBox = (CheckBox) findViewById(R.id.isVipCheckBox);
        img = (ImageView) findViewById(R.id.img);
        name = (TextView) findViewById(R.id.name);
        count = (TextView) findViewById(R.id.count);
        topSwitch = (Switch) findViewById(R.id.top_switch);
        // Set before setListener attaches the change listener, so this initial state does not
        // write to the database or mark the session modified.
        topSwitch.setChecked(session.getTop() == 1);
        textView04 = (TextView)findViewById(R.id.textView04);
        textView07 =(TextView)findViewById(R.id.textView07);
    }
    
    /**
     * 设置监听
     */
    private void setListener() {
        // These views are routed to onClick below. layout08 has no case of its own there, so it
        // reaches the default branch.
        layout01.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        loadingTextView.setOnClickListener(this);
        bottomBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        layout08.setOnClickListener(this);
        
        gridView.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                // In removal mode a tap tries to remove the tapped member instead of opening it.
                if (adapter.isCanRemove()) {
                    if (userId.equals(list.get(position).getId())) {
                        toast(getString(R.string.cannot_remove_self));
                    } else {
                        // Removal is allowed when the current user is an admin in list or is the
                        // inviter of that member. Admin members are refused in every case.
                        if (isAdmin() || userId.equals(list.get(position).getInviter())) {
                            if (list.get(position).isAdmin()) {
                                toast(getString(R.string.not_allow_remove));
                            } else {
                                doRemove(list.get(position));
                            }
                        } else {
                            toast(getString(R.string.not_allow_remove));
                        }
                    }
                } else {
                    // The last position is the remove placeholder, and tapping it enters removal
                    // mode. In a type 3 session only the user whose id matches vipBrId or vipYsId
                    // may do this.
                    if (position == list.size() - 1) {
                        if (session.getType() == 3) {
                            if (userId.equals(vipBrId)||userId.equals(vipYsId)) {
                                adapter.setCanRemove(true);
                            } else {
                                toast(getString(R.string.vip_not_allow_remove));
                            }
                            
                        } else {
                            adapter.setCanRemove(true);
                        }
                    } else if (position == list.size() - 2) {
                        if (session.getType() == 3) {
                            if (userId.equals(vipBrId)||userId.equals(vipYsId)) {
                                ArrayList<Contact> selects = new ArrayList<Contact>();
                                controller.goContactSelectActivity(ChatDetailActivity.this, selects, getString(R.string.adding_group_member), 9);
                            } else {
                                toast(getString(R.string.vip_not_allow_add));
                            }
                            
                        } else {
                            ArrayList<Contact> selects = new ArrayList<Contact>();
                            controller.goContactSelectActivity(ChatDetailActivity.this, selects, getString(R.string.adding_group_member), 9);
                        }
                    } else {
                        // Any other position is a real member and opens that member's detail
                        // screen.
                        controller.goUserDetailActivity(ChatDetailActivity.this, list.get(position));
                    }
                }
            }
        });
        
        gridView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                
                // A release over empty grid space, where pointToPosition finds no item, leaves
                // removal mode and consumes the event. Every other touch returns false, so
                // scrolling and item clicks work as usual.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && gridView.pointToPosition((int)event.getX(), (int)event.getY()) == AdapterView.INVALID_POSITION) {
                    adapter.setCanRemove(false);
                    result = true;
                }
                
                return result;
            }
        });
        
        layout02.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping layout02 also leaves removal mode.
                adapter.setCanRemove(false);
            }
        });
        
        topSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The top flag is stored as 1 or 0 and written to the database at once. isModify
                // then makes the back path return the updated session.
                if (isChecked) {
                    session.setTop(1);
                } else {
                    session.setTop(0);
                }
                recentDB.update(session);
                isModify = true;
            }
        });
        
        layout05.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the timed reminder screen for this session.
                controller.goTimedReminderActivity(ChatDetailActivity.this, session);
            }
        });

        isVipCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This runs after the box has toggled itself, so isChecked already holds the new
				// state.
				boolean isChecked = isVipCheckBox.isChecked();
				// When online, the session type becomes 3 or 1, is sent to the server and the grid
				// is redrawn. When offline, the box is set back to match the current type, which
				// undoes the tap.
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
		            if (isChecked) {
	                    session.setType(3);
	                } else {
	                    session.setType(1);
	                }
	                updateVip();
	                adapter.notifyDataSetChanged();
		        } else {
		            showToast(getString(R.string.no_connection));
		            if (session.getType() == 3) {
		            	isVipCheckBox.setChecked(true);
		            }else {
		            	isVipCheckBox.setChecked(false);
					}
		        }
			}
        });
        isVipCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		
        	}
        });
        
        layout07.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Picking an end time takes two steps, a date dialog and then a time dialog, and
				// ends in update_VIPTime.
				showDateSetDialog();
			}
		});
    }

    /**
     * 修改vip的按钮更新接口
     */
	private void updateVip() {
        // The server reply is not read and exceptions are only printed. No progress dialog,
        // timeout or handler message takes part in this request.
        Log.d(TAG, "updateVip=" + session.getType());
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					HttpMessageService.updateGroup(session.getSid(), session.getType());
                } catch (Exception e) {
	                e.printStackTrace();
                }
			}
		}).start();
    }
    
 
    
    /**
     * 判断我是否是管理员
     * 
     * @return
     */
    private boolean isAdmin() {
        // Scans list for an entry with the current user's id and the admin flag. Returns false
        // when the user is not listed.
        boolean result = false;
        for (Contact temp : list) {
            if (userId.equals(temp.getId()) && temp.isAdmin()) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * 设置控件上的值
     */
    private void dataToView() {
        name.setText(session.getName());
        
        // Types 0 and 1001 are the two-person sessions built locally in getData. For these,
        // layout01 and layout04 are hidden and the bottom button deletes the session instead of
        // exiting a group.
        if (session.getType() == 0 || session.getType() == 1001) {
            layout01.setVisibility(View.GONE);
            layout04.setVisibility(View.GONE);
            bottomBtn.setText(getString(R.string.delete_session));
        } else if (session.getType() == 1) {
            layout04.setVisibility(View.GONE);
        } else if (session.getType() == 3){
			// In a type 3 session, end_time is shown only when both begin_date and end_date came
			// back non-empty. Otherwise layout07 is hidden.
			if (!TextUtils.isEmpty(vipStartTime) && !TextUtils.isEmpty(vipEndTime)) {
				String time = end_time;
                textView07.setText(time);
                layout07.setVisibility(View.VISIBLE);
            }else {
            	layout07.setVisibility(View.GONE);
            }
        }
        
        // Subtracts the two placeholders from the size. For example, 4 members plus add and remove
        // make 6 entries, and the screen shows 4.
        count.setText((list.size() - 2) + getString(R.string.ren));
        
        // The picture is only requested when the session has an image path. The path is appended
        // to a fixed base address.
        if (!TextUtils.isEmpty(session.getImg())) {
            imageLoader.displayImage("http://files.medical-app.example/" + session.getImg(), img, options);
        }
        
        // layout06, which holds the check box, is shown only when both ids are known and the
        // current user's id equals vipYsId. Calling setChecked here does not fire the box's
        // OnClickListener, so no server update is sent.
        if (!TextUtils.isEmpty(vipBrId) && !TextUtils.isEmpty(vipYsId) && userId.equals(vipYsId)) {
            layout06.setVisibility(View.VISIBLE);
            if (session.getType() == 3) {
                isVipCheckBox.setChecked(true);
            }else {
                isVipCheckBox.setChecked(false);
            }
        } else {
            layout06.setVisibility(View.GONE);
        }   
    }

    /**
     * 更新人数显示
     */
    private void showCount() {
        // Uses the same size-minus-2 count as dataToView and runs after members are added or
        // removed.
        count.setText((list.size() - 2) + getString(R.string.ren));
    }

    /**
     * 返回键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event acts, not the repeats. The session is saved and returned
        // only when something changed, and the screen then finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isModify) {
                recentDB.save(session);
                Intent it = new Intent();
                it.putExtra("session", session);
                setResult(RESULT_OK, it);
            }
            
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            // Does the same as the back key: saves and returns the session only when isModify is
            // set.
            if (isModify) {
                recentDB.save(session);
                Intent it = new Intent();
                it.putExtra("session", session);
                setResult(RESULT_OK, it);
            }
            
            finish();
            break;
        case R.id.layout01:
            controller.goModifyGroupInfoActivityActivity(this, session);
            break;
        case R.id.bottom_button:
            // A type 3 session cannot be left from here, so only a toast appears. Other types ask
            // for confirmation first.
            if (session.getType() == 3) {
                toast(getString(R.string.vip_group_not_exit));
            } else {
                showExitGroupChatDialog();
            }
            break;
        case R.id.listview_foot_more:
            // Retries the member load. The tap is ignored while a request is still marked as
            // running.
            if (!isRequesting) {
                loadingTextView.setText(R.string.loading);
                loadingProgressBar.setVisibility(View.VISIBLE);
                getData();
            }
            break;
        default:
            // Reached by the layout08 click, because layout08 is the only registered view without
            // a case. It passes br_name, vipBrId and group_id from the last load, so these are
            // null before any group detail has been read.
            controller.goAddGroupConsultationActivity(this, userName, userId, br_name, vipBrId, group_id);
            break;
        }
    }
    
    /**
     * Handles the results of getData on the main thread.
     */
    private final Handler myHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // The posted timeout runnable also passes through here. super has already run it, so
            // returning skips the switch and leaves isRequesting unchanged. The runnable sends its
            // own 1001 message, which comes back through this method as a normal message.
            if (msg.getCallback() != null) {
                return;
            }
            // Any real message cancels the pending timeout, so a success or error that arrives in
            // time prevents a later timeout toast.
            removeCallbacks(timeout);
            
            switch (msg.what) {
            case 1000: // 无网络连接
                loadingTextView.setText(R.string.click_reload);
                loadingProgressBar.setVisibility(View.GONE);
                showToast(getString(R.string.no_connection));
                break;
            case 1001: // 超时
                loadingTextView.setText(R.string.click_reload);
                loadingProgressBar.setVisibility(View.GONE);
                // The timeout toast only appears while a request is still marked as running.
                if (isRequesting) {
                    showToast(getString(R.string.connection_timeout));
                }
                break;
            case 1002: // 异常
                loadingTextView.setText(R.string.click_reload);
                loadingProgressBar.setVisibility(View.GONE);
                // The exception text is shown after the prefix. String.valueOf turns a null
                // message into "null" instead of failing.
                showToast(getString(R.string.contection_excption) + String.valueOf(((Exception) msg.obj).getMessage()));
                break;
            case 1003: // 获取数据成功
                // The local two-person path sends 1003 with no object. That keeps the list getData
                // already filled instead of clearing it.
                if (msg.obj != null) {
                    list.clear();
                    list.addAll((List<Contact>) msg.obj);
                }
                dataToView();
                adapter.notifyDataSetChanged();
                loadingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                System.out.println("vipBrId--------------->"+vipBrId);
				System.out.println("vipYsId---------------->"+vipYsId);
                // layout08 is shown only when both vip ids came back non-empty.
                if (TextUtils.isEmpty(vipBrId)||TextUtils.isEmpty(vipYsId)) {
                    layout08.setVisibility(View.GONE);
                }else {
                    layout08.setVisibility(View.VISIBLE);
                }
                break;
            case 1004: // 其他错误
                loadingTextView.setText(R.string.click_reload);
                loadingProgressBar.setVisibility(View.GONE);
                if (msg.obj != null) {
                    showToast((String) msg.obj);
                }
                break;
            default:
                break;
            }
            
            // Cleared after every real message, including errors and the timeout, so a worker that
            // finishes later does not send anything.
            isRequesting = false;
        }
    };
    /**
     * Posted 20 seconds after a load starts. When it runs, it turns the timeout into a 1001
     * message for myHandler.
     */
    private final Runnable timeout = new Runnable() {
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };
    
    /**
     * 获取数据
     */
    private void getData() {
        // Sessions of any type other than 0 and 1001 are loaded from the server. The two-person
        // types are built locally in the else branch.
        if (session.getType() != 0 && session.getType() != 1001) {
            if (NetworkUtils.isNetworkConnected(this)) {
                isRequesting = true;
                myHandler.postDelayed(timeout, 20000L);
                
                new Thread() {
                    public void run() {
                        super.run();
                        Message msg = new Message();
                        // The default result is 1004 with a cannot-connect text. It is sent as is
                        // when the service returns null.
                        msg.what = 1004;
                        msg.obj = getString(R.string.cannot_connection_server);
                        
                        try {
                            Thread.sleep(100L);
                            // The call follows a 100 ms pause.
                            String result = HttpMessageService.getGroupUser(userId, session.getSid());

                            if (result != null) {
                                JSONObject obj = new JSONObject(result);
                                int code = obj.getInt("code");
                                
                                // A code of 2 means success in every reply handled in this file.
                                // Any other code sends the reply's desc text as a 1004 message.
                                if (code == 2) {
                                    JSONArray group_detail = obj.getJSONObject("result").getJSONArray("group_detail");
                                    // Only the first group_detail entry is read. It updates the
                                    // shared session and the vip fields from the worker thread,
                                    // and sets isModify so that back returns the refreshed
                                    // session.
                                    if (group_detail.length() > 0) {
                                    	JSONObject resObj = group_detail.getJSONObject(0);
                                        session.setName(resObj.getString("group_name"));
                                        session.setImg(resObj.getString("img_url"));
                                        session.setType(resObj.getInt("type"));
                                        vipBrId = JsonUtils.getJSONString(resObj, "p_id");
                                        vipYsId = JsonUtils.getJSONString(resObj, "d_id");
                                        
                                        vipStartTime = JsonUtils.getJSONString(resObj, "begin_date");
                                        vipEndTime = JsonUtils.getJSONString(resObj, "end_date");
                                        end_time = JsonUtils.getJSONString(resObj, "end_time");
                                        group_id = JsonUtils.getJSONString(resObj, "id");
                                        
                                        fq_name = JsonUtils.getJSONString(resObj, "d_name");
                                        br_name=JsonUtils.getJSONString(resObj, "p_name");
                                        isModify = true;
                                    }
                                    JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
                                    List<Contact> members = new ArrayList<Contact>();
                                    
                                    
                                    for (int i = 0; i < resArray.length(); i++) {
                                        JSONObject resObj = resArray.getJSONObject(i);
                                        Contact data = new Contact();
                                        data.setId(resObj.getString("id"));
                                        data.setInviter(resObj.getString("inviteId"));
                                        data.setName(resObj.getString("name"));
                                        data.setImg(resObj.getString("imgurl"));
                                        
                                        // An isHarmast value of 1 marks a member as admin, and any
                                        // other value marks it as a regular member.
                                        int isHarmast = resObj.getInt("isHarmast");
                                        data.setType(resObj.getInt("type"));
                                        if (isHarmast == 1) {
                                            data.setAdmin(true);
                                        } else {
                                            data.setAdmin(false);
                                        }
                                        members.add(data);
                                    }
                                    
                                    // When both vip ids are known, the server's admin flags are
                                    // replaced: only the members whose ids equal vipBrId or
                                    // vipYsId count as admin.
                                    if (!TextUtils.isEmpty(vipBrId) && !TextUtils.isEmpty(vipYsId)) {
                                        for (Contact temp : members) {
                                            if (vipBrId.equals(temp.getId()) || vipYsId.equals(temp.getId())) {
                                                temp.setAdmin(true);
                                            } else {
                                                temp.setAdmin(false);
                                            }
                                        }
                                    }
                                    
                                    // The placeholders are appended last, add and then remove, so
                                    // they land at positions size-2 and size-1, as the click
                                    // handler expects.
                                    Contact add = new Contact();
                                    add.setName(getString(R.string.add));
                                    members.add(add);
                                    
                                    Contact remove = new Contact();
                                    remove.setName(getString(R.string.remove));
                                    members.add(remove);
                                    
                                    msg.obj = members;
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
                        
                        // Nothing is sent after the timeout message has been handled, because the
                        // handler has already cleared the flag.
                        if (isRequesting) {
                            myHandler.sendMessage(msg);
                        }
                    }
                }.start();
            } else {
                myHandler.sendEmptyMessage(1000);
            }
        } else {
            // Builds the list locally without any network call: the current user, the other party
            // (with the session's sid as its id), add and remove. The other party sits at index 1,
            // and onActivityResult relies on that position.
            Contact self = new Contact();
            self.setName(userName);
            self.setId(userId);
            self.setImg(userImg);
            list.add(self);
            
            Contact other = new Contact();
            other.setName(session.getName());
            other.setId(session.getSid());
            other.setImg(session.getImg());
            list.add(other);

            Contact add = new Contact();
            add.setName(getString(R.string.add));
            list.add(add);

            Contact remove = new Contact();
            remove.setName(getString(R.string.remove));
            list.add(remove);
            
            // A message with what 1003 and a null obj makes the handler keep this list and only
            // refresh the views.
            myHandler.obtainMessage(1003).sendToTarget();
        }
    }
    
    /**
     * 显示提示
     * @param str
     */
    private void showToast(String str) {
        Toast.makeText(ChatDetailActivity.this, str, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 6: // 选择联系人
            if (resultCode == RESULT_OK) {
                // Contacts that are already in list are dropped from the selection. The loop walks
                // backwards, so removing an index does not shift entries it has not yet checked.
                ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");

                for (int i = tempList.size() - 1; i >= 0; i--) {
                    for (Contact item : list) {
                        if (tempList.get(i).getId().equals(item.getId())) {
                            tempList.remove(i);
                            break;
                        }
                    }
                }
                
                if (session.getType() == 0 || session.getType() == 1001) {
                    // A two-person session needs at least one new contact. The partner at list
                    // index 1 is then inserted at index 1 of the selection, so the new group
                    // includes them. For example, selecting X and Y gives X, partner, Y, and the
                    // group name dialog opens next.
                    if (tempList.size() == 0) {
                        showToast(getString(R.string.not_create_group));
                    } else {
                        tempList.add(1, list.get(1));
                        showInputGroupNameDialog(tempList);
                    }
                } else if (session.getType() == 1 || session.getType() == 3) {
                    // In a group, if every selected contact is already a member, the user only
                    // sees a toast. Otherwise the remaining contacts are added.
                    if (tempList.size() == 0) {
                        showToast(getString(R.string.added_group));
                    } else {
                        if (session.getType() == 1) {
                            doAddMember(tempList);
                        } else {
                            if (tempList.get(0).getType() == 0) {
                                doAddMember(tempList);
                            } else {
                                doAddMember(tempList);
                            }
                        }
                    }
                }
            }
            break;
        case 12: // 修改群资料
            if (resultCode == RESULT_OK) {
                // Replaces the session with the edited one returned by the group info screen, and
                // redraws the views from it.
                session = (Session) data.getSerializableExtra("session");
                dataToView();
                
                isModify = true;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 处理群操作请求的结果
     */
    private final Handler defaultHandler = new Handler() {
        // Handles the results of the create, add, remove, exit, invite and end-time requests on
        // the main thread. Posted runnables are skipped in the same way as in myHandler.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.getCallback() != null) {
                return;
            }
            removeCallbacks(defaultTimeout);
            // Every real message closes the progress dialog, including a timeout or the no-network
            // message.
            dismissProgressDialog();
            
            switch (msg.what) {
            case MSG_CREATE_SUCCESS:
                // The worker has already replaced session with the new group's session, so the
                // chat screen opens for that group.
                controller.goMainActivity(ChatDetailActivity.this);
                controller.goChatActivity(ChatDetailActivity.this, session);
                break;
            case MSG_ADD_SUCCESS:
                list.addAll((list.size() - 2), (ArrayList<Contact>) msg.obj);
                adapter.notifyDataSetChanged();
                showCount();
                break;
            case MSG_REMOVE_SUCCESS:
                // Removes the same Contact object that the click handler took from list and passed
                // to doRemove.
                list.remove(msg.obj);
                adapter.notifyDataSetChanged();
                showCount();
                break;
            case MSG_EXIT_SUCCESS:
                controller.goMainActivity(ChatDetailActivity.this);
                break;
            case MSG_INVITE_SUCCESS:
                toast(getString(R.string.invate_send_success));
                break;
            case MSG_SETTIME_SUCCESS:
                // Shows the end time the worker stored in end_vip_time just before it sent this
                // message.
                textView07.setText(end_vip_time);
                showToast(getString(R.string.set_viptime_success));
                break;
            case 1000: // 无网络连接
                showToast(getString(R.string.no_connection));
                break;
            case 1001: // 超时
                // The timeout toast only appears while a request is still marked as running.
                if (isRequesting) {
                    showToast(getString(R.string.connection_timeout));
                }
                break;
            case 1002: // 异常
                showToast(getString(R.string.contection_excption) + String.valueOf(((Exception) msg.obj).getMessage()));
                break;
            case 1004: // 其他错误
                if (msg.obj != null) {
                    showToast((String) msg.obj);
                }
                break;
            default:
                break;
            }
            
            isRequesting = false;
        }
    };
    /**
     * Posted 20 seconds after each defaultHandler request starts and turned into a 1001 message
     * when it runs.
     */
    private final Runnable defaultTimeout = new Runnable() {
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            defaultHandler.sendMessage(msg);
        }
    };

    /**
     * 创建群聊
     * 
     * @param tempList
     * @param name
     */
    private void doCreateGroup(final ArrayList<Contact> tempList, final String name) {
        // Creates a group from the selected contacts after a one second pause on a worker thread.
        // On success it makes sure a local type 1 session exists for the new group.
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.creating_group), false);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20000L);
            
            new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    
                    try {
                        Thread.sleep(1000L);
                        ArrayList<String> ids = new ArrayList<String>();
                        // The fallback name joins the current user's name and every contact's name
                        // with the fen_hao separator, for example A, separator, B, separator, C.
                        String tempName = userName;
                        for (Contact temp : tempList) {
                            ids.add(temp.getId());
                            tempName += getString(R.string.fen_hao) + temp.getName();
                        }
                        // The name dialog only calls this method with a non-empty name, so the
                        // typed name replaces the joined one.
                        if (!TextUtils.isEmpty(name)) {
                            tempName = name;
                        }
                        
                        String result = HttpMessageService.createGroup(userId, ids, tempName);
                        
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            
                            if (code == 2) {
                                String groupId = obj.getJSONObject("result").getString("groupId");
                                
                                SessionDB recentDB = new SessionDB(getApplicationContext());
                                // Looks up a local session for the new group id with type 1. If
                                // none exists, it inserts a new one with no unread messages and
                                // the current time.
                                session = recentDB.get(userId, groupId, 1);
                                if (session == null) {
                                    session = new Session();
                                    session.setUid(userId);
                                    session.setSid(groupId);
                                    session.setType(1);
                                    session.setTime(System.currentTimeMillis());
                                    session.setUnread(0);
                                    session.setName(tempName);
                                    recentDB.insert(session);
                                }
                                msg.what = MSG_CREATE_SUCCESS;
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * 群成员增加
     * 
     * @param tempList
     */
    private void doAddMember(final ArrayList<Contact> tempList) {
        // Sends the ids of the selected contacts, which are only the ones not yet in list, to be
        // added to this session's group. The list itself is only changed when MSG_ADD_SUCCESS
        // arrives.
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.adding_members), false);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20000L);
            
            new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    
                    try {
                        Thread.sleep(1000L);
                        ArrayList<String> ids = new ArrayList<String>();
                        for (Contact temp : tempList) {
                            ids.add(temp.getId());
                        }
                        
                        String result = HttpMessageService.addUserToGroup(userId, session.getSid(), ids);
                        
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            
                            if (code == 2) {
                                msg.what = MSG_ADD_SUCCESS;
                                
                                // The list always ends with the "add" and "remove" placeholders,
                                // so new members go in just before them when MSG_ADD_SUCCESS is
                                // handled. With 3 members the list holds 5 entries, and addAll at
                                // index 3 keeps the placeholders at positions 3 and 4 and becomes 5 and 6.
                                msg.obj = tempList;
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * 邀请咨询医生人员
     * 
     * @param contact
     * @param time
     */
    private void doInvite(final Contact contact, final long time) {
        // Sends an addDoctorHelper request for one contact with an end time. This is the only
        // request whose progress dialog can be cancelled. Cancelling removes only the timeout, so
        // isRequesting stays set and the worker's result is still shown.
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.invate_members), true);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20000L);
            
            new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    
                    try {
                        Thread.sleep(1000L);
                        // Sends the current user, the contact, this session and the end time,
                        // formatted by TimeUtils.fromMilliseconds.
                        String result = HttpConsultService.addDoctorHelper(userId, 
                                userName, 
                                userImg, 
                                contact.getId(), 
                                contact.getName(),
                                contact.getImg(),
                                session.getSid(), 
                                session.getName(), 
                                TimeUtils.fromMilliseconds(time));
                        
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");

                            if (code == 2) {
                                int addDoctorHelper = obj.getJSONObject("result").getInt("addDoctorHelper");
                                
                                // An addDoctorHelper value of 1 counts as sent. Any other value
                                // shows the failure text as a 1004 message.
                                if (addDoctorHelper == 1) {
                                    msg.what = MSG_INVITE_SUCCESS;
                                } else {
                                    msg.obj = getString(R.string.invate_send_failure);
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
                    
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * 群成员删除
     */
    private void doRemove(final Contact contact) {
        // Removes one member on the server. The 2 passed to exitGroup selects removal of another
        // member, where 1 selects leaving the group yourself.
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.removing), false);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20000L);
            
            new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    
                    try {
                        Thread.sleep(1000L);
                        // 2: 移除成员
                        String result = HttpMessageService.exitGroup(session.getSid(), contact.getId(), 2);
                        
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            
                            if (code == 2) {
                                int exitConsult = obj.getJSONObject("result").getInt("exitConsult");
                                
                                if (exitConsult == 1) {
                                    msg.what = MSG_REMOVE_SUCCESS;
                                    
                                    // The member is removed only when the server reports
                                    // exitConsult 1, when MSG_REMOVE_SUCCESS is handled.
                                    msg.obj = contact;
                                } else {
                                    // Any exitConsult value other than 1 shows the removal failure
                                    // text as a 1004 message.
                                    msg.obj = getString(R.string.remove_failure);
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
                    
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * 退出群
     */
    private void doExitGroupChat() {
        if (NetworkUtils.isNetworkConnected(this)) {
            // The progress text says deleting for the two-person types and exiting for groups.
            if (session.getType() == 0 || session.getType() == 1001) {
                getDefaultProgressDialog(getString(R.string.deleting_session), false);
            } else {
                getDefaultProgressDialog(getString(R.string.exiting_group_chat), false);
            }
            
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20000L);
            
            new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    
                    try {
                        Thread.sleep(1000L);
                        
                        String result = null;
                        // Two-person sessions never call the server. This local reply has
                        // exitConsult as the string "1", which org.json's getInt turns into 1, so
                        // it follows the same success path and deletes the local row.
                        if (session.getType() == 0 || session.getType() == 1001) {
                            result = "{\"code\":2," +
                                    "\"result\":{\"exitConsult\":\"1\"}}";
                        } else {
                            // 1: 自己退出
                            result = HttpMessageService.exitGroup(session.getSid(), userId, 1);
                        }
                        
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            
                            if (code == 2) {
                                int exitConsult = obj.getJSONObject("result").getInt("exitConsult");
                                
                                if (exitConsult == 1) {
                                    SessionDB recentDB = new SessionDB(getApplicationContext());
                                    // Deletes the local session row for this user, sid and type
                                    // before sending MSG_EXIT_SUCCESS, after which the handler
                                    // returns to the main screen.
                                    recentDB.delete(userId, session.getSid(), session.getType());
                                    
                                    msg.what = MSG_EXIT_SUCCESS;
                                } else {
                                    msg.obj = getString(R.string.exit_group_chat_failue);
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
                    
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * 自定义进度对话框
     * @param msg
     * @param cancelable
     */
    private void getDefaultProgressDialog(String msg, boolean cancelable) {
        // Creates a new dialog on each call and keeps it in dialog. dismissProgressDialog closes
        // it when defaultHandler handles the next real message.
        dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling only removes the pending timeout. The worker thread keeps running,
                // and the handler still processes its result.
                defaultHandler.removeCallbacks(defaultTimeout);
            }
        });
        dialog.show();
    }

    /**
     * 隐藏进度对话框
     * @return
     */
    private boolean dismissProgressDialog() {
        // Returns true only when a dialog was open. Setting the field to null means a second call
        // does nothing.
        boolean result = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            result = true;
        }
        return result;
    }

    /**
     * 显示创建群聊对话框
     *
     * @param tempList
     */
    private void showInputGroupNameDialog(final ArrayList<Contact> tempList) {
        // The result of the dialog decides whether a two-person session becomes a group. The
        // contact list passed in already includes the former partner.
        InputDialog.Builder builder = new InputDialog.Builder(this);
        builder.setTitle(R.string.create_group);
        builder.setHitMessage(R.string.please_input_group_name);
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((InputDialog) dialog).getInput();
                        // Only a non-empty name dismisses the dialog and starts doCreateGroup. An
                        // empty name only shows a toast.
                        if (TextUtils.isEmpty(name)) {
                            toast(getString(R.string.group_name_cannot_is_null));
                        } else {
                            dialog.dismiss();

                            doCreateGroup(tempList, name);
                        }
                    }
                });
        builder.show();
    }

    /**
     * 显示退出群聊对话框
     */
    private void showExitGroupChatDialog() {
        // The confirmation text is about deleting the session for types 0 and 1001 and about
        // exiting the group otherwise. Only the positive button goes on to doExitGroupChat.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.tip);
        if (session.getType() == 0 || session.getType() == 1001) {
            builder.setMessage(R.string.determine_delete_session);
        } else {
            builder.setMessage(R.string.determine_exit_group_chat);
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doExitGroupChat();
                    }
                });
        builder.show();
    }

    /**
     * 显示时间设置弹出框
     * 
     * @param contact
     */
    public void showTimesetDialog(final Contact contact) {
        // The picker starts on today's date. Only the positive button acts.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        DatePickerDialog.OnDateSetListener onDateSetListener = new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
            }
        };
        final CustomerDatePickerDialog pickerDialog = new CustomerDatePickerDialog(this, onDateSetListener, 
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        pickerDialog.setPermanentTitle(getString(R.string.set_service_end_time));
        pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen date is moved to 23:59:59.999 on that day, so the end time covers the
                // whole day.
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(pickerDialog.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                // Choosing today gives the end of today, which is later than now, so the invite
                // goes out. Choosing yesterday gives a time already past, and only a toast
                // appears.
                if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
                    doInvite(contact, calendar.getTimeInMillis());
                } else {
                    toast(getString(R.string.service_time_error));
                }
            }
        });
        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        pickerDialog.show();
    }
    
    private void showDateSetDialog(){
        // The picker starts on today's date. Its positive button opens the time dialog for the
        // chosen day.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        DatePickerDialog.OnDateSetListener onDateSetListener = new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
            }
        };
        final CustomerDatePickerDialog pickerDialog = new CustomerDatePickerDialog(this, onDateSetListener, 
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        pickerDialog.setPermanentTitle(getString(R.string.set_time));
        pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Only the year, month and day of the chosen date go on to showTimeDialog. The
            	// time of day is taken from the next dialog.
            	Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(pickerDialog.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                showTimeDialog(calendar.get(Calendar.YEAR), 
                		calendar.get(Calendar.MONTH), 
                		calendar.get(Calendar.DAY_OF_MONTH));
            }
        });
        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        pickerDialog.show();
    }
    
    private void showTimeDialog(final int year, final int month, final int day) {
        // The time picker starts at the current hour and minute.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        TimePickerDialog.OnTimeSetListener timePickerListener = new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            }
        };
        final CustomerTimePickerDialog timePickerDialog = new CustomerTimePickerDialog(this, 0, timePickerListener, 
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setPermanentTitle(getString(R.string.set_time));
        timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Takes the time of day from the picker and replaces its year, month and day with
                // the values chosen in the date dialog, giving one full end timestamp.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timePickerDialog.getTime());
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                
                // The combined time is formatted with TimeUtils.fromMilliseconds before it is
                // sent.
                update_VIPTime(TimeUtils.fromMilliseconds(calendar.getTimeInMillis()));
            }
        });
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        timePickerDialog.show();
    }
    
    /**
     * Sends the new end time for this session's group after a one second pause on a worker thread,
     * with a progress dialog and the shared 20 second timeout.
     */
    private void update_VIPTime(final String end_time) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.setting), false);
            
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20000L);
            
            new Thread() {
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    
                    try {
                        Thread.sleep(1000L);
                        
                        String result = HttpMessageService.updateVIPTime(session.getSid(), end_time);
                        
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            
                            if (code == 2) {
                                int updateGroupEndTime = obj.getJSONObject("result").getInt("updateGroupEndTime");
                                
                                if (updateGroupEndTime == 1) {
                                    // Stores the new value before sending the message, so
                                    // MSG_SETTIME_SUCCESS can show it in textView07. An
                                    // updateGroupEndTime value other than 1 shows the failure
                                    // text.
                                    ChatDetailActivity.this.end_vip_time = end_time;
                                    msg.what = MSG_SETTIME_SUCCESS;
                                } else {
                                    msg.obj = getString(R.string.set_viptime_failue);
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
                    
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
}
