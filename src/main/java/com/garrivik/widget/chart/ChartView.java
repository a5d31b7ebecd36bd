/*
 * Draws a line chart with a grid, coloured y-axis range bands with names, x-axis text labels, and
 * any number of series, each shown as a polyline with a shaded area beneath it and hollow point
 * markers. Callers set the range, labels and series through the setters and add methods. onDraw
 * recomputes the plot and label rectangles on each pass from the view size and density.
 * onTouchEvent hit-tests against the plot rectangle from the last draw. None of the shown setters
 * calls invalidate, so the caller must request a redraw after changing anything.
 */
package com.garrivik.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.garrivik.widget.chart.ChartSeries.Point;

import java.util.ArrayList;
import java.util.Objects;

public class ChartView extends View{
	/**
	 * Screen density from init; every dimension constant and size field is multiplied by it in
	 * onDraw, except labelsTextSize.
	 */
	private float density;
	/**
	 * Width of the left strip for y-band names, in density-independent units.
	 */
	private static final float Y_LABEL_WIDTH=37;
	private static final float X_LABEL_HIGHT=32;
	private static final float Y_AXIS_WIDTH=2;
	private ArrayList<XLabel> xLabels=new ArrayList<XLabel>();
	private ArrayList<YLabel> yLabels=new ArrayList<YLabel>();
	/**
	 * data, lineColors and shadowColors are parallel lists; addSeries appends to all three, so
	 * index j selects a series and its two colours.
	 */
	private ArrayList<ChartSeries> data=new ArrayList<ChartSeries>();
	private ArrayList<Integer> lineColors=new ArrayList<>();
	private ArrayList<Integer> shadowColors=new ArrayList<>();
	/**
	 * 最小x值
	 */
	private float minX=1;
	/**
	 * 最大x值
	 */
	private float maxX=13;
	/**
	 * 最小y值
	 */
	private float minY=35;
	/**
	 * 最大y值
	 */
	private float maxY=42;
	/**
	 * 标注文字大小
	 */
	private float labelsTextSize=14;
	/**
	 * x轴网格间距
	 */
	private float xGridSpace=1;
	/**
	 * y轴网格间距
	 */
	private float yGridSpace=1;
	/**
	 * 线宽
	 */
	private float lineWidth=2;
	/**
	 * 点的圆直径
	 */
	private float pointSize=10;
	/**
	 * 点的笔宽
	 */
	private float pointStrokeWidth=1.5f;
	private int gridColor=0xffededed;
	private int labelColor=0xffa6a6b6;
	private int backgroundColor=0xffffffff;
	/**
	 * Gap at the right of the plot area, in density-independent units.
	 */
	private float marginRight=20;
	/**
	 * Plot area, rebuilt in onDraw and reused by onTouchEvent to map points to pixels.
	 */
	private Rect rect=new Rect();
	private Rect yRect=new Rect();
	private Rect xRect=new Rect();
	public ChartView(Context context) {
		super(context);
		init();
	}
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	private void init(){
		DisplayMetrics metric = getResources().getDisplayMetrics();
		density=metric.density;
	}
	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}
	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}
	/**
	 * maxX must differ from minX, and maxY from minY, because each span divides a pixel size in
	 * onDraw and onTouchEvent.
	 */
	public void setRange(float minX,float maxX,float minY,float maxY){
		this.minX=minX;
		this.maxX=maxX;
		this.minY=minY;
		this.maxY=maxY;
	}
	/**
	 * 添加y轴的区域标注
	 */
	public void addYLabel(float startValue,float endValue,int color,String name){
		yLabels.add(new YLabel(startValue, endValue, color, name));
	}
	public void clearXLabel(){
		xLabels.clear();
	}
	/**
	 * 添加x轴标注
	 */
	public void addXLabel(float value,String name){
		xLabels.add(new XLabel(value, name));
	}
	public void clearYLabel(){
		yLabels.clear();
	}
	public void setxGridSpace(float xGridSpace) {
		this.xGridSpace = xGridSpace;
	}
	public void setyGridSpace(float yGridSpace) {
		this.yGridSpace = yGridSpace;
	}
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}
	public void setPointSize(float pointSize) {
		this.pointSize = pointSize;
	}
	public void setPointStrokeWidth(float pointStrokeWidth) {
		this.pointStrokeWidth = pointStrokeWidth;
	}
	/**
	 * Stores the colour only to fill point markers; the view's own background is not set by this
	 * override.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}
	/**
	 * 添加数据
	 * @param series 数据序列
	 * @param lineColor 线条颜色
	 * @param shadowColor 阴影颜色
	 */
	public void addSeries(ChartSeries series,int lineColor,int shadowColor){
		data.add(series);
		lineColors.add(lineColor);
		shadowColors.add(shadowColor);
	}
	private OnChartItemClickListener onChartItemClickListener;
	public void setOnChartItemClickListener(OnChartItemClickListener onChartItemClickListener){
		this.onChartItemClickListener=onChartItemClickListener;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With density 2 and a 400x300 view, rect spans left 74, right 359 (400-1-40) and bottom
		// 235 (300-1-64).
		rect.set((int)(Y_LABEL_WIDTH*density), 0, (int)(getWidth()-1-marginRight*density), getHeight()-1-(int)(X_LABEL_HIGHT*density));
		yRect.set(0, 0, (int)(Y_LABEL_WIDTH*density), getHeight()-(int)(X_LABEL_HIGHT*density));
		xRect.set(0, getHeight()-(int)(X_LABEL_HIGHT*density), getWidth()-1, getHeight()-1);
		Paint paint=new Paint();
		paint.setColor(gridColor);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		canvas.drawRect(rect, paint);
		paint.setStyle(Style.FILL);
		if(xGridSpace!=0){
			// Pixels per grid step; with the default range 1..13, step 1 and a rect width of 285,
			// a line falls every 23.75 px. The loop starts one step in and stops before the right
			// border, so no line overlaps the outline.
			float xSpace=xGridSpace*rect.width()/(maxX-minX);
			for(float i=xSpace;i<(rect.width()-1);i=i+xSpace){
				canvas.drawLine(rect.left+i, 0,rect.left+i, getHeight()-1-(int)(X_LABEL_HIGHT*density), paint);
			}
		}
		if(yGridSpace!=0){
			float ySpace=yGridSpace*rect.height()/(maxY-minY);
			for(float i=ySpace;i<(rect.height()-1);i=i+ySpace){
				canvas.drawLine(rect.left, rect.bottom-i, rect.right, rect.bottom-i, paint);
			}
		}
		paint.setTextAlign(Align.CENTER);
		paint.setStrokeWidth((int)(Y_AXIS_WIDTH*density));
		paint.setTextAlign(Align.CENTER);
		// Text size is applied as raw pixels, not scaled by density.
		paint.setTextSize(labelsTextSize);
		float yRange=maxY-minY;
		for(YLabel temp:yLabels){
			// Band ends and midpoint are mapped onto yRect's height. With range 35..42, a 236 px
			// height and a band of 36..37, the band runs from about 32.7 to 67.4 px above the
			// bottom, and the name sits at about 50.6 px. The -1 extends the band one pixel
			// downward.
			float posValue=(((temp.endValue+temp.startValue)/2-minY)*yRect.height())/yRange;
			float startValue=(((temp.startValue)-minY)*yRect.height())/yRange-1;
			float endValue=(((temp.endValue)-minY)*yRect.height())/yRange;
			paint.setColor(temp.color);
			canvas.drawRect(yRect.right-(int)(Y_AXIS_WIDTH*density), yRect.bottom-endValue, yRect.right, yRect.bottom-startValue, paint);
			paint.setColor(labelColor);
			canvas.drawText(temp.name, yRect.left+yRect.width()/2, yRect.bottom-posValue, paint);
		}
		float xRange=maxX-minX;
		for(XLabel temp:xLabels){
			float posValue=((temp.value-minX)*(rect.width()))/xRange;
			paint.setColor(labelColor);
			// yRect.right equals rect.left, so labels are centred on their x position in the plot;
			// the baseline sits at the vertical middle of xRect.
			canvas.drawText(temp.name, yRect.right+posValue, xRect.bottom-xRect.height()/2, paint);
		}
		for(int j=0;j<data.size();j++){
			ChartSeries temp=data.get(j);
			// The first segment starts from a synthetic point at (minX, minY), the plot's
			// bottom-left corner. A series with an empty list draws nothing.
			Point historyPoint = Objects.requireNonNull(temp).new Point(minX,minY,-1);
			for(int i=0;i<temp.list.size();i++){
				Point point=temp.list.get(i);
				// Value-to-pixel mapping; with x = 7, range 1..13 and a width of 285, x0 is
				// rect.left + 142.5. y is inverted so larger values sit higher.
				float x0=(historyPoint.x-minX)*rect.width()/xRange+rect.left;
				float y0=rect.bottom-(historyPoint.y-minY)*rect.height()/yRange;
				float x1=(point.x-minX)*rect.width()/xRange+rect.left;
				float y1=rect.bottom-(point.y-minY)*rect.height()/yRange;
				paint.setColor(shadowColors.get(j));
				paint.setStrokeWidth(1);
				paint.setStyle(Style.FILL);
				Path path=new Path();
				path.moveTo(x0, rect.bottom);
				path.lineTo(x0, y0);
				path.lineTo(x1, y1);
				path.lineTo(x1, rect.bottom);
				path.lineTo(x0, rect.bottom);
				canvas.drawPath(path, paint);
				paint.setStrokeWidth((int)(this.lineWidth*density));
				paint.setColor(lineColors.get(j));
				canvas.drawLine(x0, y0, x1, y1, paint);
				// The marker is drawn at the segment's start point, so each point's circle appears
				// one iteration later. It is skipped at i == 0 because that start is the synthetic
				// corner.
				if(i!=0){
					paint.setColor(backgroundColor);
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL);
					canvas.drawCircle(x0, y0, pointSize*density/2, paint);
					paint.setStyle(Style.STROKE);
					paint.setColor(lineColors.get(j));
					paint.setStrokeWidth((int)(pointStrokeWidth*density));
					canvas.drawCircle(x0, y0, pointSize*density/2, paint);
				}
				historyPoint=point;
				// After the last point, one more segment runs down to (maxX, minY), the
				// bottom-right corner. The last point's marker is drawn here, since the loop would
				// otherwise never reach it.
				if(i==temp.list.size()-1){
					Point point1 = Objects.requireNonNull(temp).new Point(maxX,minY,-1);
					x0=(historyPoint.x-minX)*rect.width()/xRange+rect.left;
					y0=rect.bottom-(historyPoint.y-minY)*rect.height()/yRange;
					x1=(point1.x-minX)*rect.width()/xRange+rect.left;
					y1=rect.bottom-(point1.y-minY)*rect.height()/yRange;
					paint.setColor(shadowColors.get(j));
					paint.setStrokeWidth(1);
					paint.setColor(shadowColors.get(j));
					paint.setStyle(Style.FILL);
					path.reset();
					path.moveTo(x0, rect.bottom);
					path.lineTo(x0, y0);
					path.lineTo(x1, y1);
					path.lineTo(x1, rect.bottom);
					path.lineTo(x0, rect.bottom);
					canvas.drawPath(path, paint);
					paint.setStrokeWidth((int)(this.lineWidth*density));
					paint.setColor(lineColors.get(j));
					canvas.drawLine(x0, y0, x1, y1, paint);
					paint.setColor(backgroundColor);
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL);
					canvas.drawCircle(x0, y0, pointSize*density/2, paint);
					paint.setStyle(Style.STROKE);
					paint.setColor(lineColors.get(j));
					paint.setStrokeWidth((int)(pointStrokeWidth*density));
					canvas.drawCircle(x0, y0, pointSize*density/2, paint);
				}
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is acted on. Always returning true keeps this view receiving the rest of
		// each gesture after ACTION_DOWN.
		super.onTouchEvent(event);
		float x0=event.getX();
		float y0=event.getY();
		if(event.getAction()==MotionEvent.ACTION_UP){
			if(rect.contains((int)x0, (int)y0)){
				// The hit area is a square of side pointSize*density centred on each point. The
				// first match in series order, then point order, wins, and later points are not
				// checked.
				float radius=pointSize/2*density;
				for(int j=0;j<data.size();j++){
					ChartSeries series=data.get(j);
					for(int i=0;i<series.list.size();i++){
						Point point=series.list.get(i);
						float x1=(point.x-minX)*rect.width()/(maxX-minX)+rect.left;
						float y1=rect.bottom-(point.y-minY)*rect.height()/(maxY-minY);
						if(Math.abs(x1-x0)<radius && Math.abs(y1-y0)<radius){
							if(onChartItemClickListener!=null){
								onChartItemClickListener.onClick(x1, y1, j, i);
							}
							return true;
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * Range band from startValue to endValue in y data units, drawn as a coloured bar on the left
	 * strip with its name at the midpoint.
	 */
	private class YLabel{
		
		public YLabel(float startValue,float endValue,int color,String name){
			this.startValue=startValue;
			this.endValue=endValue;
			this.color=color;
			this.name=name;
		}
		public float startValue;
		public float endValue;
		public int color;
		public String name;
	}
	private class XLabel{
		
		public XLabel(float value,String name){
			this.value=value;
			this.name=name;
		}
		public float value;
		public String name;
	}
	/**
	 * Receives taps on data points with pixel coordinates and indices from onTouchEvent; it is
	 * never called when no point is hit.
	 */
	public interface OnChartItemClickListener{
		/**
		 * 对某个点击结束时调用的方法
		 * @param x 点的转换成屏幕坐标后x值
		 * @param y 点的转换成屏幕坐标后y值
		 * @param seriesIndex 点所在系列在data中的索引
		 * @param pointInSeriesIndex 点在所在系列data中的索引
		 */
		void onClick(float x,float y,int seriesIndex,int pointInSeriesIndex);
	}
}
