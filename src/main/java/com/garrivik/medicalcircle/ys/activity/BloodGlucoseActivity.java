package com.garrivik.medicalcircle.ys.activity;

import android.widget.BaseAdapter;

import com.garrivik.adapter.CheckBloodGlucoseAdapter;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.SelfCheckUtils;
import com.garrivik.widget.chart.MyChartView;

import java.util.ArrayList;

/**
 * Shows the target user's blood glucose records (check type 3) of the last six months. value2
 * holds the meal state (0 fasting, 1 two hours after a meal, 2 random), which chooses the band set
 * of each point.
 */
public class BloodGlucoseActivity extends CheckHistoryActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_blood_glucose;
	}

	@Override
	protected int getCheckType() {
		// MyChartView picks the glucose band set by type 3.
		return 3;
	}

	@Override
	protected BaseAdapter createAdapter(ArrayList<CheckItem> list) {
		return new CheckBloodGlucoseAdapter(this, list);
	}

	@Override
	protected void initBands(MyChartView chartView) {
		// Four bands with the labels of CheckBloodGlucoseAdapter: the first value set is for
		// fasting readings (value2 "0"), the second for the other meal states.
		chartView.addYLabel(SelfCheckUtils.XUETANG1_LEVEL[0], SelfCheckUtils.XUETANG1_LEVEL[1], SelfCheckUtils.XUETANG2_LEVEL[0], SelfCheckUtils.XUETANG2_LEVEL[1], SelfCheckUtils.LOW_COLOR, getString(R.string.too_low));
		chartView.addYLabel(SelfCheckUtils.XUETANG1_LEVEL[1], SelfCheckUtils.XUETANG1_LEVEL[2], SelfCheckUtils.XUETANG2_LEVEL[1], SelfCheckUtils.XUETANG2_LEVEL[2], SelfCheckUtils.GOOD_COLOR, getString(R.string.ideal));
		chartView.addYLabel(SelfCheckUtils.XUETANG1_LEVEL[2], SelfCheckUtils.XUETANG1_LEVEL[3], SelfCheckUtils.XUETANG2_LEVEL[2], SelfCheckUtils.XUETANG2_LEVEL[3], SelfCheckUtils.LIGHT_COLOR, getString(R.string.damaged));
		chartView.addYLabel(SelfCheckUtils.XUETANG1_LEVEL[3], SelfCheckUtils.XUETANG1_LEVEL[4], SelfCheckUtils.XUETANG2_LEVEL[3], SelfCheckUtils.XUETANG2_LEVEL[4], SelfCheckUtils.HIGH_COLOR, getString(R.string.higher));
		chartView.setyGridSpace(1.0f);
		chartView.setRange(8, 4);
	}

	@Override
	protected String getPopupValue(CheckItem item) {
		return item.getValue1() + "mmol/L";
	}

	@Override
	protected void goAdd(ClientController controller, String targetId) {
		// 添加血糖
		controller.goAddBloodGlucoseActivity(this, targetId);
	}
}
