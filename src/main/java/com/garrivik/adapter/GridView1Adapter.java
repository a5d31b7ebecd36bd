package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.Prescription;

import java.util.List;

/**
 * Grid of saved prescriptions (RecommendationsActivity), cells as GridCellAdapter tells; each
 * cell's tag is its GridViewHolder.
 */
public class GridView1Adapter extends GridCellAdapter<Prescription> {

	public GridView1Adapter(Activity activity, List<Prescription> list) {
		super(activity, list);
	}

	@Override
	String name(Prescription row) {
		return row.getPreName();
	}

	@Override
	Holder newHolder() {
		return new GridViewHolder();
	}

	public static class GridViewHolder extends Holder {
	}
}
