/*
 * Lets the user pick contacts from the server-side contact list and returns the picks to the
 * caller as a serializable list under "selects". onCreate reads the type bits, current picks and
 * title from the intent and appends a placeholder entry to the picks. getData then fetches on a
 * worker thread and hands the parsed, filtered and sorted list to myHandler, which swaps it into
 * the main list on the UI thread. Taps on the main or search list toggle a contact's selected flag
 * and mirror it in selectList, whose strip and count button are refreshed after each change. A
 * 30-second timeout posted to the same handler, together with the isRequesting flag, decides
 * whether a late worker reply is still delivered.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactSelectActivity extends Activity implements View.OnClickListener {
    /**
     * Bit flags combined in type: the YS and BR bits choose which contact types are kept (see
     * getData), and the SINGLE bit makes a tap clear every other pick first.
     */
    public static final int TYPE_ONLY_YS = 1;
    public static final int TYPE_ONLY_BR = 2;
    public static final int TYPE_SINGLE = 4;
    /**
     * 7 is 1|2|4, so both contact kinds in single-pick mode.
     */
    public static final int TYPE_SINGLE_ALL =7;
    public static final int TYPE_MULTI = 8;
    /**
     * 11|8 is still 11 (binary 1011), that is YS|BR|MULTI; only the SINGLE bit is tested in this
     * class, so any value without it behaves as multi-pick.
     */
    public static final int TYPE_MULTI_ALL =11|TYPE_MULTI;

    /**
     * Rows in front of the first contact; the click handler subtracts it from the item index. Set
     * back to 1 on each successful load and raised to 2 when the workplace header is added.
     */
    public int HEADER_VIEW_COUNT = 1;
    /**
     * Total reported by the server; the scroll listener only asks for more while it exceeds start.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 1000;
    /**
     * Paging window in steps of ROW_COUNT: after the first successful load start becomes 1000 and
     * end 1999.
     */
    private int start = 0;
    private int end = ROW_COUNT - 1;
    private PullToRefreshListview listView;
    private List<Contact> list = new ArrayList<Contact>();
    private List<Contact> search_list = new ArrayList<Contact>();
    private EditText searchEdt;
    private String title;
    private Button backBtn;
    private Button cancelBtn;
    private Button countBtn;
    /**
     * True from the moment getData starts a request until myHandler handles an outcome message; it
     * blocks overlapping refreshes and lets the worker drop its reply after a timeout.
     */
    private boolean isRequesting = false;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private LinearLayoutForListView selectListView;
    private ContactSelectAdapter adapter;
    private ContactSelectAdapter search_adapter;
    /**
     * Set in onResume and cleared in onPause, so toasts only appear while this screen is in front.
     */
    private boolean isResume = false;
    private SideBar indexBar;
    private TextView indexText;
    private HeadimgSelectAdapter selectAdapter;
    /**
     * Current picks, kept ending with the placeholder entry with id "0" that the strip shows as
     * the + button; real picks sit before it.
     */
    private ArrayList<Contact> selectList = new ArrayList<Contact>();
    private int type;
    private View loadMoreView;
    private View header1;
    private ClientController controller;
    /**
     * Workplace name from the last successful reply; when non-empty and the YS bit is set it
     * becomes the extra header row and is passed on to the unit picker.
     */
    private String workplace = null;
    WindowManager windowManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        controller = ClientController.getController(this);

        // A missing type falls back to TYPE_MULTI_ALL, showing both kinds with multiple picks.
        type = getIntent().getIntExtra("type", TYPE_MULTI_ALL);
        // The list received here becomes selectList and must accept the placeholder appended
        // below.
        selectList = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");
        title = getIntent().getStringExtra("title");
        listView = (PullToRefreshListview) findViewById(R.id.listView);
        // Footer shows loading progress or retry text; it is not clickable, and loading more is
        // triggered by scrolling it into view.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        // The workplace header is only inflated here; myHandler attaches it after a load that
        // returns a workplace.
        header1 = getLayoutInflater().inflate(R.layout.header_my_workplace, null);

        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexText = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
        indexText.setVisibility(View.INVISIBLE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // 索引提示浮窗：不获取焦点、不拦截触摸
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(  
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        // The overlay stays attached for the activity's life and is removed again in onDestroy,
        // otherwise the window manager would keep holding a view of a destroyed activity.
        windowManager.addView(indexText, lp);
        indexBar.setTextView(indexText);

        // Both adapters wrap the live lists, so editing list or search_list and notifying is
        // enough; the search box switches the list view between them.
        adapter = new ContactSelectAdapter(this, list);
        search_adapter = new ContactSelectAdapter(this, search_list);
        listView.setAdapter(adapter);
        indexBar.setListView(listView);
        searchEdt = (EditText) findViewById(R.id.search_edit);
        cancelBtn = (Button) findViewById(R.id.search_cancel_button);
        backBtn = (Button) findViewById(R.id.back_button);
        countBtn = (Button) findViewById(R.id.count_button);
        selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);
        ((TextView) findViewById(R.id.title)).setText(title);
        // Placeholder for the + button; it is never a real pick, hence the minus one in showCount
        // and its removal before returning results.
        Contact addContact = new Contact();
        addContact.setId("0");
        selectList.add(addContact);
        selectAdapter = new HeadimgSelectAdapter(this, selectList);
        selectListView.setAdapter(selectAdapter);
        showCount();
        setListener();
        getData();
    }

    /**
     * Linear scan by id, used while loading to restore the selected flag of contacts that were
     * already chosen. The loader passes a copy of selectList taken before its thread started.
     */
    private boolean isSelect(Contact contact, List<Contact> selects) {
        boolean ret = false;

        for (Contact c : selects) {
            if (c.getId().equals(contact.getId())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Shows the number of real picks: two contacts plus the placeholder give size 3, so the label
     * reads the ok text followed by (2).
     */
    public void showCount() {
        countBtn.setText(getString(R.string.ok)+"("+(selectList.size()-1)+")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            this.finish();
            break;
        case R.id.count_button:
            // Only the placeholder left means nothing was picked, so the screen stays open.
            if (selectList.size()==1) {
                showToast(getString(R.string.please_select));
                break;
            }
            // Strip the placeholder so the caller receives only real contacts.
            selectList.remove(selectList.size()-1);
            Intent it=new Intent();
            it.putExtra("selects", selectList);
            setResult(RESULT_OK, it);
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
     * 系统返回键监听事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Finishes on the first press only, ignoring auto-repeat; the event still goes on to
            // super afterwards.
            if (event.getRepeatCount() == 0) {
                ContactSelectActivity.this.finish();
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds a pick unless one with the same id is present, inserting before the last slot so the
     * placeholder stays at the end; for example [A, +] becomes [A, B, +].
     */
    private void addToSelectList(Contact contact) {
        boolean isExist = false;

        for (Contact c : selectList) {
            if (c.getId().equals(contact.getId())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            selectList.add(selectList.size() - 1, contact);
        }
    }

    /**
     * Marks every main-list entry with the contact's id; used when picks come back from the unit
     * picker.
     */
    private void setListSelect(Contact contact) {
        for (Contact c : list) {
            if (c.getId().equals(contact.getId())) {
                c.setSelected(true);
            }
        }
    }

    /**
     * Stops at the first match, since removing from an ArrayList while its for-each loop continues
     * would throw ConcurrentModificationException.
     */
    private void removeFormSelectList(Contact contact) {
        for (Contact c : selectList) {
            if (c.getId().equals(contact.getId())) {
                selectList.remove(c);
                break;
            }
        }
    }

    /**
     * Clears the flag in both lists; search_list holds the same objects taken from list, so both
     * loops normally reach the same entry.
     */
    private void unselectFormList(Contact contact) {
        for (Contact c : list) {
            if (c.getId().equals(contact.getId())) {
                c.setSelected(false);
                break;
            }
        }
        for (Contact c : search_list) {
            if (c.getId().equals(contact.getId())) {
                c.setSelected(false);
                break;
            }
        }
    }

    /**
     * Resets every flag and rebuilds selectList as just the placeholder; single-pick mode calls it
     * before each toggle.
     */
    private void unselectAll() {
        for (Contact c : list) {
            c.setSelected(false);
        }
        for (Contact c : search_list) {
            c.setSelected(false);
        }
        selectList.clear();
        Contact addContact = new Contact();
        addContact.setId("0");
        selectList.add(addContact);
    }

    private void setListener() {
        selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the + placeholder and cannot be removed.
                if (position != selectList.size() - 1) {// 不能点击＋按钮
                    Contact contact = selectList.get(position);
                    unselectFormList(contact);
                    adapter.notifyDataSetChanged();
                    search_adapter.notifyDataSetChanged();
                    selectList.remove(contact);
                    // Assigning the adapter again is how the strip is redrawn here after
                    // selectList changes.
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
            public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
                // Upper-cased before matching, both for the pinyin sort keys and for names.
                String str = text.toString().toUpperCase();

                if (!TextUtils.isEmpty(str)) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    // Pinyin-looking input is matched against sortKey, the head characters set
                    // during loading; any other input is matched against the name.
                    boolean isPinYin = PinYinUtils.isPinYin(str);

                    search_list.clear();
                    for (Contact contact : list) {
                        if (isPinYin) {
                            if (contact.getSortKey().contains(str)) {
                                search_list.add(contact);
                            }
                        } else {
                            if (contact.getName().contains(str)) {
                                search_list.add(contact);
                            }
                        }
                    }
                    // A non-empty query swaps the list view to search_adapter; the visible cancel
                    // button then tells the click handler which list a tap refers to.
                    listView.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                } else {
                    // Empty text restores the full list; search_list keeps its old entries but is
                    // no longer shown.
                    cancelBtn.setVisibility(View.INVISIBLE);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int itemIndex, long arg3) {
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
                // Converts the list view index to a contact index: with the workplace header
                // (count 2), item 2 is contact 0 and items 0 and 1 are headers.
                int position = itemIndex - HEADER_VIEW_COUNT;
                if (position < 0) { // 选择单位组织
                    // Only the workplace header opens the unit picker, which gets a copy of the
                    // picks without the placeholder.
                    if (HEADER_VIEW_COUNT == 2) {
                        ArrayList<Contact> selects=new ArrayList<Contact>();
                        selects.addAll(selectList);
                        selects.remove(selects.size()-1);
                        controller.goUnintContactSelectActivity(ContactSelectActivity.this, selects, title, type, workplace);
                    }

                } else {
                    if (cancelBtn.getVisibility() == View.VISIBLE) {// 搜索
                        if ((position >= 0) && (position < search_list.size())) {
                            Contact contact = search_list.get(position);

                            // In single mode everything is cleared first, so the toggle below
                            // always ends with this contact selected; tapping the chosen contact
                            // again keeps it selected.
                            if ((type&TYPE_SINGLE)>0) {
                                unselectAll();
                            }
                            // The flag on the shared Contact object drives both adapters, and
                            // selectList is updated to match it.
                            contact.setSelected(!contact.isSelected());
                            if (contact.isSelected()) {
                                addToSelectList(contact);
                            } else {
                                removeFormSelectList(contact);
                            }

                            search_adapter.notifyDataSetChanged();
                            selectListView.setAdapter(selectAdapter);
                            showCount();
                        }
                    } else {
                        if ((position >= 0) && (position < list.size())) {
                            Contact contact = list.get(position);

                            if ((type&TYPE_SINGLE)>0) {
                                unselectAll();
                            }
                            contact.setSelected(!contact.isSelected());
                            if (contact.isSelected()) {
                                addToSelectList(contact);
                            } else {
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

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwarded so the pull-to-refresh view keeps its own scroll tracking.
                listView.onScrollStateChanged(view, scrollState);
                if (isRequesting) {
                    return;
                }
                // More is requested only while the server total exceeds start and the footer is
                // the last visible row; any exception while locating the footer counts as not at
                // the bottom.
                if (totalCount > start) {
                    boolean flag = false;
                    try {
                        if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
                            flag = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        flag = false;
                    }
                    if (flag) {
                        foot_more.setText(R.string.loading);
                        foot_progress.setVisibility(View.VISIBLE);
                        getData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int visibleFirstIndex, int visibleItemCount, int totalItemCount) {
                listView.onScroll(arg0, visibleFirstIndex, visibleItemCount, totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            public void onRefresh() {
                // Ignored while a request is running, so a refresh cannot start a second worker.
                if (isRequesting) {// 正在请求
                    return;
                }
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");

                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    // Clears the shown list and rewinds the paging window to 0..999 before
                    // fetching again.
                    list.clear();
                    adapter.notifyDataSetChanged();
                    start = 0;
                    end = ROW_COUNT - 1;
                    getData();
                } else {
                    myHandler.sendEmptyMessage(1000);
                }
            }
        });
        listView.setItemsCanFocus(true);
    }

    @Override
    protected void onDestroy() {
        windowManager.removeView(indexText);
        super.onDestroy();
    }

    /**
     * Fetches off the UI thread and reports through myHandler: 1003 with the sorted list, 1004 for
     * a null reply or a code other than 2, 1002 for an exception, 1000 without network, while the
     * posted timeout yields 1001.
     */
    private void getData() {
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            isRequesting = true;
            // Snapshot of the picks, so the worker never iterates selectList while the UI thread
            // edits it.
            final List<Contact> selects = new ArrayList<Contact>(selectList);
            // Armed before the worker starts; any numbered message handled by myHandler cancels
            // it.
            myHandler.postDelayed(timeout, 30 * 1000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Pre-filled as the failure reply, so every path that does not reach code 2
                    // reports the cannot-connect text.
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                    // The user id saved in the config preferences selects whose contacts are
                    // fetched; empty if none was saved.
                    String cardId = sp.getString("userid", "");
                    try {
                        Thread.sleep(100);
                        String resString = HttpUserService.getContactList(cardId);
                        if (resString != null) {
                            JSONObject jso = new JSONObject(resString);
                            if (jso.getInt("code") == 2) {// 查询成功
                                workplace = JsonUtils.getJSONString(jso.getJSONObject("result"), "workplace");
                                totalCount = jso.getJSONObject("result").getInt("total");
                                JSONArray tempArr = jso.getJSONObject("result").getJSONArray("result");
                                // Filled here and handed to the list on the UI thread (1003), so the
                                // ListView never sees its adapter change unannounced.
                                List<Contact> list = new ArrayList<Contact>();
                                for (int j = 0; j < tempArr.length(); j++) {
                                    JSONObject tempJso = tempArr.getJSONObject(j);
                                    Contact data = new Contact();
                                    data.setId(tempJso.getString("contact_id"));
                                    data.setName(tempJso.getString("contact_name"));
                                    data.setImg(tempJso.getString("imgurl"));
                                    data.setType(tempJso.getInt("type"));

                                    if (isSelect(data, selects)) {
                                        data.setSelected(true);
                                    }
                                    data.setFriend(true);
                                    // Keeps type 1 contacts when the BR bit is set and type 0
                                    // contacts when the YS bit is set; type 5 (YS|SINGLE) keeps
                                    // only type 0, type 7 keeps both, and other types are dropped.
                                    if ((data.getType()== 1)&&((type & TYPE_ONLY_BR)>0)||(data.getType()==0)&&((type&TYPE_ONLY_YS)>0)) {
                                        list.add(data);
                                    }
                                }
                                // Moves the window forward, so 0..999 becomes 1000..1999.
                                start = end + 1;
                                end += ROW_COUNT;
                                // Sort keys are filled in before Collections.sort and are also
                                // what the pinyin search matches against.
                                for (Contact contact : list) {// 排序
                                    contact.setSortKey(PinYinUtils.getPinYinHeadChar(contact.getName()));
                                }
                                Collections.sort(list);
                                msg.obj = list;
                                msg.what = 1003;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }

                    // After a timeout myHandler has already cleared isRequesting, so a late reply
                    // is dropped here instead of overriding the timeout outcome.
                    if (isRequesting) {// 尚未超时
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }
    }

    private void showToast(String msg) {
        if (isResume) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    /**
     * Runs on the main thread; posted Runnables are run by super.dispatchMessage and then skipped,
     * so only numbered messages reach the switch, and each one cancels the timeout and ends the
     * request.
     */
    private final Handler myHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // This lets the timeout Runnable pass through without clearing isRequesting; it then
            // sends 1001 as a plain message.
            if (msg.getCallback() != null) {
                return;
            }
            myHandler.removeCallbacks(timeout);
            switch (msg.what) {
            case 1000:// network error
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                showToast(getString(R.string.no_connection));
                break;
            case 1001:// server no response
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                // Still true when the timeout fires, so the toast shows; isRequesting is cleared
                // after the switch, which makes the worker discard its reply.
                if (isRequesting) { // 仍在请求
                    showToast(getString(R.string.connection_timeout));
                }
                break;

            case 1002:// 连接服务器异常
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                // For this case the worker puts the caught Exception in obj.
                showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
                break;
            case 1003:// 下载成功
                // Replaces the shown contents on the UI thread, where the adapter expects its list
                // to change.
                list.clear();
                list.addAll((List<Contact>) msg.obj);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");
                HEADER_VIEW_COUNT = 1;
                // Removed and re-added on each load, so the workplace header appears at most once
                // and shows the latest workplace.
                listView.removeHeaderView(header1);
                if (((type&TYPE_ONLY_YS)>0)&&!TextUtils.isEmpty(workplace)) {
                    ((TextView) header1.findViewById(R.id.name)).setText(workplace);
                    HEADER_VIEW_COUNT = 2;
                    listView.addHeaderView(header1);
                }
                // The adapter gets the same header count the click handler subtracts.
                adapter.setHeaderViewCount(HEADER_VIEW_COUNT);
                break;
            case 1004:// 服务器异常
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                if(msg.obj!=null){
                    showToast((String) msg.obj);
                }
                break;
            default:
                break;
            }
            // Cleared for every numbered message, including the timeout, so the next refresh or
            // scroll load may start.
            isRequesting = false;
        }
    };
    /**
     * Posted by getData with a 30-second delay; if no reply is handled first it turns into message
     * 1001.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 6 matches the request code used by jump.
        case 6:
            // OK means picking was completed on the started screen, so its result is passed on
            // unchanged and this screen closes too.
            if (resultCode==RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Otherwise the returned picks replace the current ones: flags are cleared, then
                // each contact is re-added before the placeholder and re-marked in the main list.
                ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");

                unselectAll();
                for (Contact c : tempList) {
                    addToSelectList(c);
                    setListSelect(c);
                }
                adapter.notifyDataSetChanged();
                search_adapter.notifyDataSetChanged();
                selectListView.setAdapter(selectAdapter);
                showCount();
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts this screen from a fragment with request code 6, so the picks come back to that
     * fragment's onActivityResult.
     */
    public static void jump(Fragment context,ArrayList<Contact> selects, String title, int type){
        Intent it = new Intent(context.getActivity(), ContactSelectActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        it.putExtra("type", type);
        context.startActivityForResult(it, 6);
    }
}
