package com.garrivik.medicalcircle.ys.activity;

import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.garrivik.adapter.CheckBloodOxygenAdapter;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.SelfCheckUtils;
import com.garrivik.widget.chart.MyChartView;

import java.util.ArrayList;

/**
 * Shows the target user's blood oxygen records (check type 4) of the last six months. value1 is
 * the saturation in percent; value2, when present, is the pulse.
 */
public class BloodOxygenActivity extends CheckHistoryActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_blood_oxygen;
	}

	@Override
	protected int getCheckType() {
		return 4;
	}

	@Override
	protected BaseAdapter createAdapter(ArrayList<CheckItem> list) {
		return new CheckBloodOxygenAdapter(this, list);
	}

	@Override
	protected void initBands(MyChartView chartView) {
		// Three bands with the labels and colours of CheckBloodOxygenAdapter. The second value
		// range is empty, so the pulse in value2 is not plotted.
		chartView.addYLabel(SelfCheckUtils.XUEYANG_LEVEL[0], SelfCheckUtils.XUEYANG_LEVEL[1], 0f, 0f, SelfCheckUtils.HIGH_COLOR, getString(R.string.abnormal));
		chartView.addYLabel(SelfCheckUtils.XUEYANG_LEVEL[1], SelfCheckUtils.XUEYANG_LEVEL[2], 0f, 0f, SelfCheckUtils.LIGHT_COLOR, getString(R.string.slightly_lower));
		chartView.addYLabel(SelfCheckUtils.XUEYANG_LEVEL[2], SelfCheckUtils.XUEYANG_LEVEL[3], 0f, 0f, SelfCheckUtils.NORMAL_COLOR, getString(R.string.normal));
		chartView.setyGridSpace(0.5f);
		chartView.setRange(8, 3);
	}

	@Override
	protected String getPopupValue(CheckItem item) {
		String text = item.getValue1() + "%";
		if (!TextUtils.isEmpty(item.getValue2())) {
			text += " " + item.getValue2() + getString(R.string.chi_mei_feng);
		}
		return text;
	}

	@Override
	protected void goAdd(ClientController controller, String targetId) {
		// 添加血氧
		controller.goAddBloodOxygenActivity(this, targetId);
	}
}
