package com.garrivik.widget.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a ChartView: its points in drawing order.
 */
public class ChartSeries {

	public List<Point> list = new ArrayList<Point>();

	/**
	 * A point in value units. idx is the point's index in its source data, -1 for the helper points
	 * ChartView adds at the chart's edges.
	 */
	public class Point {
		public float x;
		public float y;
		public int idx;

		public Point(float x, float y, int idx) {
			this.x = x;
			this.y = y;
			this.idx = idx;
		}
	}
}
