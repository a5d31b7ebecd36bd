package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.Drugs;

import java.util.List;

/**
 * Grid of common drugs (RecommendationsActivity), cells as GridCellAdapter tells; each cell's tag
 * is its GridViewHolder2.
 */
public class GridView2Adapter extends GridCellAdapter<Drugs> {

	public GridView2Adapter(Activity activity, List<Drugs> list) {
		super(activity, list);
	}

	@Override
	String name(Drugs row) {
		return row.getName();
	}

	@Override
	Holder newHolder() {
		return new GridViewHolder2();
	}

	public static class GridViewHolder2 extends Holder {
	}
}
