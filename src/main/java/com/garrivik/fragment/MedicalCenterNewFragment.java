/*
 * Shows a paged list of consultations for the user id stored in the "config" preferences, with
 * pull-to-refresh, load-more on scrolling to the footer, and an answer action. getData and
 * getOrder each start a background thread that builds a Message and sends it to myHandler, which
 * updates list, the footer, the empty view and the host activity's indicator count on the main
 * thread. A 30-second timeout runnable posted on the same handler turns into message 1001 if no
 * result comes first. The paging fields, totalCount and isRequesting are shared by the main thread
 * and those worker threads. The host activity must implement ConfirmListener and be a
 * MedicalCenterActivity, since both casts are made on it.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MedicalCenterAdapter;
import com.garrivik.bean.Consultation;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.MedicalCenterActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalCenterNewChatActivity;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 会诊。
 */
public class MedicalCenterNewFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener {

    private Context context;
    private String userId;
    /**
     * Callback into the host activity, invoked after an answer succeeds and after returning from
     * the chat screen with request code 24; onAttach rejects any activity that does not implement
     * it.
     */
    public interface ConfirmListener {
        public void changeToReply();
    }

    /**
     * The attached activity cast to ConfirmListener in onAttach, so it is non-null once the
     * fragment is attached.
     */
    private ConfirmListener cancelListener;
    private ClientController controller;

    private PullToRefreshListview listView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private TextView empty;
    private MedicalCenterAdapter adapter;
    private View loadMoreView;
    private ProgressDialog dialog;
    /**
     * Total row count reported by the server; while it is greater than start, more pages remain
     * and load-more stays enabled.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 10;
    /**
     * start is the index of the first row of the next page to request and end the last, so the
     * page number sent is start / ROW_COUNT + 1; with start 0 page 1 is requested, and after it
     * loads start is 10, end 19 and page 2 comes next.
     */
    private int start = 0;
    private int end = 9;
    /**
     * Set when a request begins and cleared by myHandler after any handled message; it blocks
     * refresh and load-more, and a worker thread sends its result only while it is still true.
     */
    private boolean isRequesting = false;
    private boolean isResume = false;
    private List<Consultation> list = new ArrayList<>();

    /**
     * Message codes used with myHandler: 2 answer result, 1000 no network, 1001 timeout, 1002
     * exception, 1003 page loaded, 1004 server or connection failure text.
     */
    private final static int ORDER_SUCCESS = 2;
    /**
     * Posted with a 30-second delay by getData and getOrder; when it runs it only sends 1001, and
     * dispatchMessage removes it whenever any other result message arrives first.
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
     * Every message other than a posted runnable cancels the pending timeout and closes any
     * progress dialog before it is handled. The message is only handled, and isRequesting only
     * cleared, while the fragment is attached.
     */
    private final Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // super runs first so posted runnables such as timeout execute; the early return then
            // keeps a runnable from cancelling the timeout or the dialog itself.
            super.dispatchMessage(msg);
            if (msg.getCallback() != null) {
                return;
            }
            removeCallbacks(timeout);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (isAdded()) {
                switch (msg.what) {
                    case ORDER_SUCCESS:
                        String res = msg.obj.toString();
                        System.out
                                .println("res-------->" + res);
                        // "1" from addAnswer means the answer was accepted; the row at the adapter
                        // position carried in arg1 is removed and the tab count updated, and
                        // showToast2 also tells the host to switch to replies.
                        if (res.equals("1")) {
                            list.remove(msg.arg1);
                            ((MedicalCenterActivity) getActivity()).setIndicatorCount(0, list.size());
                            adapter.notifyDataSetChanged();
                            showToast2(getActivity().getString(R.string.answer_sucess));
                        } else {
                            showToast(getActivity().getString(
                                    R.string.answer_faiues_tip));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 1003:// 获取数据成功
                        if (msg.obj != null) {
                            // obj is null when onCreateView reuses an existing list, so this case
                            // then only refreshes the views without appending.
                            list.addAll((List<Consultation>) msg.obj);
                        }
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete(getActivity().getString(
                                R.string.pull_to_refresh_update)
                                + new Date().toLocaleString());
                        // start was already advanced by the worker thread, so this tests whether
                        // the page just loaded was the last one; with totalCount 8 and start now
                        // 10 the footer is cleared, or the empty view replaces the list if nothing
                        // arrived.
                        if (totalCount <= start) {
                            foot_progress.setVisibility(View.GONE);
                            if (list.size() == 0) {
                                listView.setVisibility(View.GONE);
                                empty.setVisibility(View.VISIBLE);
                            } else {
                                foot_more.setText("");
                            }
                        } else {
                            foot_progress.setVisibility(View.GONE);
                            foot_more.setText(R.string.loading);
                        }
                        // An empty list always ends with the no-data footer text, overriding the
                        // text set just above.
                        if (list.size() == 0) {
                            foot_progress.setVisibility(View.GONE);
                            foot_more.setText(R.string.nodata);
                        }
                        ((MedicalCenterActivity) getActivity()).setIndicatorCount(0, list.size());
                        break;
                    case 1001:// 超时
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // The toast is shown only if no result was handled first; after this
                        // message isRequesting is false, so a request finishing later is not sent.
                        if (isRequesting) {
                            showToast(getActivity().getString(
                                    R.string.connection_timeout));
                        }
                        break;
                    case 1002:// 首次进入加载数据失败，或刷新失败
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        showToast(getActivity().getString(
                                R.string.contection_excption)
                                + ((Exception) msg.obj).getMessage());
                        break;
                    case 1000:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        // Sent when no network is detected by refresh, getData or getOrder.
                        loadMoreView.setVisibility(View.VISIBLE);
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        showToast(getActivity().getString(R.string.no_connection));
                        break;
                    case 1004:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // obj holds either the server's desc field or the cannot-connect text set
                        // as the worker's default.
                        if (msg.obj != null) {
                            showToast((String) msg.obj);
                        }
                        break;

                    default:
                        break;
                }
                // Cleared for every handled message, including unknown codes, but not when the
                // fragment is detached.
                isRequesting = false;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medical_center_new,
                container, false);
        controller = ClientController.getController(getActivity());
        context = getActivity();
        SharedPreferences settings = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        // Falls back to an empty user id when none has been stored.
        userId = settings.getString("userid", "");
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        // The footer is inflated on its own and disabled so it does not act as a clickable row; it
        // is added before setAdapter, which ListView requires on older platform versions.
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        loadMoreView.setFocusableInTouchMode(false);
        foot_more = (TextView) loadMoreView
                .findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        empty = (TextView) view.findViewById(R.id.empty);
        // The adapter shares the same list instance, so every change to list followed by
        // notifyDataSetChanged updates the display.
        adapter = new MedicalCenterAdapter(getActivity(), list, this);
        listView.setAdapter(adapter);

        listView.setOnTouchListener(this);
        listView.setSelection(adapter.getCount() - 1);
        setListener();
        // When the view is recreated while the fragment still holds rows, no request is made and
        // the existing data is redisplayed through message 1003.
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(1003)
                    .sendToTarget();
        }
        return view;
    }

    private void setListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Item positions are one ahead of list indexes, so position 1 maps to list index
                // 0; positions that fall outside list, such as the footer's, are ignored.
                if(position-1>=0 && (position-1)<list.size()){
                    Consultation c = list.get(position-1);
                    // Request code 24 matches the case handled in onActivityResult.
                    MedicalCenterNewChatActivity.jumpActivityFrom(getActivity(),
                            c.getFc_id(), c.getUser_id(), 24);
                }
            }

        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll events are forwarded so the pull-to-refresh list can track its own header
                // state.
                listView.onScrollStateChanged(view, scrollState);
                // Load-more runs only when no request is in flight and the server reported more
                // rows than have been requested.
                if (!isRequesting && totalCount > start) {
                    boolean scrollEnd = false;
                    try {
                        // The next page is fetched only when the footer is the last visible item;
                        // a lookup failure is treated as not at the end.
                        if (view.getPositionForView(loadMoreView) == view
                                .getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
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

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);

            }

        });
        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running request is ignored.
                if (!isRequesting) {
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    if (NetworkUtils.isNetworkConnected(context)) {
                        // Clears the rows and resets paging to the first page before fetching
                        // again.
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

    /**
     * Fetches the page after start and reports it to myHandler, which appends it to list. The handler
     * cancels the 30-second timeout when any result arrives.
     */
    private void getData() {
        if (NetworkUtils.isNetworkConnected(context)) {
            isRequesting = true;
            myHandler.postDelayed(timeout, 30000L);
            // getString needs an attached fragment, so the text is read here on the main thread
            // instead of in the worker.
            final String cannotConnect = getString(R.string.cannot_connection_server);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The message defaults to 1004 with the cannot-connect text, which is what is
                    // sent when the service returns null.
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = cannotConnect;
                    try {
                        Thread.sleep(1000);
                        // Page number derived from start, for example start 20 with ROW_COUNT 10
                        // requests page 3.
                        String result = HttpCaseService.getMEC_ys2(userId,start/ROW_COUNT + 1, ROW_COUNT);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Only code 2 is treated as success; any other code sends the server's
                            // desc text as a 1004 message.
                            if (obj.getInt("code") == 2) {
                                JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
                                totalCount = obj.getJSONObject("result").getInt("totalCount");
                                List<Consultation> items = new ArrayList<>();
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject resObj = resArray.getJSONObject(i);
                                    Consultation item = new Consultation();
                                    // content, name, mec_id, createTime and user_id are read with
                                    // getString, which throws when a key is missing, so one bad
                                    // row turns the whole page into a 1002 message.
                                    item.setContent(resObj.getString("content"));
                                    item.setName(resObj.getString("name"));
                                    item.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
                                    item.setFc_id(resObj.getString("mec_id"));
                                    item.setTime(resObj.getString("createTime"));
                                    item.setUser_id(resObj
                                            .getString("user_id"));
                                    item.setTodoDoctorId(JsonUtils.getJSONString(resObj, "to_d_id"));
                                    items.add(item);
                                }
                                // Paging advances only after a successful parse, for example from
                                // start 0, end 9 to start 10, end 19.
                                start = end + 1;
                                end += ROW_COUNT;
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
                    // Skipped when the timeout has already been handled, so a late result is
                    // dropped.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }


    }

    private void showToast(String text) {

        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    /**
     * Besides the toast, asks the host activity to switch to the reply view.
     */
    private void showToast2(String text) {

        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        cancelListener.changeToReply();
    }


    @Override
    public void onClick(View v) {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ConfirmListener fails at attach time with a
            // ClassCastException naming the activity.
            cancelListener = (ConfirmListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement ConfirmListener");
        }
    }

    /**
     * Submits an answer for fc_id; pos is the adapter row to remove when the server accepts it,
     * and a progress dialog stays up until myHandler handles the result.
     */
    public void getOrder(final String fc_id, final int pos) {
        if (NetworkUtils.isNetworkConnected(context)) {
            isRequesting = true;
            myHandler.postDelayed(timeout, 30000L);
            getDefaultProgressDialog(getResources().getString(
                    R.string.answer_tip));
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
                        String result = HttpCaseService
                                .addAnswer(userId, fc_id);
                        System.out.println("result---------->" + result);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getInt("code") == 2) {
                                String res = obj.getJSONObject("result")
                                        .getString("addAnswer");
                                msg.obj = res;
                                // The row position travels in arg1 so the handler can remove that
                                // entry from list.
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
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }

    }

    /**
     * The dialog is kept in a field so myHandler can dismiss it, and it cannot be cancelled by a
     * touch outside it.
     */
    private void getDefaultProgressDialog(String msg) {
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Cancelling the dialog removes the pending timeout, so no 1001 message follows.
                myHandler.removeCallbacks(timeout);
            }
        });
        dialog.show();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves every touch to the list's own handling.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the chat screen clears the rows and resets paging without fetching
            // again, sets the tab count to zero and switches the host to replies.
            case 24:
                list.clear();
                start = 0;
                end = 9;
                adapter.notifyDataSetChanged();
                ((MedicalCenterActivity) getActivity()).setIndicatorCount(0, list.size());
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
