/*
 * Draws an hourly temperature line chart: one point per item in its own column, a temperature
 * label above each point, gray column dividers and straight lines joining consecutive points.
 * setItems copies the data and sets the column width, either from the widest time label or by
 * snapping columns to divide the given width evenly, which fixes totalWidth for onMeasure. On the
 * first draw after new data, updateLayout splits the height into thirds, measures labels, finds
 * the temperature range and places each point so the range spans two thirds less the label gap.
 * Every draw refills the icon positions and then calls the listener, whose handler can read
 * getListIconCoords.
 */
package com.dallavan.weatherapp.customviews.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.dallavan.weatherapp.utils.Logger;
import com.weather.forecast.weathercheck.R;

import java.util.ArrayList;

public class HourlyChart extends FrameLayout {
    private static final String TAG = HourlyChart.class.getSimpleName();
    private static final float LINE_WIDTH = 2;

    private final int labelOffset = 15;
    private final int pointRadius = 10;
    private final String degreeSymbol = "°";

    private Paint linePaint;
    private TextPaint textPaint;
    private Paint dashPaint;

    private Rect timeBounds;
    private Rect tempBounds;

    /**
     * Half a column, added to each x so points sit mid-column.
     */
    private int halfColumnOffset = 0;
    /**
     * Vertical space kept above the highest temperature label, and also the width of the box each
     * icon is centred in.
     */
    private int labelGap = 100;
    private int distanceBetweenCols = 240;

    /**
     * A third of the view height, set in updateLayout; the lowest point sits about this far above
     * the bottom.
     */
    private int chartHeight = 150;
    /**
     * Pixels per degree, set by computeScaleY.
     */
    private int scaleY = 20;

    private ArrayList<HourlyChartItem> items = new ArrayList<>();
    private int totalWidth = 0, heightView = 0;
    private float textSize = 48, smallTextSize = 36;
    private int maxValue = Integer.MIN_VALUE;
    private int minValue = Integer.MAX_VALUE;

    // Y value of the labelpath, used to position the icons.
    private int labelY = 0;

    /**
     * Set by setItems and cleared after updateLayout, so positions are recomputed only on the
     * first draw after new data.
     */
    private boolean needsLayout = false;

    private int lineColor = Color.WHITE;
    private int gridColor = Color.LTGRAY;

    // icon positions
    private ArrayList<PointF> iconCoords = new ArrayList<>();
    private HourlyChartListener listener;

    public HourlyChart(@NonNull Context context) {
        super(context);
        init();
    }

    public HourlyChart(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        init();
    }

    public HourlyChart(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
        init();
    }

    private void init() {
        // A FrameLayout skips onDraw unless told otherwise, so the chart draws without a background.
        setWillNotDraw(false);
        // The paints take lineColor and gridColor, so the attribute constructors call
        // readAttributes before this.
        initPaints();
    }

    private void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint.setColor(lineColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The text size is set in drawItem before each label, since measureText only changes
        // copies.
        textPaint.setColor(lineColor);

        dashPaint = new Paint();
        dashPaint.setColor(gridColor);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 15, 15, 15}, 0));
    }

    /**
     * Set view with input data
     *
     * @param hourlyForecastItems
     */
    public void setItems(ArrayList<HourlyChartItem> hourlyForecastItems, int w) {
        // Null or empty input leaves the current chart unchanged; the list is copied but the items
        // are shared, and layoutItems writes positions into them.
        if (hourlyForecastItems != null && hourlyForecastItems.size() > 0) {
            //get all items
            if (items == null) items = new ArrayList<>();
            items.clear();
            items.addAll(hourlyForecastItems);

            // Layout needs the real height, so it waits for the next onDraw.
            needsLayout = true;

            fitColumns(w);

            // requestLayout lets onMeasure pick up the new totalWidth; invalidate triggers the
            // draw that runs the pending layout.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Fits the temperature range into two chartHeights, minus the label gap and the temperature
     * label height, then lays items out again with the new scale. Example: height 900 gives
     * chartHeight 300; with labelGap 100 and a label height of 35, a range of 15 gives (600 - 135)
     * / 15 = 31 px per degree. A flat series (range 0) is scaled as a range of 1.
     */
    private void computeScaleY() {
        //the minimum top Y to draw the point
        int y = heightView - (20
                + (chartHeight + toScreenY(maxValue)) + tempBounds.height() + labelGap);
        Logger.log(TAG, "y=" + y);
        //reassign scaleY value
        scaleY = (chartHeight * 2 - labelGap - tempBounds.height()) / Math.max(1, maxValue - minValue);
        //computeItemY
        layoutItems();
    }

    /**
     * Places each item by its own getIndex rather than its list position. y is measured up from
     * the bottom, the lowest value landing at heightView - chartHeight + pointRadius. Example:
     * height 900, chartHeight 300, minValue 10 and scaleY 31 put 20 at 900 - (300 + 310) + 10 =
     * 300, and a highest value of 25 at 145.
     */
    private void layoutItems() {
        ArrayList<HourlyChartItem> layoutItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            HourlyChartItem item = items.get(i);
            //assign x for each point
            int x = halfColumnOffset + columnX(item.getIndex());
            //assign y for each point
            int y = heightView - (chartHeight + toScreenY(item.getTemperature())) + pointRadius;
            Logger.log(TAG, "y" + i + "=" + y);
            //value
            item.setX(x);
            item.setY(y);
            layoutItems.add(item);
        }
        items.clear();
        items.addAll(layoutItems);
    }

    private int columnX(int index) {
        return distanceBetweenCols * index;
    }

    /**
     * Pixels above the lowest temperature, which maps to 0. Example: minValue 10, scaleY 31 and
     * value 12 give 62.
     */
    private int toScreenY(int value) {
        return (value - minValue) * scaleY;
    }

    /**
     * Icons are stored at this y: the time label height plus 20 pixels above the bottom.
     */
    private void computeLabelY() {
        labelY = heightView - timeBounds.height() - 20;
    }

    /**
     * One temperature per item, so the range covers the single line.
     */
    private void computeMinMax() {
        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MAX_VALUE;

        for (HourlyChartItem item : items) {
            int value = item.getTemperature();
            if (maxValue < value) maxValue = value;
            if (minValue > value) minValue = value;
        }
    }

    private void fitColumns(int w) {
        adjustColumnWidth(w);
    }

    /**
     * Widens columns to the widest time label plus 30 pixels if one would not fit; otherwise snaps
     * the width so whole columns divide w. halfColumnOffset and totalWidth follow from the final
     * width.
     */
    private void adjustColumnWidth(int w) {
        int maxText = 0;
        //get max width text
        for (int i = 0; i < items.size(); i++) {
            int width = measureText(items.get(i).getTime(), true).width();
            maxText = (maxText < width) ? width : maxText;
        }
        Logger.log(TAG, "aaxxx=", distanceBetweenCols, maxText);
        if (maxText >= distanceBetweenCols) {
            distanceBetweenCols = maxText + 30;//padding
        } else {
            computeDistance(w);
        }

        halfColumnOffset = distanceBetweenCols / 2;
        totalWidth = items.size() * distanceBetweenCols;
    }

    /**
     * Rounds the number of columns that fit in w to the nearest whole count and shares w evenly.
     * Example: w 1080 and the default 240 give 4 columns with 120 left, which reaches half a
     * column, so 5 columns of 216.
     */
    private void computeDistance(int w) {
        int remain = w % distanceBetweenCols;
        int wholeCols = w / distanceBetweenCols;
        Log.d(TAG, "remain=" + remain + "_w=" + w);
        int cols = wholeCols + (remain >= distanceBetweenCols / 2 ? 1 : 0);
        distanceBetweenCols = w / cols;
    }

    /**
     * Measures on a copy set to the smaller size for times or the normal size for temperatures,
     * leaving textPaint unchanged.
     */
    private Rect measureText(String text, boolean isDate) {
        TextPaint tempPaint = new TextPaint(textPaint);
        tempPaint.setTextSize(isDate ? smallTextSize : textSize);
        Rect bounds = new Rect();
        tempPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // release() drops the items on detach; there is nothing to draw until setItems runs again.
        if (items == null) return;
        // The flag is cleared after the layout so later redraws reuse the computed positions.
        if (needsLayout) {
            updateLayout();
            needsLayout = false;
        }
        drawChart(canvas);
        // Fires after every draw, when getListIconCoords holds this draw's positions.
        if (listener != null) listener.onDrawFinished();
    }

    /**
     * Prepares the layout of the points that compose the chart.
     */
    private void updateLayout() {
        // The lowest point sits one third up and the range spans most of the two thirds above it.
        chartHeight = getHeight() / 3;
        Logger.log(TAG, chartHeight);
        // The labels for the bottom of the chart.
        timeBounds = measureText("12:00", true);
        // Sample labels give sizes even without items; the first item's actual strings replace
        // them below.
        tempBounds = measureText("16" + degreeSymbol, false);

        heightView = getHeight();
        Logger.log("xxx444", getHeight(), labelGap, timeBounds.height(), heightView);

        // Bounds come from the first item only, so every temperature label is centred by that
        // label's width.
        if (items != null && items.size() > 0) {
            HourlyChartItem sItem = items.get(0);
            timeBounds = measureText(sItem.getTime(), true);
            tempBounds = measureText(sItem.getTemperature() + degreeSymbol, false);
        }

        computeMinMax();
        computeLabelY();

        // This pass uses the previous scaleY; computeScaleY lays items out again with the new
        // value, and those positions are the ones drawn.
        layoutItems();

        computeScaleY();
    }

    /**
     * Draw curve from left to right by get y
     *
     * @param canvas
     * @param y
     */
    private void drawHorizontalCurve(Canvas canvas, int y) {
        Path path = new Path();
        path.moveTo(0, y);
        //Quad(x1,y1, x2,y2)
        path.quadTo(totalWidth / 2, y, totalWidth, y);

        canvas.drawPath(path, dashPaint);
    }

    private void drawChart(Canvas canvas) {
        linePaint.setColor(gridColor);
        linePaint.setColor(lineColor);

        // Cleared so drawItem adds one icon position per item on this pass.
        iconCoords.clear();
        // Now render the temp/precip info
        for (int i = 0; i < items.size(); i++) {
            // The connector is drawn before the item so the point and label paint over the line's
            // end.
            if (i > 0) {
                drawConnector(i, canvas);
            }
            //draw item
            drawItem(i, canvas);
        }
    }

    private void drawGridLines(Canvas canvas) {
        for (int i = 1; i < 3; i++) {
            drawHorizontalCurve(canvas, chartHeight * i);
        }
    }

    /**
     * Joins the previous point to this one, so idx must be at least 1; the stroke width is
     * restored because the same paint draws the points.
     */
    private void drawConnector(int idx, Canvas canvas) {
        HourlyChartItem hourlyChartItem = items.get(idx);
        HourlyChartItem prevHourlyChartItem = items.get(idx - 1);

        // Save the current stroke width and set the line width.
        float oldStroke = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(LINE_WIDTH);

        //draw
        canvas.drawLine(prevHourlyChartItem.getX(),
                prevHourlyChartItem.getY(),
                hourlyChartItem.getX(),
                hourlyChartItem.getY(), linePaint);
        //restore value
        linePaint.setStrokeWidth(oldStroke);
    }

    /**
     * Draws the column's right-edge divider in gray, records the icon position, then draws the
     * point and its temperature label 20 pixels above it in lineColor.
     */
    private void drawItem(int idx, Canvas canvas) {
        HourlyChartItem hourlyChartItem = items.get(idx);

        Logger.log(TAG, "DISTANCE_2_COLUMN=" + distanceBetweenCols);
        //set other color
        linePaint.setColor(Color.GRAY);

        float x = distanceBetweenCols * (idx + 1);
        canvas.drawLine(x, 0, x, getHeight(), linePaint);

        //reset color
        linePaint.setColor(lineColor);

        //save icon coords
        x = hourlyChartItem.getX() - labelGap / 2;
        // x centres a labelGap-wide box on the point; every icon shares labelY.
        iconCoords.add(new PointF(x, labelY));

        canvas.drawCircle(hourlyChartItem.getX(), hourlyChartItem.getY(), pointRadius, linePaint);
        // Set on each call because textPaint holds the only size used for drawing.
        textPaint.setTextSize(textSize);

        //draw temperature value
        canvas.drawText(hourlyChartItem.getTemperature() + degreeSymbol,
                hourlyChartItem.getX() - tempBounds.width() / 2,
                hourlyChartItem.getY() - 20,
                textPaint);
    }

    /**
     * resolveSize uses totalWidth and heightView unless the parent's spec limits them; before the
     * first layout heightView is 0, so only an exact height spec gives a nonzero height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), resolveSize(heightView, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Drops the item list; setItems creates a new one when the view gets data again.
     */
    private void release() {
        if (items != null) {
            items.clear();
            items = null;
        }

        consume(linePaint, textPaint, dashPaint, tempBounds, timeBounds);
    }

    private void consume(Object...objs){
        for (Object obj : objs) {}
    }

    /**
     * Reads the chart attributes from the layout xml.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Runs before init so the colours reach the paints; dimensions are truncated to whole
        // pixels.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HourlyChartStyle);

            lineColor = array.getColor(R.styleable.HourlyChartStyle_hourlyLineColor, Color.WHITE);
            gridColor = array.getColor(R.styleable.HourlyChartStyle_hourlyGridColor, Color.LTGRAY);
            labelGap = (int) array.getDimension(R.styleable.HourlyChartStyle_hourlyLabelGap, 100);
            textSize = (int) array.getDimension(R.styleable.HourlyChartStyle_hourlyTextSize, 48);
            smallTextSize = (int) array.getDimension(R.styleable.HourlyChartStyle_hourlySmallTextSize, 36);

            array.recycle();
        }
    }

    /**
     * Returns the live list, which is cleared and refilled on the next draw.
     */
    public ArrayList<PointF> getListIconCoords() {
        return iconCoords;
    }

    public int getHeightView() {
        return heightView;
    }

    /**
     * Column width in pixels after fitting.
     */
    public int getDistance2Cols() {
        return distanceBetweenCols;
    }

    /**
     * Returns this so calls can be chained.
     */
    public HourlyChart setListener(HourlyChartListener listener) {
        this.listener = listener;

        return this;
    }

    public interface HourlyChartListener {
        void onDrawFinished();
    }
}
