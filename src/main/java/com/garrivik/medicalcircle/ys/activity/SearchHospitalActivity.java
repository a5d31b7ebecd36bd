/*
 * Lets the user search hospitals by name and returns the chosen name to the caller, which starts
 * it through jump with request code 9. Typing resets the list and paging and shows the search
 * button. Pressing that button, or scrolling the footer into view while more rows remain, calls
 * getData, which fetches one page of ROW_COUNT names on a worker thread after a one-second pause.
 * Each request gets a fresh requestId and a 20-second timeout; the worker sends a message tagged
 * with that id to myHandler, which appends the page, advances start and end and clears
 * isRequesting. Tapping a name sets RESULT_OK with a "hospital_name" extra and finishes.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.TextAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHospitalActivity extends BaseNotifActivity implements View.OnClickListener {

    private static String TAG = "SearchHospitalActivity";
    private ClientController controller;
    private String userId;

    /**
     * True between onResume and onPause; showToast shows nothing while it is false.
     */
    private boolean isResume = false;
    /**
     * Total matches reported by the last page reply; scroll loading continues only while it
     * exceeds start.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 20;
    /**
     * start is the first row index of the next page to fetch and end its last; both step by
     * ROW_COUNT after each page and go back to 0 and 19 on a new search or edit.
     */
    private int start = 0;
    private int end = ROW_COUNT - 1;

    private EditText searchEdt;
    private Button back_button;
    private Button cancelBtn;
    private Button searchBtn;
    private ListView listView;

    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private TextAdapter adapter;
    private List<String> list;
    private String key;
    /**
     * Set by getData and cleared at the end of each handler message that passes the filter; while
     * set, the search button and scroll loading do nothing.
     */
    private boolean isRequesting = false;
    /**
     * Incremented for each request, and the handler drops answers whose arg2 differs from it.
     */
    private int requestId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hospital);
        CommonApp.getInstance().addActivity(this);
        controller = ClientController.getController(this.getApplicationContext());
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        userId = sp.getString("userid", "");
        initViews();
        setListener();
        setAdapter();
    }

    private void initViews() {
        back_button = (Button) findViewById(R.id.back_button);
        listView = (ListView) findViewById(R.id.listView);
        // The footer is added in initViews, before setAdapter runs in onCreate, and stays hidden
        // until a search starts.
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);

        // 搜索输入框
        searchEdt = (EditText) findViewById(R.id.search_edit);
        // 取消按钮
        cancelBtn = (Button) findViewById(R.id.search_cancel_button);
        // 搜索按钮
        searchBtn = (Button) findViewById(R.id.search_ok_button);
        searchEdt.setHint(getString(R.string.search_hospital_hint));
        // The search button stays hidden until the text watcher sees non-empty text.
        searchBtn.setVisibility(View.GONE);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the screen, and the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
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
                // A tap during a running request is ignored.
                if (isRequesting) return;
                key = searchEdt.getText().toString().trim();
                // Blank or whitespace-only input clears the box, and the watcher then hides the
                // list and the buttons.
                if (TextUtils.isEmpty(key)) {
                    searchEdt.setText("");
                    return;
                }
                // A new search starts again from page one: rows cleared and start/end back to
                // 0..19.
                list.clear();
                start = 0;
                end = ROW_COUNT - 1;
                adapter.notifyDataSetChanged();
                loadMoreView.setVisibility(View.VISIBLE);
                getData(key);

                break;
            case R.id.search_cancel_button:
                searchEdt.setText("");
                break;
            default:
                break;
        }

    }


    private void showToast(String text) {
        if (isResume) {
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

    private void setListener() {
        searchBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        searchEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The upper-cased text is only tested for emptiness.
                String condition = s.toString().toUpperCase();
                if (TextUtils.isEmpty(condition)) {

                    cancelBtn.setVisibility(View.GONE);
                    searchBtn.setVisibility(View.GONE);

                    list.clear();
                    loadMoreView.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                } else {

                    // Any edit discards the shown results and paging, so a new search must be
                    // pressed; totalCount 0 also stops scroll loading, because 0 <= start.
                    list.clear();
                    SearchHospitalActivity.this.start = 0;
                    end = ROW_COUNT - 1;
                    totalCount = 0;
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    searchBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.VISIBLE);
                }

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
        back_button.setOnClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at position list.size(), so this check keeps a tap on it from
                // returning a name.
                if (position < list.size()) {
                    Intent intent = new Intent();
                    intent.putExtra("hospital_name", list.get(position));
                    SearchHospitalActivity.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }

            }
        });

        // 向ListView添加滚动事件处理
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isRequesting) {
                    return;
                }
                // No more rows when the total does not exceed the next start, e.g. totalCount 20
                // after the first page gives start 20 and stops here.
                if (totalCount <= start) {
                    return;
                }
                // 滑到底部后自动加载下一页
                boolean isRefresh = false;
                try {
                    // The next page loads only when the footer is the last visible item; an
                    // exception here just leaves isRefresh false.
                    if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
                        isRefresh = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isRefresh) {
                    loadMoreView.setVisibility(View.VISIBLE);
                    getData(key);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setItemsCanFocus(true);
    }

    private void setAdapter() {
        // The list is created after setListener runs, which holds because the listeners only read
        // it on later events.
        list = new ArrayList<String>();
        adapter = new TextAdapter(this, list);
        listView.setAdapter(adapter);
    }


    private void getData(final String key) {
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(this);
        if (isNetworkConnected) {
            // The footer shows while a page is loading.
            loadMoreView.setVisibility(View.VISIBLE);
            isRequesting = true;
            // The id is captured for the worker and travels in arg2, so a reply to an older
            // request is dropped by the handler.
            final int id = ++requestId;
            // The timeout's 1001 message is below 1002, so it passes the handler's filter.
            myHandler.postDelayed(timeout, 20000L);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    // Default outcome: 1004 with the server-unreachable text, kept when the result
                    // is null or the code is not 2.
                    msg.what = 1004;
                    msg.arg2 = id;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        // start is read after this pause, when the page number is computed, not
                        // when getData is called.
                        Thread.sleep(1000);
                        // Page numbers start at 1: start 0 asks for page 1 and start 20 for page
                        // 2, each of ROW_COUNT names.
                        String result = HttpSearchService.findHos(key, start / ROW_COUNT + 1, ROW_COUNT);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            if (code == 2) {
                                JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
                                // arg1 carries the total to the main thread, where case 1003
                                // stores it.
                                msg.arg1 = obj.getJSONObject("result").getInt("totalCount");
                                List<String> names = new ArrayList<String>();
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject resObj = resArray.getJSONObject(i);
                                    names.add(resObj.getString("name"));
                                }
                                msg.obj = names;
                                msg.what = 1003;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    // Handling the timeout clears isRequesting, so a reply that finishes later is
                    // not sent.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }

            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };

    /**
     * Every message of the current request cancels the timeout and ends the request state at the
     * bottom. That lets scrolling or the search button start the next request.
     */
    private final Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Answers of an earlier or timed-out request are ignored.
            if (msg.what >= 1002 && (!isRequesting || msg.arg2 != requestId)) {
                return;
            }
            // Codes 1000 and 1001 never meet the filter, e.g. the no-network 1000 is handled even
            // when no request is running.
            super.dispatchMessage(msg);
            // The posted timeout runnable arrives as a callback message that super has already
            // run; its 1001 comes back as a separate message.
            if (msg.getCallback() != null) {
                return;
            }
            removeCallbacks(timeout);
            switch (msg.what) {
                case 1000:
                    loadMoreView.setVisibility(View.GONE);
                    showToast(getString(R.string.no_connection));
                    break;
                case 1001:
                    loadMoreView.setVisibility(View.GONE);
                    // Still true for a pending request here, because the flag is cleared only at
                    // the end of this method.
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1002:
                    loadMoreView.setVisibility(View.GONE);
                    showToast(getString(R.string.contection_excption)
                            + ((Exception) msg.obj).getMessage());
                    break;

                case 1003:
                    totalCount = msg.arg1;
                    list.addAll((List<String>) msg.obj);
                    // An empty result lists the typed key itself, so the user can still pick it as
                    // the hospital name.
                    if (list.size() == 0) {
                        list.add(key);
                    }
                    // Paging advances, e.g. after the first page start becomes 20 and end 39.
                    start = end + 1;
                    end = end + ROW_COUNT;
                    adapter.notifyDataSetChanged();

                    // With totalCount 45 the footer stays after the pages that leave start at 20
                    // and 40, and hides when start reaches 60.
                    if (totalCount > start) {
                        loadMoreView.setVisibility(View.VISIBLE);
                    } else {
                        loadMoreView.setVisibility(View.GONE);

                    }
                    break;

                case 1004:
                    loadMoreView.setVisibility(View.GONE);
                    if (msg.obj != null) {
                        showToast((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
            // Cleared for every message that got past the filter, including 1000, which arrives
            // without a request.
            isRequesting = false;
        }
    };

    /**
     * Starts the search screen for a result with request code 9; on success the caller receives
     * the name in the "hospital_name" extra.
     */
    public static void jump(Activity activity) {
        Intent intent = new Intent(activity, SearchHospitalActivity.class);
        activity.startActivityForResult(intent,9);
    }
}
