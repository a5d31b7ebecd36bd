/*
 * Draws a horizontally scrollable line chart of CheckItem records over a Y axis split into
 * coloured bands, and reports scrolling and taps on points to an OnChartListener. The bands added
 * with addYLabel each take an equal share of the height, and getYValue turns an item's values into
 * a position in band units, which onDraw and the hit test scale to pixels. onDraw sets rect,
 * xLenght and the clipped plot area, then draws the frame, the grid, the band strips and the
 * segments that fall in the scrolled window. Touches go first to onTouch, which feeds the
 * GestureDetector; onScroll moves xMove and calls postInvalidate, and onTouchEvent hit-tests
 * points on ACTION_UP. onScroll, the hit test, getIndexX and ScrollTo read rect and xLenght as the
 * last onDraw left them, so they depend on a draw having run first.
 */
package com.garrivik.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garrivik.bean.CheckItem;

import java.util.ArrayList;
import java.util.List;

public class MyChartView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener {
    /**
     * Width of the left label column before scaling by density; the plot area starts at this x.
     */
    private static final float Y_LABEL_WIDTH = 42;
    private static final float Y_AXIS_WIDTH = 2;

    private static final String TAG = MyChartView.class.getSimpleName();

    private Context mContext;
    private float density;
    /**
     * Bands in order from bottom to top; a point's height is measured in these bands, not in maxY.
     */
    private ArrayList<YLabel> yLabels = new ArrayList<MyChartView.YLabel>();
    private GestureDetector gestureDetector;

    private OnChartListener onChartListener;

    // 格式化属性
    private Integer lineColor = 0xff3EA83D;
    private Integer shadowColor = 0x303EA83D;
    /**
     * maxX is the number of point spacings across the plot width, so xLenght = rect.width() /
     * maxX.
     */
    private float maxX = 8; // 一屏幕的X轴长度
    /**
     * maxY only sets the spacing of the horizontal grid lines; point heights ignore it.
     */
    private float maxY = 3; // Y轴长度
    private float labelsTextSize = 14;
    private float xGridSpace = 1;
    private float yGridSpace = 0.5f;
    private float lineWidth = 2;
    private float pointSize = 10;
    private float pointStrokeWidth = 1.5f;
    private int gridColor = 0xffDEDEDE;
    private int labelColor = 0xff909090;
    private int backgroundColor = 0xfff9f9f9;

    /**
     * Pixel offset added to every point's x; kept in the range [-max, 0] by onScroll and ScrollTo.
     */
    private float xMove = 0; // xMove是一个负数，X的起始值
    private float xLenght = 0; // xLenght是每点间隔值
    /**
     * Plot area to the right of the label column, recomputed on every draw.
     */
    private Rect rect = new Rect();
    private Rect yRect = new Rect();

    // 数据
    private List<CheckItem> list = new ArrayList<CheckItem>();

    public MyChartView(Context context) {
        super(context);
        init(context);
    }

    public MyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        DisplayMetrics metric = getResources().getDisplayMetrics();
        density = metric.density;

        gestureDetector = new GestureDetector(mContext, this);

        // Touches reach onTouch first, and its result decides whether onTouchEvent also runs.
        setOnTouchListener(this);
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    /**
     * Only stores the values; the caller must invalidate for them to show.
     */
    public void setRange(float maxX, float maxY) {
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Each call adds the next band up; startValue/endValue apply to value1, startValue2/endValue2
     * to value2 or to the other range for type 3 items.
     */
    public void addYLabel(float startValue, float endValue, float startValue2, float endValue2, int color, String name) {
        yLabels.add(new YLabel(startValue, endValue, startValue2, endValue2, color, name));
    }

    public void clearYLabel() {
        this.yLabels.clear();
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
     * Does not call super, so the View's own background is unchanged; this colour only fills the
     * point circles.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Right and bottom are one pixel inside the view so the frame's stroke stays visible.
        rect.set((int) (Y_LABEL_WIDTH * density), 0, getWidth() - 1, getHeight() - 1);
        yRect.set(0, 0, (int) (Y_LABEL_WIDTH * density), getHeight());

        // For example a 800 px wide plot with maxX 8 gives 100 px between points.
        xLenght = rect.width() / maxX; // X轴每个间隔长度

        Paint paint = new Paint();

        // 画外面的框
        paint.setColor(gridColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE); 
        canvas.drawRect(rect, paint);

        paint.setStyle(Paint.Style.FILL); // 表示实心

        // 画X轴网格线
        if (xGridSpace != 0) {
            // With xGridSpace 1 the lines fall every 100 px in that example, one per point; the
            // loop stops before the right edge so no line lies on the frame.
            float xSpace = xGridSpace * rect.width() / maxX; // xSpace是X轴网格间隔在坐标上的长度
            for (float x = xSpace; x < rect.width() - 1; x += xSpace) {
                canvas.drawLine(rect.left + x, 0, rect.left + x, getHeight() - 1, paint);
            }
        }

        // 画Y轴网格线
        if (yGridSpace != 0) {
            // For example maxY 3 and yGridSpace 0.5 split the height into 6 rows.
            float ySpace = yGridSpace * rect.height() / maxY;
            for (float y = ySpace; y < rect.height() - 1; y += ySpace) {
                canvas.drawLine(rect.left, rect.bottom - y, rect.right, rect.bottom - y, paint);
            }
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth((int) (Y_AXIS_WIDTH * density));

        // 画Y轴的状态值文字的实心长方形和文字
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(labelsTextSize);

        int i = 0;
        for (i = 0; i < yLabels.size(); i++) {
            YLabel temp = yLabels.get(i);
            
            // Centre of label i measured up from the bottom; with a height of 600 and 3 labels,
            // label 0 is centred 100 px up.
            float center = yRect.height() * (i + 0.5f) / yLabels.size();

            float startValue = (float) yRect.height() * i / yLabels.size();
            float endValue = (float) yRect.height() * (i + 1) / yLabels.size();

            // Y轴每段的颜色条
            paint.setColor(temp.color);
            // A strip Y_AXIS_WIDTH * density wide at the right edge of the label column, spanning
            // that band's height.
            canvas.drawRect(yRect.right - (int) (Y_AXIS_WIDTH * density), yRect.bottom - endValue, yRect.right
                    , yRect.bottom - startValue, paint);
            // 画状态值的文字
            paint.setColor(labelColor);
            canvas.drawText(temp.name, yRect.left + yRect.width() / 2, yRect.bottom - center, paint);
        }

        // 起始的第一个点偏移
        int startShow = (int) (-xMove / xLenght) - 2;
        if (startShow < 0) {
            startShow = 0;
        }
        // 最后一个显示的点
        int lastShow = (int) (-xMove / xLenght) + (int) (maxX) + 2;
        if (lastShow > list.size()) {
            lastShow = list.size();
        }

        // Clipping keeps shifted shapes from painting over the label column.
        canvas.clipRect(rect);
        // X的左边顶点和下端底点
        float history_x = rect.left, history_y = rect.bottom;
        /*
         * 画阴影和线条
         */
        for (i = startShow; i < lastShow; i++) {
            // 获得一个点
            CheckItem temp = list.get(i);
            float x0 = history_x, y0 = history_y;
            // Point i sits (i + 1) spacings in from the left, so index 0 is one spacing in from
            // the edge.
            float x1 = rect.width() * (i + 1) / maxX + rect.left;
            // getYValue gives band units, such as 1.5 for halfway up the second band, scaled by
            // the height of one band.
            float y1 = rect.bottom - getYValue(temp) * rect.height() / yLabels.size();
            // 画阴影
            paint.setColor(shadowColor);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            // Shaded area under the segment from the previous point to this one, down to the
            // bottom of the plot.
            Path path = new Path();
            path.moveTo(xMove + x0, rect.bottom);
            path.lineTo(xMove + x0, y0);
            path.lineTo(xMove + x1, y1);
            path.lineTo(xMove + x1, rect.bottom);
            path.lineTo(xMove + x0, rect.bottom);
            canvas.drawPath(path, paint);
            // 画线
            paint.setStrokeWidth((int) (lineWidth * density));
            paint.setColor(lineColor);
            canvas.drawLine(x0 + xMove, y0, x1 + xMove, y1, paint);

            // 圆圈的填充
            if (i != 0) {
                paint.setColor(backgroundColor);
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(xMove + x0, y0, pointSize * density / 2, paint);
                // 圆圈的描边
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(lineColor);
                paint.setStrokeWidth((int) (pointStrokeWidth * density));
                canvas.drawCircle(xMove + x0, y0, pointSize * density / 2, paint);
            }

            history_x = x1;
            history_y = y1;

            // 最后一个点画端点
            if (i == list.size() - 1) {
                x0 = history_x;
                y0 = history_y;
                x1 = rect.width() * (i + 2) / maxX + rect.left;
                y1 = rect.bottom;
                // 画阴影
                paint.setColor(shadowColor);
                paint.setStrokeWidth(1);
                paint.setColor(shadowColor);
                paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(xMove + x0, rect.bottom);
                path.lineTo(xMove + x0, y0);
                path.lineTo(xMove + x1, y1);
                path.lineTo(xMove + x1, rect.bottom);
                path.lineTo(xMove + x0, rect.bottom);
                canvas.drawPath(path, paint);
                // 画线
                paint.setStrokeWidth((int) (lineWidth * density));
                paint.setColor(lineColor);
                canvas.drawLine(x0 + xMove, y0, x1 + xMove, y1, paint);
                paint.setColor(backgroundColor);
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(xMove + x0, y0, pointSize * density / 2, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(lineColor);
                paint.setStrokeWidth((int) (pointStrokeWidth * density));
                canvas.drawCircle(xMove + x0, y0, pointSize * density / 2, paint);

            }

        }

    }

    /**
     * Returns the item's height in band units, or 0 when no band holds the value; empty strings
     * count as 0, and text that is not a number makes Float.parseFloat throw.
     */
    private float getYValue(CheckItem item) {
        // value1、value2为数据值，result为对应的Y轴位置
        float value1 = 0f, value2 = 0f, result1 = 0f, result2 = 0f;

        if (!TextUtils.isEmpty(item.getValue1())) {
            value1 = Float.parseFloat(item.getValue1());
        }

        if (!TextUtils.isEmpty(item.getValue2())) {
            value2 = Float.parseFloat(item.getValue2());
        }

        // Bands are not checked for overlap; a later matching band overwrites an earlier result.
        for (int i = 0; i < yLabels.size(); i++) {
            YLabel temp = yLabels.get(i);
            
            // 类型3：value2为"0"时用第一组区间，否则用第二组区间
            if (item.getType() == 3) {
                // Only the exact string "0" selects the first range, so "0.0" uses the second
                // range.
                if ("0".equals(item.getValue2())) {
                    if (temp.startValue <= value1 && temp.endValue > value1) {
                        result1 = i + (value1 - temp.startValue) / (temp.endValue - temp.startValue);
                    }
                } else {
                    if (temp.startValue2 <= value1 && temp.endValue2 > value1) {
                        result1 = i + (value1 - temp.startValue2) / (temp.endValue2 - temp.startValue2);
                    }
                }
                
                continue;
            }

            // BMI特殊处理
            if (item.getType() == 5) {
                // Body mass index with value2 in centimetres: 65 and 170 give 65 / 2.89 ≈ 22.5.
                float value = value1 / (value2 * value2 / 10000);

                if (temp.startValue <= value && temp.endValue > value) {
                    result1 = i + (value - temp.startValue) / (temp.endValue - temp.startValue);
                }
                // Ranges exclude their end, so a value equal to a band's end maps to the top of
                // that band, which matters for the top band.
                if (value == temp.endValue) {
                    result1 = i + 1;
                }
                continue;
            }

            if (temp.startValue <= value1 && temp.endValue > value1) {
                result1 = i + (value1 - temp.startValue) / (temp.endValue - temp.startValue);
            }
            if (temp.startValue2 <= value2 && temp.endValue2 > value2) {
                result2 = i + (value2 - temp.startValue2) / (temp.endValue2 - temp.startValue2);
            }
            // With bands [0,10) and [10,20), value1 20 gives 2, the top of the chart.
            if (value1 == temp.endValue) {
                result1 = i + 1;
            }
            // The value2 != 0 check stops an empty value2 from matching a band whose endValue2 is
            // 0.
            if (value2 != 0 && value2 == temp.endValue2) {
                result2 = i + 1;
            }
        }
        // The higher of the two readings sets the point.
        return Math.max(result1, result2);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector follow the gesture so onScroll is called.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags less than 30 px horizontally from the start point do not pan.
        if (Math.abs(e1.getX() - e2.getX()) < 30) {
            return false;
        }

        // distanceX is positive when the finger moves left, so xMove falls and the content shifts
        // left.
        xMove -= distanceX;
        // Largest scroll: 20 items, maxX 8 and width 800 give 800 * 13 / 8 = 1300 px, which puts
        // the closing segment's end at the right edge.
        float max = rect.width() * (list.size() - maxX + 1) / maxX;

        if (xMove > 0) {
            xMove = 0;
        }

        if (xMove < -max) {
            // With fewer items than fit on screen the chart stays at the start.
            if (list.size() < maxX) {
                xMove = 0;
            } else {
                xMove = -max;
            }

        }
        postInvalidate();

        if (null != onChartListener) {
            // A finger moving right reports the first visible position, -xMove / xLenght;
            // otherwise the last visible position, capped at the list size.
            if (distanceX < 0) {// 加载第一个
                onChartListener.onFristVisiable(-xMove / xLenght);
            } else {// 加载最后一个
                float temp = -xMove / xLenght + maxX;
                if (temp > list.size())
                    temp = list.size();
                onChartListener.onLastVisiable(temp);
            }

        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs only when the touch listener returns false. The gesture callbacks other than onDown
        // return false, so ACTION_UP still arrives.
        float x0 = event.getX();
        float y0 = event.getY();

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 如果点击的是在点的位置周围，则回调onClick
            if (rect.contains((int) x0, (int) y0)) {// 在可以点击范围的内的点击事件
                float radius = pointSize / 2 * density;
                // Inverts the x formula from onDraw: a tap 290 px into rect with xMove -100 gives
                // round(3.9) - 1 = 3, whose point lies 10 px away.
                int index = Math.round((x0 - rect.left - xMove) / (rect.width() / maxX)) - 1;// 和拖动时会叠加（看写onDraw函数）
                if (index >= 0 && index < list.size()) {
                    float y1 = rect.bottom - getYValue(list.get(index)) * rect.height() / yLabels.size();
                    float x1 = rect.left + (index + 1) * xLenght + xMove;

                    // The hit area is a square reaching pointSize * density from the point's
                    // centre, twice the circle's radius.
                    if (Math.abs(y1 - y0) < radius * 2 && Math.abs(x1 - x0) < radius * 2) {
                        Log.d(TAG, "click index=" + index);
                        if (null != onChartListener) {
                            onChartListener.onClick(x1, y1, index);
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Uses rect, xLenght and xMove from the last draw; before the first draw rect is empty and
     * xLenght is 0.
     */
    public float getIndexX(int index) {
        float x = rect.left + (index + 1) * xLenght + xMove;
        return x;
    }

    /**
     * An index outside the list makes list.get throw.
     */
    public float getIndexY(int index) {
        CheckItem item = list.get(index);
        float y = rect.bottom - getYValue(item) * rect.height() / yLabels.size();
        return y;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * 滚动到最后或者第一个 total 总的个数 fristPos 表示第一个所在列表中的位置的缩小比例（比列大小值总值） lastPos
     * 表示最后一个所在列表中的位置的缩小比例（比列大小值总值）
     * 
     * direction 方向
     * 
     */
    public void ScrollTo(float total, float fristPos, float lastPos, boolean direction) {
        // Positions are given on a scale of total and converted to item indices as pos / (total /
        // size); direction false puts lastPos at the right edge, true puts fristPos at the left.
        // For example total 100, 20 items and lastPos 50 give index 10 and xMove = -(10 - 8 + 2) *
        // 100 = -400.
        Log.d(TAG, "total=" + total + " fristPos=" + fristPos + " lastPos=" + lastPos + " direction=" + direction);
        if (list.size() < maxX) {
            return;
        }
        // 可滚动的最大距离
        final float frist = rect.width() * (list.size() - maxX + 1) / maxX;
        if (!direction) {
            // 根据lastPos在total中所处的比例计算显示位置
            // 假设lastPos =0.0 那么 0.0/(100.0/list.size())
            // =0 则表示在缩小了的数轴中处于起始位置
            xMove = -(lastPos / (total / list.size()) - maxX + 2) * xLenght;

        } else {
            xMove = -(fristPos / (total / list.size()) + 1) * xLenght;
        }
        if (xMove > 0) {
            xMove = 0;
        }
        if (xMove < -frist) {
            if (list.size() < maxX) {
                xMove = 0;
            } else {
                xMove = -frist;
            }
        }
        postInvalidate();

    }

    public List<CheckItem> getList() {
        return list;
    }

    /**
     * Keeps the caller's list object itself, so later changes to it show on the next draw; nothing
     * is redrawn here.
     */
    public void setList(List<CheckItem> list) {
        this.list = list;
    }

    public interface OnChartListener {
        public void onFristVisiable(float position);

        public void onLastVisiable(float position);

        public void onClick(float x, float y, int index);
    }

    /**
     * One band: a value range for value1, a second range for value2, the strip colour and the text
     * drawn beside it.
     */
    private class YLabel {
        public float startValue, endValue;
        public float startValue2, endValue2;
        public int color;
        public String name;

        public YLabel(float startValue, float endValue, float startValue2, float endValue2, int color, String name) {
            super();
            this.startValue = startValue;
            this.endValue = endValue;
            this.startValue2 = startValue2;
            this.endValue2 = endValue2;
            this.color = color;
            this.name = name;
        }

    }

}
