/*
 * Reads a name, a type id and a numeric id from the launching Intent and saves all three to the
 * private "test" SharedPreferences. It then shows a screen titled with the name, with two fragment
 * tabs: disease introduction and related drugs. onCreate runs in a fixed order: it reads the
 * extras, commits them, builds the views, then wires the back button. Each tab indicator has a
 * count badge that starts hidden and that setIndicatorCount can show or hide later by tab index.
 */
package com.garrivik.medicalcircle.ys.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.fragment.DiseaseIntroductionFragment;
import com.garrivik.fragment.RelatedDrugsFragment;
import com.garrivik.medicalcircle.ys.CommonApp;
import com.garrivik.medicalcircle.ys.R;

public class DrugsActivity extends BaseNotifActivity implements View.OnClickListener {
    private static String TAG = "DrugsActivity";
    private TextView title_textView;
    private Button back_button;
    private FragmentTabHost tabHost;

    private String name;
    private String type_id;
    private int id;

    /**
     * Holds the "id" extra read in onCreate; Bundle.getInt gives 0 when the extra is absent.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drugs);
        CommonApp.getInstance().addActivity(this);
        Intent intent = getIntent();
        // The launching Intent must carry extras, since getExtras returns null otherwise; missing
        // string extras read as null.
        Bundle bundle = intent.getExtras();
        name = bundle.getString("name");
        type_id = bundle.getString("type_id");
        id = bundle.getInt("id");
        System.out.println("id:" + id);
        writeName();
        initViews();
        setListener();
    }

    private void writeName() {
        // Each launch overwrites the name, type_id and id keys of the "test" file, and commit
        // writes them before onCreate continues.
        SharedPreferences mySharedPreferences = getSharedPreferences("test", MODE_PRIVATE);
        // 实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // 保存数据
        editor.putString("name", name);
        editor.putString("type_id", type_id);
        editor.putInt("id", id);
        // 提交当前数据
        editor.commit();
    }

    private void initViews() {
        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText(name);
        back_button = (Button) findViewById(R.id.back_button);
        // 载入FragmentTabHost
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab, and it binds fragment content to the realtabcontent
        // container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Tab order sets the indices setIndicatorCount uses: 0 is the disease profile and 1 is the
        // related drugs tab; both fragments get null arguments.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getIndicator(getString(R.string.disease_profile))),
                DiseaseIntroductionFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getIndicator(getString(R.string.related_drugs))),
                RelatedDrugsFragment.class, null);
        tabHost.setCurrentTab(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setDividerDrawable(R.color.white); // 设置分割线为白色
        }
    }

    private void setListener() {
        back_button.setOnClickListener(this);
    }

    /**
     * 设置tab显示数量
     *
     * @param index tab序号
     * @param count 数量，为0时隐藏
     */
    public View setIndicatorCount(int index, int count) {
        // index must name an existing tab (0 or 1), or getChildAt returns null and the next line
        // fails; for example, setIndicatorCount(1, 5) shows "5" on the related drugs tab, and
        // count 0 hides the badge again.
        View v = tabHost.getTabWidget().getChildAt(index);
        TextView tv2 = (TextView) v.findViewById(R.id.textView2);
        if (count == 0) {
            tv2.setVisibility(View.GONE);
        } else {
            tv2.setText(count + "");
            tv2.setVisibility(View.VISIBLE);
        }
        return v;
    }

    private View getIndicator(String name) {
        // Inflated with no parent; the badge TextView starts hidden, so a new tab shows only its
        // label until setIndicatorCount is called.
        View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        TextView tv = (TextView) v.findViewById(R.id.textView);
        TextView tv2 = (TextView) v.findViewById(R.id.textView2);
        tv2.setVisibility(View.GONE);
        tv.setText(name);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only back_button is registered with this listener.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            default:
                break;
        }
    }
}
