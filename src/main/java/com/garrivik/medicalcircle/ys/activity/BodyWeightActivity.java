package com.garrivik.medicalcircle.ys.activity;

import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.SelfCheckUtils;
import com.garrivik.widget.chart.MyChartView;

/**
 * Shows the target user's body weight records (check type 5) of the last six months. value1 is the
 * weight in kg and value2 the height in cm, from which the chart plots the BMI.
 */
public class BodyWeightActivity extends CheckHistoryActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_body_weight;
	}

	@Override
	protected int getCheckType() {
		return 5;
	}

	@Override
	protected void initBands(MyChartView chartView) {
		// BMI bands of SelfCheckUtils.getTizhongLevel; MyChartView computes the BMI of type-5
		// items from value1 and value2.
		chartView.addYLabel(SelfCheckUtils.TIZHONG_LEVEL[0], SelfCheckUtils.TIZHONG_LEVEL[1], 0f, 0f, SelfCheckUtils.LOW_COLOR, getString(R.string.health_thin));
		chartView.addYLabel(SelfCheckUtils.TIZHONG_LEVEL[1], SelfCheckUtils.TIZHONG_LEVEL[2], 0f, 0f, SelfCheckUtils.NORMAL_COLOR, getString(R.string.normal));
		chartView.addYLabel(SelfCheckUtils.TIZHONG_LEVEL[2], SelfCheckUtils.TIZHONG_LEVEL[3], 0f, 0f, SelfCheckUtils.LIGHT_COLOR, getString(R.string.health_overweight));
		chartView.addYLabel(SelfCheckUtils.TIZHONG_LEVEL[3], SelfCheckUtils.TIZHONG_LEVEL[4], 0f, 0f, SelfCheckUtils.MIDDLE_COLOR, getString(R.string.health_obesity));
		chartView.addYLabel(SelfCheckUtils.TIZHONG_LEVEL[4], SelfCheckUtils.TIZHONG_LEVEL[5], 0f, 0f, SelfCheckUtils.HIGH_COLOR, getString(R.string.health_severe_obesity));
		chartView.setyGridSpace(1.0f);
		chartView.setRange(8, 5);
	}

	@Override
	protected String getPopupValue(CheckItem item) {
		return item.getValue1() + "kg";
	}

	@Override
	protected void goAdd(ClientController controller, String targetId) {
		// 添加体重
		controller.goAddBodyWeightActivity(this, targetId);
	}
}
