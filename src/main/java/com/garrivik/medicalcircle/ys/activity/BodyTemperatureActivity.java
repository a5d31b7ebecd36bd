package com.garrivik.medicalcircle.ys.activity;

import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.SelfCheckUtils;
import com.garrivik.widget.chart.MyChartView;

/**
 * Shows the target user's body temperature records (check type 0) of the last six months.
 */
public class BodyTemperatureActivity extends CheckHistoryActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_body_temperature;
	}

	@Override
	protected int getCheckType() {
		return 0;
	}

	@Override
	protected void initBands(MyChartView chartView) {
		// Bands of SelfCheckUtils.getWenduLevel: normal below 37.3, low fever below 38, high
		// fever above. The top band reaches 42, the highest value AddBodyTemperatureActivity
		// accepts, so no reading falls outside the chart.
		chartView.addYLabel(SelfCheckUtils.WENDU_LEVEL[0], SelfCheckUtils.WENDU_LEVEL[1], 0f, 0f, SelfCheckUtils.NORMAL_COLOR, getString(R.string.normal));
		chartView.addYLabel(SelfCheckUtils.WENDU_LEVEL[1], SelfCheckUtils.WENDU_LEVEL[2], 0f, 0f, SelfCheckUtils.LIGHT_COLOR, getString(R.string.health_low_fever));
		chartView.addYLabel(SelfCheckUtils.WENDU_LEVEL[2], 42f, 0f, 0f, SelfCheckUtils.HIGH_COLOR, getString(R.string.health_high_fever));
		chartView.setyGridSpace(0.5f);
		chartView.setRange(8, 3);
	}

	@Override
	protected String getPopupValue(CheckItem item) {
		return item.getValue1() + "℃";
	}

	@Override
	protected void goAdd(ClientController controller, String targetId) {
		// 添加体温
		controller.goAddBodyTemperatureActivity(this, targetId);
	}
}
