/*
 * Draws a daily forecast chart as a row of columns, each with a high and a low temperature point,
 * their labels, and lines joining neighbouring highs and neighbouring lows. setItems copies the
 * data and fixes the column width from the given width and the widest label, and that width is
 * what onMeasure requests. The first onDraw after new data reads the view's real height, finds the
 * overall range, picks pixels per degree and gives each item its x and two y values; later draws
 * reuse them. Each draw also records an icon position for every column and then notifies the
 * listener, so callers read getListIconCoords after that callback.
 */
package com.dallavan.weatherapp.customviews.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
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

public class DailyChart extends FrameLayout {
    private static final String TAG = DailyChart.class.getSimpleName();
    private static final float LINE_WIDTH = 2;

    private final int pointRadius = 10;
    /**
     * Gap in pixels between a point and its label; layoutItems adds it twice to the label height
     * to keep a band clear under the lowest low.
     */
    private final int labelOffset = 15;
    private final String degreeSymbol = "°";
    private Paint linePaint;
    private TextPaint textPaint;
    private Paint dashPaint;
    private Paint fillPaint;

    /**
     * Width in pixels of one column; setItems recomputes it, and it sets both each item's x and
     * the grid line spacing.
     */
    private int distanceBetweenCols = 200;
    /**
     * Pixels per degree, set by computeScale once the view height is known.
     */
    private int scale = 20;
    private ArrayList<DailyChartItem> items = new ArrayList<>();
    /**
     * viewWidth is the width onMeasure requests after setItems; heightView stays 0 until the first
     * layout pass in onDraw.
     */
    private int viewWidth = 0, heightView = 0;
    private float textSize = 48;
    private int offsetY = 0;

    /**
     * Static, so all DailyChart instances share one value, and the last one inflated with the size
     * attribute sets it for all; computeScale reserves this much height above the highest point.
     */
    static public int iconSize = 100; // size for icon images

    /**
     * Start at the opposite extremes so the first item in computeMinMax replaces both.
     */
    private int maxValue = Integer.MIN_VALUE;
    private int minValue = Integer.MAX_VALUE;

    /**
     * Set by setItems and cleared after prepareLayout, so positions are recomputed only on the
     * first draw after new data.
     */
    private boolean needsLayout = false;

    private int textColor = Color.WHITE;
    private int fillColor, gridColor = Color.GRAY;

    /**
     * Set by computeScale: true when the available height holds at least 3 pixels per degree of
     * range.
     */
    private boolean fitsHeight = true;
    private int maxHeight;

    /**
     * Top-left icon positions, one per column in column order, rebuilt on every draw.
     */
    private ArrayList<PointF> iconCoords = new ArrayList<>();
    private DailyChartListener listener;
    private float padding = 0;

    public DailyChart(@NonNull Context context) {
        super(context);
        init();
    }

    public DailyChart(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        init();
    }

    public DailyChart(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
        init();
    }

    private void init() {
        // A FrameLayout skips onDraw unless told otherwise, so the chart draws without a background.
        setWillNotDraw(false);
        // The paints read textColor and fillColor, so the attribute constructors call
        // readAttributes before this.
        initPaints();
    }

    private void initPaints() {
        gridColor = Color.parseColor("#f9d4e1");

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint.setColor(textColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        dashPaint = new Paint();
        dashPaint.setColor(gridColor);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Alternating 15-pixel dashes and gaps.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 15, 15, 15}, 0));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
    }

    /**
     * Set view with input data
     *
     * @param dailyForecastItems
     */
    public void setItems(ArrayList<DailyChartItem> dailyForecastItems, int width) {
        // Null or empty input leaves the current data and layout untouched.
        if (dailyForecastItems != null && dailyForecastItems.size() > 0) {
            //get all items
            if (items == null) items = new ArrayList<>();
            // The list is copied but the items are shared: layoutItems later writes positions into
            // the same DailyChartItem objects the caller passed.
            items.clear();
            items.addAll(dailyForecastItems);

            // Positions depend on the real view height, which is only read in onDraw, so layout
            // waits for the next draw.
            needsLayout = true;
            try {
                fitWidth(width);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while fitting falls back to the default column width.
                distanceBetweenCols = 200;
            }

            // requestLayout lets onMeasure pick up the new viewWidth; invalidate triggers the draw
            // that runs the pending layout.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Picks pixels per degree so the temperature range fits between the top band (icon plus max
     * label) and the bottom band (min label). Example: height 600, label height 30 and iconSize
     * 100 give heightOffset 145 and yOffset 60, leaving 395; a range of 10..30 gives scale 395 /
     * 20 = 19. A flat series (range 0) is scaled as a range of 1.
     */
    private void computeScale() {
        scale = 15;
        //get available height for the gird view
        int height = maxHeight - offsetY;
        //get offset for min, max temp heights
        int heightOffset = iconSize + measureText("22" + degreeSymbol).height() + labelOffset;
        // Bottom band: room for the low label below the lowest point, the same amount layoutItems
        // leaves.
        int yOffset = measureText("22" + degreeSymbol).height() + labelOffset * 2;
        //final available
        int availableHeight = height - heightOffset - yOffset;
        //computed
        int computedHeight = (maxValue - minValue) * scale;
        int limitHeight = (maxValue - minValue) * 3;
        Logger.log("xxxuuuuu", availableHeight, height, heightOffset, yOffset);
        Logger.log("xxxuuuuu", computedHeight, limitHeight, maxValue, minValue, scale);

        fitsHeight = true;
        // scale is derived the same way in both cases; fitsHeight only records whether at least 3
        // pixels per degree fit.
        if (availableHeight >= limitHeight) {
            scale = availableHeight / Math.max(1, maxValue - minValue);
            layoutItems();
        }else{
            fitsHeight = false;
            scale = availableHeight / Math.max(1, maxValue - minValue);
            layoutItems();
        }
        Logger.log("cccdddd", scale, minValue, maxValue);
    }

    /**
     * Gives each item its column-centre x and two y values measured up from the bottom; the y
     * values need heightView, minValue and scale from prepareLayout. Example: heightView 600,
     * label height 30 (band 60), minValue 10 and scale 19 put a low of 15 at 600 - (95 + 60) =
     * 445.
     */
    private void layoutItems() {
        ArrayList<DailyChartItem> layoutItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            DailyChartItem item = items.get(i);
            //assign x for each point
            item.setX(distanceBetweenCols * i + distanceBetweenCols / 2);
            //assign y for each point
            int height = measureText("22" + degreeSymbol).height() + labelOffset * 2;
            //point value Y
            int minY = heightView - (toScreenY(item.getMinTemp()) + height);
            int maxY = heightView - (height + toScreenY(item.getMaxTemp()));
            item.setMinY(minY);
            item.setMaxY(maxY);
            Logger.log(TAG, i + "xxxxxxx ", toScreenY(item.getMinTemp()), toScreenY(item.getMaxTemp()), minValue);
            layoutItems.add(item);
        }
        items.clear();
        items.addAll(layoutItems);
    }

    /**
     * Pixels above the lowest value in the set, which maps to 0. Example: minValue 10, scale 19
     * and value 13 give 57.
     */
    private int toScreenY(int value) {
        return (value - minValue) * scale;
    }

    /**
     * The range spans the lowest low and the highest high across all items, so both lines share
     * one vertical scale.
     */
    private void computeMinMax() {
        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MAX_VALUE;

        for (DailyChartItem item : items) {
            int max = item.getMaxTemp();
            if (maxValue < max) maxValue = max;
            int min = item.getMinTemp();
            if (minValue > min) minValue = min;
        }
        Logger.log(TAG + "xxxx", minValue, maxValue);
    }

    /**
     * Example: 5 items at the default 200 need 1000 pixels; with w 1080 the columns widen to 216.
     * adjustColumnWidth then may widen them further and snaps the width to w.
     */
    private void fitWidth(int w) {
        //view width
        viewWidth = (distanceBetweenCols * items.size());
        // Stretch the columns if they do not fill the given width
        if (viewWidth < w) {
            viewWidth = w;
            distanceBetweenCols = viewWidth / items.size();
        }

        adjustColumnWidth(w);
    }

    /**
     * Widens columns to the widest label plus 20 pixels if a label would not fit, then snaps the
     * width so whole columns divide w, and sets viewWidth to match the final width.
     */
    private void adjustColumnWidth(int w) {
        int maxText = 0;
        //get max width text
        for (int i = 0; i < items.size(); i++) {
            int width = measureText(items.get(i).getLabel()).width();
            maxText = (maxText < width) ? width : maxText;
        }

        if (maxText >= distanceBetweenCols) {
            distanceBetweenCols = maxText + 20;//padding
            viewWidth = distanceBetweenCols * items.size();
        }

        computeDistance(w);
        viewWidth = distanceBetweenCols * items.size();
    }

    /**
     * Rounds how many columns fit in w to the nearest whole number and shares w evenly among them.
     * Example: w 1080 and width 300 give 3 whole columns with 180 left, at least half a column, so
     * 4 columns of 270; width 250 also gives 4 of 270. When w is under half a column, cols is 0,
     * the division throws and the width falls back to 200.
     */
    private void computeDistance(int w) {
        int remain = w % distanceBetweenCols;
        int wholeCols = w / distanceBetweenCols;
        Log.d(TAG, "remain=" + remain + "_w=" + w);
        int cols = wholeCols + (remain >= distanceBetweenCols / 2 ? 1 : 0);
        try {
            distanceBetweenCols = w / cols;
        } catch (Exception e) {
            e.printStackTrace();
            distanceBetweenCols = 200;
        }
    }

    /**
     * Works on a copy of textPaint so measuring never changes the shared paint; the result is the
     * tight glyph box of the given string.
     */
    private Rect measureText(String text) {
        TextPaint tempPaint = new TextPaint(textPaint);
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
            prepareLayout();
            needsLayout = false;
        }
        drawChart(canvas);

        // Fires after every draw, when getListIconCoords holds this draw's positions.
        if (listener != null) listener.onDrawFinished2();
    }

    /**
     * Prepares the layout of the points that compose the chart.
     */
    private void prepareLayout() {
        // The real size is only known once the view is laid out; this replaces the fitted
        // viewWidth with the actual width.
        heightView = getHeight();
        viewWidth = getWidth();

        offsetY = 0;
        maxHeight = heightView;

        computeMinMax();
        computeScale();

    }

    private void drawChart(Canvas canvas) {
        //draw vertical grid
        drawVerticalGrid(canvas);

        // Cleared so drawItem adds exactly one position per item on this pass.
        iconCoords.clear();
        for (int i = 0; i < items.size(); i++) {
            //draw item
            drawItem(canvas, i);
            // Lines join each item to the previous one, so the first item only gets its points.
            if (i > 0) {
                //draw line for max
                drawConnector(i, canvas, true);
                //draw line for min
                drawConnector(i, canvas, false);
            }
        }
    }

    /**
     * Uses the previous item's matching point, so idx must be at least 1; the stroke width is
     * restored because the same paint draws the points.
     */
    private void drawConnector(int idx, Canvas canvas, boolean isMax) {
        DailyChartItem item = items.get(idx);
        DailyChartItem prevItem = items.get(idx - 1);

        // Save the current stroke width and set the line width.
        float oldStroke = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(LINE_WIDTH);

        //draw
        canvas.drawLine(prevItem.getX(), isMax ? prevItem.getMaxY() : prevItem.getMinY(),
                item.getX(), isMax ? item.getMaxY() : item.getMinY(), linePaint);
        //restore value
        linePaint.setStrokeWidth(oldStroke);
    }

    private void drawVerticalGrid(Canvas canvas) {
        for (int i = 0; i < items.size(); i++) {
            // Lines sit on each column's right edge; item x values sit midway between them.
            int x = distanceBetweenCols * (i + 1);
            Logger.log(TAG, i + "_" + x);
            drawVerticalLine(canvas, x);
        }
    }

    /**
     * Switches the shared linePaint to gray and back to textColor, since the same paint then draws
     * points and connectors.
     */
    private void drawVerticalLine(Canvas canvas, int x) {
        //set other color
        linePaint.setColor(Color.GRAY);

        canvas.drawLine(x, 0, x, getHeight(), linePaint);

        //reset color
        linePaint.setColor(textColor);
    }

    private void drawHorizontalLine(Canvas canvas, int y) {
        // Save the current stroke width and set the line width.
        float oldStroke = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(4);

        canvas.drawLine(0, y, viewWidth, y, linePaint);

        //restore value
        linePaint.setStrokeWidth(oldStroke);
    }

    /**
     * Draws both points as 8-pixel circles, the high label centred above its point and the low
     * label centred below, and records the icon position for this column.
     */
    private void drawItem(Canvas canvas, int idx) {
        DailyChartItem item = items.get(idx);

        //draw max
        canvas.drawCircle(item.getX(), item.getMaxY(), 8, linePaint);
        //draw min
        canvas.drawCircle(item.getX(), item.getMinY(), 8, linePaint);

        //draw according to computed point
        //draw max
        String maxText = item.getMaxTemp() + "";
        float x = item.getX() - measureText(maxText).width() / 2;
        float y = item.getMaxY() - labelOffset;
        canvas.drawText(maxText, x, y, textPaint);
        //draw min, -999 marks a missing temperature
        String minText = (item.getMinTemp() != -999 ? item.getMinTemp() : "--") + "";
        float minX = item.getX() - measureText(minText).width() / 2;
        // The baseline is the label height plus the offset below the point, so the text's top sits
        // labelOffset under the point.
        float minY = item.getMinY() + labelOffset + measureText(minText).height();
        canvas.drawText(minText, minX, minY, textPaint);

        Logger.log(TAG, "max: x=" + x + "_y=" + y);
        Logger.log(TAG, "min: x=" + minX + "_y=" + minY);

        //draw icon
        x = item.getX() - iconSize / 2;
        // x centres an iconSize-wide icon on the column; y is the top of the high label.
        y = item.getMaxY() - labelOffset - measureText("" + item.getMaxTemp()).height();

        iconCoords.add(new PointF(x, y));
    }

    /**
     * resolveSize uses the fitted width and heightView unless the parent's spec limits them;
     * before the first layout heightView is 0, so only an exact height spec gives a nonzero
     * height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.log(TAG, viewWidth, heightView);
        setMeasuredDimension(resolveSize(viewWidth, widthMeasureSpec), resolveSize(heightView, heightMeasureSpec));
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

        consume(linePaint, textPaint, dashPaint, fillPaint);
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
        if (attrs != null) {
            // This runs before init, so the paints pick up these values.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DailyChartStyle);

            textColor = array.getColor(R.styleable.DailyChartStyle_dailyTextColor, Color.WHITE);
            fillColor = array.getColor(R.styleable.DailyChartStyle_dailyFillColor, Color.parseColor("#66FFFFFF"));
            // Dimensions are truncated to whole pixels.
            iconSize = (int) array.getDimension(R.styleable.DailyChartStyle_dailyIconSize, 100);
            textSize = (int) array.getDimension(R.styleable.DailyChartStyle_dailyTextSize, 48);

            array.recycle();
        }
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
     * Returns the live list, which is cleared and refilled on the next draw.
     */
    public ArrayList<PointF> getListIconCoords() {
        return iconCoords;
    }

    /**
     * Returns this so calls can be chained.
     */
    public DailyChart setListener(DailyChartListener listener) {
        this.listener = listener;
        return this;
    }

    public interface DailyChartListener {
        void onDrawFinished2();
    }
}
