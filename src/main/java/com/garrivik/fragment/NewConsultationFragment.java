/*
 * Shows a paged, pull-to-refresh list of free consultations for the user id stored in the "config"
 * preferences, and lets the user claim an entry to answer. Network calls run on short-lived
 * background threads that build a Message and post it to myHandler. The handler runs on the main
 * thread and updates the shared list, the start/end page window, the footer views and the host's
 * indicator count, then clears isRequesting. A 30-second timeout runnable is armed with each
 * request and cancelled by any handler message, so whichever comes first decides the outcome. The
 * host activity must implement ConfirmListener and be a ConsultationActivity.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.NewConsultationAdapter;
import com.garrivik.bean.Consultation;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.ConsultationActivity;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Touch and click callbacks do nothing. onTouch returns false, so the list still gets every touch
 * event.
 */
public class NewConsultationFragment extends Fragment implements OnClickListener,
        OnTouchListener {

    private PullToRefreshListview listView;
    /**
     * The same list instance is given to the adapter. It is changed only on the main thread, by
     * the handler and the refresh and result callbacks, followed by notifyDataSetChanged.
     */
    private List<Consultation> list;
    private NewConsultationAdapter adapter;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    /**
     * Server-reported total, written by the worker thread and read on the main thread. Older pages
     * are fetched while it stays above start.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 10;// 每次请求返回多少条数
    /**
     * start and end mark the next page window: start 0 and end 9 is page 1; each successful load
     * moves both on by ROW_COUNT.
     */
    private int start = 0;
    private int end = 9;
    private ConfirmListener cancelListener;
    private Context context;
    /**
     * Set when a request starts and cleared only by the handler. It blocks overlapping loads, and
     * a worker whose result comes after the timeout finds it false and drops its message.
     */
    private boolean isRequesting = false;// 是否正在请求数据
    private boolean isResume = false;
    private TextView empty;
    private ClientController controller;
    private String userId;
    /**
     * Message code for a claim result; it shares the switch with the load codes 1000 to 1004.
     */
    private static final int ORDER_SUCCESS = 2;
    private ProgressDialog dialog;

    /**
     * Callback the host activity must implement; it is called after a claim succeeds and after
     * request code 24 returns.
     */
    public interface ConfirmListener {
        public void changeToReply();
    }

    public NewConsultationFragment() {
        list = new ArrayList<Consultation>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_consultation, container,
                false);
        // The user id is read once per view creation. A missing entry gives an empty string, which
        // is still sent with each request.
        controller = ClientController.getController(getActivity());
        context = getActivity();
        SharedPreferences sp = context.getSharedPreferences(
                "config", 0);
        userId = sp.getString("userid", "");
        listView = (PullToRefreshListview) view
                .findViewById(R.id.listView);

        loadMoreView = inflater.inflate(R.layout.listview_footer, null);// 获取底部加载更过布局
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        loadMoreView.setFocusableInTouchMode(false);
        foot_more = (TextView) loadMoreView
                .findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);

        // The footer doubles as the load-more indicator; its text and spinner are set by the
        // scroll listener and the handler.
        listView.addFooterView(loadMoreView);// 添加底部视图，必须在setAdapter前


        empty = (TextView) view.findViewById(R.id.empty);

        adapter = new NewConsultationAdapter(getActivity(), list, this);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(this);
        listView.setSelection(adapter.getCount() - 1);
        setListener();

        // The window and list are reset each time the view is rebuilt, so the first page is
        // fetched again.
        start = 0;
        end = 9;
        list.clear();
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(1003).sendToTarget();
        }
        return view;
    }

    private void setListener() {
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position 0 is the pull-to-refresh header
                int pos = position - 1;
                // The bounds check skips taps on the header and on the load-more footer, whose
                // adjusted position equals list.size().
                if (pos >= 0 && pos < list.size()) {
                    Consultation c = list.get(position - 1);
                    controller.goNewConsultationChatActivity(getActivity(), c.getFc_id(),c.getUser_id());
                }
            }
        });
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll events are passed on to the pull-to-refresh list first so its header
                // logic still works.
                listView.onScrollStateChanged(view, scrollState);
                // Load more only when idle and the server has rows past the window; for example
                // totalCount 23 with start 20 still loads, start 30 does not.
                if (!isRequesting && totalCount > start) {
                    boolean scrollEnd = false;

                    try {
                        // getPositionForView can throw if the footer is not attached, so any
                        // failure just counts as not at the end.
                        if (view.getPositionForView(loadMoreView) == view
                                .getLastVisiblePosition())// 滚动到底部
                            scrollEnd = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        scrollEnd = false;
                    }

                    if (scrollEnd) {
                        foot_more.setText(R.string.loading);
                        foot_progress.setVisibility(ProgressBar.VISIBLE);
                        getData();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });

        listView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh during a running request is ignored, so two requests never overlap
                // from here.
                if(!isRequesting){
                    foot_progress.setVisibility(ProgressBar.GONE);
                    foot_more.setText("");
                    if (NetworkUtils.isNetworkConnected(context)) {
                        // Clearing before the fetch makes the reply replace the list rather than
                        // add to it.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        start = 0;
                        end = 9;
                        getData();
                    } else {
                        myHandler.sendEmptyMessage(1000);
                    }
                }
            }
        });
        listView.setItemsCanFocus(true);
    }

    private void getData() {
        if (NetworkUtils.isNetworkConnected(context)) {
            isRequesting = true;
            // Armed before the thread starts, so a hung request still ends in a 1001 message after
            // 30 seconds.
            myHandler.postDelayed(timeout, 30 * 1000);
            // The string is read on the main thread, because the worker may run after the fragment
            // has detached.
            final String cannotConnect = getString(R.string.cannot_connection_server);
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    // The message defaults to 1004 with the connection error text, so a null
                    // response falls through as that error.
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = cannotConnect;
                    try {
                        Thread.sleep(1000);
                        // The page number comes from start: start 0 gives page 1, start 10 gives
                        // page 2. start is read on the worker thread when the call runs.
                        String result = HttpPatientService.getFreeConsult_ys(ROW_COUNT+"", ((start/ROW_COUNT))+1+"", userId);
                        System.out.println("result---------->" + result);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Code 2 means success; any other code sends the server's desc text as
                            // a 1004 message.
                            if (obj.getInt("code") == 2) {
                                JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
                                totalCount = obj.getJSONObject("result").getInt("totalCount");
                                System.out.println("totalCount--------------->" + totalCount);
                                List<Consultation> items = new ArrayList<Consultation>();
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject resObj = resArray.getJSONObject(i);
                                    Consultation item = new Consultation();
                                    item.setContent(resObj.getString("content"));
                                    item.setName(resObj.getString("name"));
                                    // imgurl goes through JsonUtils, unlike the other fields,
                                    // which use getString and throw, giving a 1002, when a key is
                                    // missing.
                                    item.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
                                    item.setFc_id(resObj.getString("fc_id"));
                                    item.setTime(resObj.getString("iTime"));
                                    item.setUser_id(resObj.getString("user_id"));
                                    items.add(item);
                                }
                                // The parsed rows are handed to the handler, which adds them to
                                // the list and moves the window on the main thread.
                                msg.obj = items;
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
                    // If the timeout has already been handled, isRequesting is false and this late
                    // result is thrown away.
                    if (isRequesting)
                        myHandler.sendMessage(msg);
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }

    }

    /**
     * Runs on the main thread after 30 seconds and only sends a 1001 message; the handler does the
     * cleanup.
     */
    private final Runnable timeout = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };
    private final Handler myHandler = new Handler() {

        @Override
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            // The posted timeout runnable leaves the state alone; its 1001 message follows.
            if (msg.getCallback() != null) {
                return;
            }
            // Any real message ends the request, so the pending timeout is cancelled and any
            // progress dialog is closed.
            removeCallbacks(timeout);
            if(dialog != null){
                dialog.dismiss();
                dialog = null;
            }
            // When the fragment is detached nothing is updated and isRequesting stays set, since
            // UI and activity calls need the host.
            if (isAdded()) {
                switch (msg.what) {
                case ORDER_SUCCESS:
                    String res = msg.obj.toString();
                    System.out.println("res-------->" + res);
                    // The server replies "1" when the claim is accepted; arg1 is the position
                    // given to getOrder and removed from the list.
                    if(res.equals("1")){
                        list.remove(msg.arg1);
                        ((ConsultationActivity)getActivity()).setIndicatorCount(0,list.size());
                        adapter.notifyDataSetChanged();
                        showToast2(getActivity().getString(R.string.answer_sucess));
                    } else {
                        showToast(getActivity().getString(R.string.answer_faiues_tip));
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 1000:// no network connection
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    loadMoreView.setVisibility(View.VISIBLE);
                    foot_progress.setVisibility(ProgressBar.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getActivity().getString(R.string.no_connection));
                    break;
                case 1001:// request timed out
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(ProgressBar.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // The toast shows only while a request is still marked running; isRequesting
                    // is cleared at the end of the switch.
                    if (isRequesting)
                        showToast( getActivity().getString(
                                R.string.connection_timeout));
                    break;
                case 1002:// exception while requesting
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // For 1002, obj is always the exception caught by a worker thread.
                    showToast( getActivity().getString(R.string.contection_excption)
                            + ((Exception) msg.obj).getMessage());
                    break;
                case 1003:// list loaded
                    if (msg.obj != null) {
                        list.addAll((List<Consultation>) msg.obj);
                        // The window moves on even for an empty page: start 0, end 9 becomes start
                        // 10, end 19.
                        start = end + 1;
                        end += ROW_COUNT;
                    }
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete(getActivity().getString(R.string.pull_to_refresh_update)
                            + new Date().toLocaleString());
                    // No pages are left. With an empty list the list view is swapped for the empty
                    // text, otherwise the footer text is cleared.
                    if (totalCount <= start) {
                        foot_progress.setVisibility(ProgressBar.GONE);
                        if (list.size() == 0) {
                            listView.setVisibility(View.GONE);
                            empty.setVisibility(View.VISIBLE);
                        } else
                            foot_more.setText("");
                    } else {
                        foot_progress.setVisibility(ProgressBar.GONE);
                        foot_more.setText(R.string.loading);
                    }
                    // Applies after either branch above, so an empty result always shows the
                    // no-data footer.
                    if (list.size() == 0) {
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.nodata);
                    }
                    ((ConsultationActivity)getActivity()).setIndicatorCount(0,list.size());
                    break;
                case 1004:// server error or unreachable
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    if (msg.obj != null) {
                        showToast( (String) msg.obj);
                    }
                    break;
                default:
                    break;
                }
                isRequesting = false;
            }

        };
    };

    private void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    private void showToast2(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        // Unlike showToast, this also tells the host to switch to the reply view, so it is used
        // only for a successful claim.
        cancelListener.changeToReply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a clearer message when the host does not implement ConfirmListener.
            cancelListener = (ConfirmListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement ConfirmListener");
        }
    }

    /**
     * Claims consultation fc_id for this user; pos is the row removed when the claim succeeds. It
     * shares isRequesting and the timeout with page loading.
     */
    public void getOrder(final String fc_id , final int pos){
        if (NetworkUtils.isNetworkConnected(context)) {
            isRequesting = true;
            myHandler.postDelayed(timeout, 30 * 1000);
            // The dialog cannot be cancelled by the user; the handler dismisses it on the next
            // real message, including the timeout.
            getDefaultProgressDialog(getResources().getString(R.string.answer_tip));  
            final String cannotConnect = getString(R.string.cannot_connection_server);
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = cannotConnect;
                    try {
                        Thread.sleep(1000);
                        String result = HttpPatientService.addAnswer(userId, fc_id);
                        System.out.println("result---------->" + result);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getInt("code") == 2) {
                                String res = obj.getJSONObject("result").getString("addAnswer");
                                // The claim result string travels in obj and the row position in
                                // arg1, both read by the ORDER_SUCCESS branch.
                                msg.obj = res;
                                msg.arg1 = pos;
                                msg.what = ORDER_SUCCESS;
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
                        myHandler.sendMessage(msg);
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }
    }
    
    private void getDefaultProgressDialog(String msg){  
        dialog = new ProgressDialog(getActivity());  
        dialog.setMessage(msg);  
        dialog.setCancelable(false);  
        dialog.setCanceledOnTouchOutside(false);  
        dialog.setOnCancelListener(new OnCancelListener() {  
             @Override
             public void onCancel(DialogInterface dialog) {  
                 // Stops the pending timeout if the dialog is ever cancelled, so no timeout toast
                 // follows.
                 myHandler.removeCallbacks(timeout);  
             }  
        });
        dialog.show();      
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("2222222222222");
        switch (requestCode) {
        // Request code 24 empties the list and resets the window and indicator without fetching,
        // then switches the host to replies.
        case 24:
            list.clear();
            adapter.notifyDataSetChanged();
            start = 0;
            end = 9;
            ((ConsultationActivity)getActivity()).setIndicatorCount(0,list.size());
            cancelListener.changeToReply();
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
