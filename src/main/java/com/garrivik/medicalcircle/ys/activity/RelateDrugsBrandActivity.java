/*
 * Shows the drugs of one manufacturer, whose name arrives in the starting intent's "vender" extra,
 * and opens a drug's detail screen when a row is tapped. onCreate binds the list view to an
 * adapter over the shared list, reads the extra and then calls getData. getData shows a cancelable
 * progress dialog, arms a 30-second timeout and queries the service on a worker thread. The thread
 * parses the JSON reply into Drugs rows and sends one coded Message to myHandler, which was
 * created on the main thread; it ends the loading state and either appends the rows or shows a
 * toast. Cancelling the dialog clears isRequesting, so the worker's message is then not sent.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.http.HttpMedicineDicService;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelateDrugsBrandActivity extends Activity implements
        View.OnClickListener {
    /**
     * Message code 0, sent when the reply's findByVender flag is not "1"; the handler answers it
     * with the no-data toast.
     */
    private static final int NODATA = 0;
    private MyAdapter adapter;
    private ListView listView;
    private Button back_button;
    private Context context;
    /**
     * Filled from the reply's totalCount on the worker thread when a reply parses successfully.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 1000;
    /**
     * start and end bound a page of ROW_COUNT rows; each successful parse moves both forward by
     * ROW_COUNT, e.g. from 0..999 to 1000..1999.
     */
    private int start = 0;
    private int end = ROW_COUNT - 1;
    private List<Drugs> list = new ArrayList<Drugs>();
    /**
     * Set before each request and cleared only when the progress dialog is cancelled; the worker
     * checks it just before sending its result.
     */
    private boolean isRequesting = false;
    private String type_id;
    private int id;
    private String name;
    /**
     * The dialog of the pending request, or null once the handler has dismissed it.
     */
    private ProgressDialog dialog;

    /**
     * Posted by getData and turned into message 1001, which has no case in the switch;
     * isRequesting stays true, so a reply that arrives after it is still delivered and handled.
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
     * Every message, whatever its code, first cancels the pending timeout and dismisses the
     * progress dialog; the posted timeout runnable itself only runs. So the first answer to
     * arrive, including the timeout's 1001, ends the loading state.
     */
    private final Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.getCallback() != null) {
                return;
            }
            removeCallbacks(timeout);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            switch (msg.what) {
                case 1000:
                    toastInfo(getString(R.string.no_connection));
                    break;
                case 1002:
                    // msg.obj holds the exception caught on the worker thread, and its message is
                    // appended to the error text.
                    toastInfo(getString(R.string.contection_excption)
                            + ((Exception) msg.obj).getMessage());
                    break;
                case 1003:
                    // The worker puts a List<Drugs> in obj only together with code 1003; rows are
                    // appended, and the list is empty here because getData cleared it before the
                    // request.
                    list.addAll((List<Drugs>) msg.obj);
                    adapter.notifyDataSetChanged();

                    break;
                case 1004:
                    // obj is the server-unreachable text the worker sets by default.
                    if (msg.obj != null) {
                        toastInfo((String) msg.obj);
                    }
                    break;
                case 0:
                    toastInfo(getString(R.string.nodata));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context serves the network check and the toasts.
        context = this.getApplicationContext();

        setContentView(R.layout.relate_drugs_brand);
        listView = (ListView) findViewById(R.id.listView);
        back_button = (Button) findViewById(R.id.back_button);

        // The adapter must exist before getData runs, because getData clears the list and notifies
        // it.
        adapter = new MyAdapter(list);
        listView.setAdapter(adapter);
        setListener();
        // readInfo must run before getData, since it fills name, which getData sends as the
        // manufacturer to search for.
        readInfo();
        getData(name);

    }

    private void setListener() {
        back_button.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions index the same list the adapter draws, so d is the tapped row; only
                // its id goes to DrugsDetail, under the key "id".
                Drugs d = (Drugs) list.get(position);
                Intent intent = new Intent(RelateDrugsBrandActivity.this,
                        DrugsDetail.class);
                Bundle b = new Bundle();
                b.putInt("id", d.getId());

                intent.putExtras(b);
                startActivity(intent);

            }
        });
    }

    private void readInfo() {
        Intent intent = getIntent();
        // The manufacturer name is read from the "vender" extra and printed to standard output.
        name = intent.getExtras().getString("vender");
        System.out.println("name:"+name);
    }

    private void getData(final String name) {
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(context);
        if (isNetworkConnected) {

            isRequesting = true;
            // Clearing first means the list shows only the rows of this answer.
            list.clear();
            adapter.notifyDataSetChanged();
            // Any later non-callback message on the handler removes this timeout, so a reply
            // within 30 seconds cancels it.
            myHandler.postDelayed(timeout, 30000L);
            getProgressDialog(getResources().getString(R.string.loading));
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    // Default outcome: 1004 with the server-unreachable text, kept when the result
                    // is null or the code is not 2.
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    List<Drugs> rows = new ArrayList<Drugs>();
                    try {

                        String result = HttpMedicineDicService
                                .findByVender(name);

                        System.out.println("result-->"+result);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            // Only code 2 counts as success; the nested "result" object carries
                            // the flag, the total and the rows.
                            if (code == 2) {
                                String findByVender = obj.getJSONObject(
                                        "result").getString("findByVender");
                                // Only "1" is read as having results. Any other value turns the
                                // message into NODATA.
                                if (findByVender.equals("1")) {
                                    totalCount = obj.getJSONObject("result")
                                            .getInt("totalCount");
                                    JSONArray resArray = obj
                                            .getJSONObject("result")
                                            .getJSONArray("result");
                                    // Every element must have name, element, refprice,
                                    // indications, vender and id; a missing key throws, the reply
                                    // becomes 1002 and no rows are kept.
                                    for (int i = 0; i < resArray.length(); i++) {
                                        JSONObject resObj = resArray
                                                .getJSONObject(i);

                                        Drugs d = new Drugs();

                                        d.setName(resObj.getString("name"));
                                        d.setElement(resObj.getString("element"));
                                        d.setPrice(resObj.getString("refprice"));
                                        d.setIndications(resObj
                                                .getString("indications"));
                                        d.setManufacturers(resObj
                                                .getString("vender"));
                                        d.setId(resObj.getInt("id"));

                                        rows.add(d);
                                    }
                                    start = end + 1;
                                    end = end + ROW_COUNT;
                                    msg.obj = rows;
                                    msg.what = 1003;
                                } else {
                                    msg.what = NODATA;
                                }
                            }
                        }

                    } catch (Exception e) {
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    // A cancelled dialog cleared this flag, and the result is then dropped instead
                    // of sent.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }

            }.start();
        } else {
            // Without a network, no thread, dialog or timeout is started, and the handler only
            // toasts the no-connection text.
            myHandler.sendEmptyMessage(1000);
        }
    }

    private void toastInfo(String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    private void getProgressDialog(String message) {
        // Overwrites the dialog field; the handler dismisses whichever dialog the field holds when
        // a message arrives.
        dialog = new ProgressDialog(RelateDrugsBrandActivity.this);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only the sending of the worker's result is stopped; the HTTP call and the
                // pending timeout go on.
                isRequesting = false;
            }
        });
        dialog.show();
    }

    /**
     * Holds the same list object as the activity, so rows added on 1003 appear once it
     * calls notifyDataSetChanged().
     */
    class MyAdapter extends BaseAdapter {
        private List<Drugs> list;

        public MyAdapter(List<Drugs> list) {
            this.list = list;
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
            Drugs d = list.get(position);
            GroupHolder groupHolder;
            // A row view is inflated once and its TextViews are cached in a GroupHolder tag; a
            // recycled view reuses that holder.
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.relate_drug_item, null);
                groupHolder.name = (TextView) convertView.findViewById(R.id.name);
                groupHolder.price = (TextView) convertView.findViewById(R.id.price);
                groupHolder.indications = (TextView) convertView
                        .findViewById(R.id.applicable);
                groupHolder.manufacturers = (TextView) convertView.findViewById(R.id.manufacturers);

                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();

            }

            // Title is element then name in parentheses, e.g. element "A" and name "B" give
            // "A(B)"; colours are set on every bind because views are recycled.
            groupHolder.name.setText(d.getElement() + "(" + d.getName() + ")");
            groupHolder.name.setTextColor(getResources().getColor(R.color.font));
            // The price gets a ￥ prefix, e.g. refprice "12.5" shows as "￥12.5".
            groupHolder.price.setText("￥" + d.getPrice());
            groupHolder.price.setTextColor(getResources().getColor(
                    R.color.price));
            groupHolder.indications.setText(d.getIndications());
            groupHolder.indications.setTextColor(getResources().getColor(
                    R.color.black));
            groupHolder.manufacturers.setText(d.getManufacturers());

            return convertView;
        }
    }

    /**
     * Holds one row's four TextViews so getView skips the findViewById lookups on recycled rows.
     */
    class GroupHolder {
        TextView name;
        TextView price;
        TextView indications;
        TextView manufacturers;

    }

    @Override
    public void onClick(View v) {
        // The back button is the only view handled here; it closes the screen.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }
}
