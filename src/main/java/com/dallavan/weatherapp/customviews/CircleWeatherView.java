/*
 * Draws a round sun-progress dial: a translucent circle holding sunrise and sunset icons with
 * their times, and a brown arc from one icon to the other. A yellow arc over it marks the part of
 * the day already passed, and the dial also shows a big center text beside a weather icon, plus
 * stacked top, side and bottom texts. setData stores the texts and icon, parses the three times
 * into milliseconds and turns the current time into a 0 to 180 degree run angle, then invalidates.
 * onDraw fixes center and radius on its first call, and each pass draws top to bottom, every text
 * step taking the running y from the one before. Bitmaps are recycled on detach, and the sun icons
 * are decoded again on attach.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.dallavan.weatherapp.customviews.chart.ChartImageUtils;
import com.dallavan.weatherapp.utils.GeometryUtils;
import com.dallavan.weatherapp.utils.WeatherUtils;
import com.weather.forecast.weathercheck.R;

public class CircleWeatherView extends FrameLayout {
    private static final int DEFAULT_ICON_SIZE = 40;
    private static final float DEFAULT_SMALL_TEXT_SIZE = 46;
    private static final float DEFAULT_LARGE_TEXT_SIZE = 60;
    /**
     * Starting size of the center text; each draw resets the paint to it before shrinking, so
     * fitted sizes never compound from one draw to the next.
     */
    private static final float DEFAULT_BIG_TEXT_SIZE = 500;
    private static final float DEFAULT_SPACING = 10;
    /**
     * Only these two values produce an arrow; drawArrow draws nothing for any other direction.
     */
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_DOWN = 2;
    private static final String TAG = CircleWeatherView.class.getSimpleName();
    /**
     * Pixel spacing used around icons, text rows and bands, and subtracted from the radius for the
     * arc and center box.
     */
    private final int margin = 10;
    private TextPaint textPaint;
    private TextPaint bigTextPaint;
    private Paint bitmapPaint;
    private Paint backgroundPaint;
    private Paint arcPaint;
    private Paint tickPaint;
    /**
     * -1 marks center and radius as not yet computed; onDraw computes them once, on its first
     * call, from the size at that moment.
     */
    private float radius = -1;
    private PointF center = new PointF();
    private int iconSize = DEFAULT_ICON_SIZE;
    private Bitmap sunriseBitmap;
    private Bitmap sunsetBitmap;
    private Bitmap weatherIcon;
    private String currentTime;
    private String sunriseTime;
    private String sunsetTime;
    private float smallTextSize = DEFAULT_SMALL_TEXT_SIZE;
    private float largeTextSize = DEFAULT_LARGE_TEXT_SIZE;
    private float bigTextSize = DEFAULT_BIG_TEXT_SIZE;
    private String centerText;
    private String leftText;
    private String rightText;
    private String topText;
    private String bottomText;
    /**
     * Set by setTimes when the current time is strictly before sunrise or after sunset; the yellow
     * progress arc is then skipped.
     */
    private boolean isOutsideDaytime = false;
    /**
     * Degrees of daylight passed, 0 at sunrise and 180 at sunset; times outside daylight give
     * values below 0 or above 180.
     */
    private float runAngle = -1;
    private float strokeWidth = 10;

    public CircleWeatherView(@NonNull Context context) {
        super(context);
        init();
    }

    public CircleWeatherView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so that loadBitmaps scales the sun icons to the styled
        // icon size rather than the default.
        readAttributes(context, attrs);
        init();
    }

    public CircleWeatherView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleWeatherViewStyle);
            // getDimension returns pixels, and the defaults are taken as raw pixels.
            smallTextSize = a.getDimension(R.styleable.CircleWeatherViewStyle_circleSmallTextSize, DEFAULT_SMALL_TEXT_SIZE);
            largeTextSize = a.getDimension(R.styleable.CircleWeatherViewStyle_circleLargeTextSize, DEFAULT_LARGE_TEXT_SIZE);
            // Truncated to whole pixels; this one size sets the square sun icons and every
            // icon-related offset in drawing.
            iconSize = (int) a.getDimension(R.styleable.CircleWeatherViewStyle_circleIconSize, DEFAULT_ICON_SIZE);
            a.recycle();
        }
    }

    private void init() {
        initPaints();
        loadBitmaps();
    }

    private void loadBitmaps() {
        // recycleBitmap always returns null, so this releases any earlier bitmap and clears the
        // field before decoding.
        sunriseBitmap = recycleBitmap(sunriseBitmap);
        // decodeResource gives null when the image cannot be decoded; the icon then stays null and
        // drawSunIcons skips it.
        sunriseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sunrise);
        if (sunriseBitmap != null) {
            sunriseBitmap = scaleBitmap(sunriseBitmap, iconSize, iconSize);
        }
        sunsetBitmap = recycleBitmap(sunsetBitmap);
        sunsetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sunset);
        if (sunsetBitmap != null) {
            sunsetBitmap = scaleBitmap(sunsetBitmap, iconSize, iconSize);
        }
    }

    /**
     * Scales to exactly the given size with filtering, without keeping the source aspect ratio.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // This translucent color is the resting state of backgroundPaint; drawRoundRectBackground
        // switches it briefly and must restore it, since onDraw fills the main circle with this
        // paint.
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCTransBrown));
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(Color.WHITE);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        arcPaint.setColor(Color.YELLOW);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(5);
        tickPaint.setColor(Color.WHITE);
        // The thin font from assets is used only for the big center text; all other text goes
        // through textPaint with the default typeface.
        Typeface typeface = Typeface.create(Typeface.createFromAsset(getContext().getAssets(), "AdventProThin.ttf"), Typeface.NORMAL);
        bigTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bigTextPaint.setColor(Color.WHITE);
        bigTextPaint.setTypeface(typeface);
    }

    /**
     * Center is the middle of the view, but radius comes from the width alone; integer halving
     * drops the odd pixel, so a width of 851 gives radius 425.
     */
    private void calculateCenter() {
        float x = getWidth() / 2;
        float y = getHeight() / 2;
        center = new PointF(x, y);
        radius = getWidth() / 2;

        Log.d(TAG, "centerPoint: x=" + x + "_y=" + y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw");
        // Runs only while radius is still the -1 marker, so a later size change keeps the first
        // center and radius.
        if (Float.compare(radius, -1) == 0)
            calculateCenter();
        canvas.drawCircle(center.x, center.y, radius, backgroundPaint);

        drawContent(canvas);
    }

    /**
     * Fits the center text into the left two thirds of the box and the weather icon into the right
     * third, both centered on the box's mid height. With w = 300 the text gets w1 = 200 and the
     * icon w2 = 100, w2 taking any rounding remainder.
     */
    private void drawCenterContent(Canvas canvas, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        int w1 = w * 2 / 3;
        int w2 = w - w1;
        if (centerText != null) {
            // Reset to the full size each pass so shrinking starts from bigTextSize, not from the
            // last fitted size.
            bigTextPaint.setTextSize(bigTextSize);
            Rect textBounds = new Rect();
            bigTextPaint.getTextBounds(centerText, 0, centerText.length(), textBounds);
            int xStart = left + (w1 >> 1);
            int yStart = top + (h >> 1);
            Log.d(TAG, "Compare.scaleW=" + (textBounds.width() > w1) + "_scaleH=" + (textBounds.height() > h));
            // When both sides overflow, the larger ratio wins so both fit: bounds 400x150 in w1 =
            // 200 and h = 100 give ratios 2 and 1.5, factor 2, and the size drops from 500 to 250.
            if (textBounds.width() > w1 && textBounds.height() > h) {
                float scaleW = textBounds.width() * 1F / w1;
                float scaleH = textBounds.height() * 1F / h;
                float factor = Float.compare(scaleW, scaleH) <= 0 ? scaleH : scaleW;
                textBounds.set(fitTextSize(bigTextPaint, factor));
            } else if (textBounds.width() > w1) {
                // scale by width
                float factor = textBounds.width() * 1F / w1;
                textBounds.set(fitTextSize(bigTextPaint, factor));
            } else if (textBounds.height() > h) {
                // scale by height
                float factor = textBounds.height() * 1F / h;
                textBounds.set(fitTextSize(bigTextPaint, factor));
            }
            // x moves left by half the text width to center it, and the baseline moves down by
            // half the height so the glyphs straddle the box's mid line.
            xStart -= (textBounds.width() >> 1);
            yStart += (textBounds.height() >> 1);

            canvas.drawText(centerText, xStart, yStart, bigTextPaint);
        }
        if (isBitmapValid(weatherIcon)) {

            // Midpoint of the right third of the box.
            int xStart = left + w1 + (w2 >> 1);
            int yStart = top + (h >> 1);

            // Each branch replaces weatherIcon with a scaled copy, so the next draw starts from
            // the already fitted size.
            if (weatherIcon.getWidth() > w2 && weatherIcon.getHeight() > h) {
                float scaleW = weatherIcon.getWidth() * 1F / w2;
                float scaleH = weatherIcon.getHeight() * 1F / h;
                float factor = Float.compare(scaleW, scaleH) <= 0 ? scaleH : scaleW;
                weatherIcon = scaleBitmapByFactor(weatherIcon, factor);
            } else if (weatherIcon.getWidth() > w2) {
                // scale by width
                float factor = weatherIcon.getWidth() * 1F / w2;
                weatherIcon = scaleBitmapByFactor(weatherIcon, factor);
            } else if (weatherIcon.getHeight() > h) {
                // scale by height
                float factor = weatherIcon.getHeight() * 1F / h;
                weatherIcon = scaleBitmapByFactor(weatherIcon, factor);
            } else {
                // scale up
                float scaleW = w2 * 1F / weatherIcon.getWidth();
                float scaleH = h * 1F / weatherIcon.getHeight();
                float factor = Float.compare(scaleW, scaleH) >= 0 ? scaleH : scaleW;
                weatherIcon = scaleBitmapByFactor(weatherIcon, 1 / factor);
            }
            // The top-left corner is pulled back by half the icon size so the icon is centered on
            // the midpoint.
            xStart -= (weatherIcon.getWidth() >> 1);
            yStart -= (weatherIcon.getHeight() >> 1);

            canvas.drawBitmap(weatherIcon, xStart, yStart, null);
        }
    }

    /**
     * Divides both sides by factor and truncates, so a factor above 1 shrinks the bitmap and one
     * below 1 enlarges it.
     */
    private Bitmap scaleBitmapByFactor(Bitmap bitmap, float factor) {
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / factor), (int) (bitmap.getHeight() / factor), true);
    }

    /**
     * Sets the paint's text size to its current size divided by factor, truncated to a whole
     * number, and returns the bounds of centerText at that size, whatever paint is passed in.
     */
    private Rect fitTextSize(TextPaint textPaint, float factor) {
        int size = (int) (textPaint.getTextSize() / factor);
        Log.d(TAG, "Compare.old=" + textPaint.getTextSize() + "_new=" + size + "_factor=" + factor);
        textPaint.setTextSize(size);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(centerText, 0, centerText.length(), textBounds);
        return textBounds;
    }

    /**
     * Order matters: drawSunTimes returns the y below the sun times, which the text blocks then
     * advance, while the arc and center content depend only on center and radius.
     */
    private void drawContent(Canvas canvas) {
        drawSunIcons(canvas);
        float height = drawSunTimes(canvas);
        drawRunArc(canvas);
        drawHorizon(canvas);
        drawTextBlocks(canvas, height);
    }

    /**
     * Each step takes the y left by the previous one and returns the y below what it drew.
     */
    private void drawTextBlocks(Canvas canvas, float height) {
        height = drawTopText(canvas, height);
        height = drawSideTexts(canvas, height);
        drawBottomText(canvas, height);
    }

    /**
     * With text, y moves down by margin plus the text height to reach the baseline, then by one
     * more margin; with no top text it moves by one margin only.
     */
    private float drawTopText(Canvas canvas, float height) {
        if (topText == null) {
            height += margin;
        }
        else {
            textPaint.setTextSize(largeTextSize);

            Rect bounds = measureText(topText);
            int textWidth = bounds.width();
            int textHeight = bounds.height();

            float xStart = center.x - (textWidth >> 1);
            height += margin + textHeight;
            canvas.drawText(topText, xStart, height, textPaint);
            height += margin;
        }
        return height;
    }

    /**
     * Draws the pair only when both texts are set, on a rounded band half the view width wide;
     * otherwise it just adds a margin. The band height is the taller text plus two margins, and
     * side is one sixteenth of the width: width 800 gives side 50 and a band from center.x - 200
     * to center.x + 200.
     */
    private float drawSideTexts(Canvas canvas, float height) {
        height += margin;
        if (leftText != null && rightText != null) {

            // measureText reads textPaint, so the size has to be set before measuring.
            textPaint.setTextSize(largeTextSize);

            Rect leftTextBound = measureText(leftText);
            Rect rightTextBound = measureText(rightText);
            int w = getWidth() / 2;

            int h;
            if (leftTextBound.height() >= rightTextBound.height()) {
                h = leftTextBound.height();
            } else {
                h = rightTextBound.height();
            }
            h += (margin + margin);

            int side = w / 8;

            drawRoundRectBackground(canvas, height, h, side);

            // Right of center: a down arrow at center.x + side, and leftText starting at center.x
            // + 2*side.
            drawRightText(canvas, height, leftTextBound, side);

            // Left of center: an up arrow at center.x - 3*side, and rightText starting at center.x
            // - 2*side.
            drawLeftText(canvas, height, rightTextBound, side);

            // The band ends one margin below height + h, so the next block starts at the band's
            // bottom edge.
            height += h + margin;
        }
        return height;
    }

    /**
     * The band reaches from height - margin to height + h + margin and spans four sides each way
     * from center.x.
     */
    private void drawRoundRectBackground(Canvas canvas, float height, int h, int side) {
        Path roundRectPath = new Path();
        float left = center.x - side * 4;
        float right = center.x + side * 4;
        roundRectPath.addRoundRect(new RectF(left, height - margin, right, height + h + margin), 50, 50, Path.Direction.CW);
        // The shared paint is switched to opaque brown and put back afterwards, so the next onDraw
        // still fills the circle with the translucent color.
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCBrown));
        canvas.drawPath(roundRectPath, backgroundPaint);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCTransBrown));
    }

    /**
     * The bounds passed here are those of rightText, the text drawn; the arrow spans len down from
     * height + margin and the text baseline sits at its lower end, so both line up.
     */
    private void drawLeftText(Canvas canvas, float height, Rect leftTextBound, int side) {
        float leftTextHeight = leftTextBound.height();

        float xLeftArrow = center.x - side * 3;
        float yLeftArrow = height + margin + leftTextHeight / 2;
        drawUpArrow(canvas, leftTextHeight, yLeftArrow, xLeftArrow);

        drawString(canvas, rightText, center.x - side * 2, yLeftArrow + leftTextHeight / 2);
    }

    /**
     * The bounds passed here are those of leftText, the text drawn; as on the left, the arrow runs
     * from height + margin down to the text baseline.
     */
    private void drawRightText(Canvas canvas, float height, Rect rightTextBound, float side) {
        float rightTextHeight = rightTextBound.height();
        float xRightArrow = center.x + side;
        float yRightArrowStart = height + margin + rightTextHeight / 2;

        drawDownArrow(canvas, rightTextHeight, yRightArrowStart, xRightArrow);

        drawString(canvas, leftText, center.x + side * 2, yRightArrowStart + rightTextHeight / 2);
    }

    private void drawString(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x, y, textPaint);
    }

    private void drawDownArrow(Canvas canvas, float len, float yStart, float x) {
        drawArrow(canvas, len, x, yStart, DIRECTION_DOWN);
    }

    /**
     * Builds the arrow around the origin, then shifts it to fill xStart to xStart + len across
     * with the tip in the middle. With len 40, xStart 100, yStart 200 and DIRECTION_DOWN, the head
     * lines run from (100,200) and (140,200) to the tip at (120,220), and the shaft goes up to
     * (120,180).
     */
    private void drawArrow(Canvas canvas, float len, float xStart, float yStart, int direction) {
        int sign;
        if (direction == DIRECTION_UP) {
            sign = -1;
        } else if (direction == DIRECTION_DOWN) {
            sign = 1;
        } else {
            sign = 0;
        }
        if (sign != 0) {
            // arrow head at signY, shaft running the rest of len the other way
            Path rightArrow = new Path();
            float signY = sign * len / 2;
            rightArrow.moveTo(-len / 2, 0);
            rightArrow.lineTo(0, signY);
            rightArrow.lineTo(0, -sign * (len - Math.abs(signY)));
            // The path returns down the shaft to the tip before the second head line, so a single
            // stroked path holds the whole arrow.
            rightArrow.lineTo(0, signY);
            rightArrow.lineTo(len / 2, 0);
            rightArrow.offset(len / 2 + xStart, yStart);
            canvas.drawPath(rightArrow, tickPaint);
        }
    }

    private void drawUpArrow(Canvas canvas, float len, float yStart, float x) {
        drawArrow(canvas, len, x, yStart, DIRECTION_UP);
    }

    /**
     * The baseline sits one margin plus the text height below the incoming y, centered on
     * center.x.
     */
    private void drawBottomText(Canvas canvas, float height) {
        if (bottomText != null) {
            textPaint.setTextSize(smallTextSize);

            float yDes = height + measureText(bottomText).height() + margin;
            int xDes = (int) (center.x - (measureText(bottomText).width() >> 1));

            canvas.drawText(bottomText, xDes, yDes, textPaint);
        }
    }

    private void drawHorizon(Canvas canvas) {
        // Same radius as the sun arc; it passes through the icon centers, which sit margin +
        // iconSize/2 in from each edge.
        float drawRadius = radius - margin - (iconSize >> 1);
        // The center box runs across from the 225-degree point to the 315-degree point, and down
        // from the first point's y to center.y.
        PointF start = GeometryUtils.getPointOnCircle(center, drawRadius, 225);
        PointF end = GeometryUtils.getPointOnCircle(center, drawRadius, 315);
        drawCenterContent(canvas, (int) start.x, (int) start.y, (int) end.x, (int) center.y);
    }

    /**
     * Both icons are centered on center.y, one a margin in from the left edge and one a margin in
     * from the right.
     */
    private void drawSunIcons(Canvas canvas) {
        float height = center.y - (iconSize >> 1);
        if (isBitmapValid(sunriseBitmap)) {
            canvas.drawBitmap(sunriseBitmap, margin, height, bitmapPaint);
        }
        if (isBitmapValid(sunsetBitmap)) {
            canvas.drawBitmap(sunsetBitmap, getWidth() - iconSize - margin, height, bitmapPaint);
        }
    }

    /**
     * Returns the baseline of the sun times, 20 px plus the text height below the icons, or just
     * the icons' bottom plus 20 without both times. With center.y 425 and iconSize 40, a 30 px
     * text gives 425 + 20 + 20 + 30 = 495.
     */
    private float drawSunTimes(Canvas canvas) {
        float y;
        if (sunsetTime != null && sunriseTime != null) {
            textPaint.setTextSize(smallTextSize);

            Rect bounds = measureText(sunsetTime);
            int bottomLeftTextHeight = bounds.height();
            int bottomRightTextWidth = bounds.width();

            y = center.y + (iconSize >> 1) + 20 + bottomLeftTextHeight;

            canvas.drawText(sunriseTime, margin, y, textPaint);
            // Sunset is right-aligned one margin from the right edge using its measured width.
            float x = getWidth() - margin - bottomRightTextWidth;
            canvas.drawText(sunsetTime, x, y, textPaint);
        } else {
            y = center.y + (iconSize >> 1) + 20;
        }
        return y;
    }

    /**
     * Draws only once setData has supplied all three times. The brown arc covers the half circle
     * less, at each end, the angle that margin plus half an icon subtends from the center. With
     * radius 300, margin 10 and iconSize 40, drawRadius is 270 and the offset is atan(30 / 270),
     * about 6.34 degrees, so the arc starts at 186.34 and sweeps 167.32.
     */
    private void drawRunArc(Canvas canvas) {

        if (sunriseTime != null && sunsetTime != null && currentTime != null) {
            float drawRadius = radius - margin - (iconSize >> 1);

            float iconHalfSizeOffsetDegree = (float) Math.toDegrees(Math.atan((margin + (iconSize >> 1)) / drawRadius));

            float startAngle = 180 + iconHalfSizeOffsetDegree;
            float sweepAngle = 180 - iconHalfSizeOffsetDegree * 2;

            arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCBrown));
            drawArc(canvas, startAngle, sweepAngle, drawRadius);

            if (!isOutsideDaytime) {
                arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCYellow));

                Log.d(TAG, "runAngle=" + runAngle);
                // runAngle runs over the full 0 to 180, but only 180 less both end offsets is
                // drawable, so it is capped there.
                float sweepAngle2 = clampAngle(runAngle, iconHalfSizeOffsetDegree * 2);

                drawArc(canvas, startAngle, sweepAngle2, drawRadius);
            }
        }
    }

    /**
     * Only the upper limit is applied; any value at or below 180 - reservedAngle comes back
     * unchanged.
     */
    private float clampAngle(float runAngle, float reservedAngle) {
        if (runAngle > 180 - reservedAngle) {
            return 180 - reservedAngle;
        }
        return runAngle;
    }

    private void drawArc(Canvas canvas, float startAngle, float sweepAngle, float drawRadius) {
        GeometryUtils.drawArc(canvas, center, drawRadius, startAngle, sweepAngle, arcPaint);
    }

    /**
     * Recycled bitmaps count as missing, which is how drawing skips those recycled on detach.
     */
    private boolean isBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Makes the view square at 85 percent of the resolved width; the height is forced to the width
     * whenever they differ or the height is not positive, so 1000 wide measures as 850 by 850.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
        int h = resolveSize(MeasureSpec.getSize(widthMeasureSpec), heightMeasureSpec);
        if (h <= 0 || h != w) {
            h = w;
        }
        Log.d(TAG, "onMeasure:w=" + w + "_h=" + h);
        setMeasuredDimension((int) (w * 0.85f), (int) (h * 0.85f));
    }

    /**
     * Measures with textPaint at whatever size the caller set last.
     */
    private Rect measureText(String s) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(s, 0, s.length(), bounds);
        return bounds;
    }

    /**
     * Linear interpolation in float: sunrise 06:00 (21,600,000 ms), sunset 18:00 (64,800,000 ms)
     * and now 12:00 (43,200,000 ms) give 180 * 21,600,000 / 43,200,000 = 90.
     */
    private void updateAngle(int beginTimeMillis, int endTimeMillis, int currentTimeMills) {
        float currentAngle = 180f * (currentTimeMills - beginTimeMillis) / (endTimeMillis - beginTimeMillis);
        Log.d("currentAngle", "currentAngle=" + currentAngle);
        setRunAngle(currentAngle);
    }

    private void setRunAngle(float runAngle) {
        this.runAngle = runAngle;
        // invalidate schedules onDraw so the arc shows the new angle.
        invalidate();
    }

    private void setTimes(final String sunriseTimeStr, final String sunsetTimeStr, final String currentTimeStr) {
        this.sunriseTime = sunriseTimeStr;
        this.sunsetTime = sunsetTimeStr;
        this.currentTime = currentTimeStr;

        int sunriseTimeMillis = parseTime(WeatherUtils.normalizeTime(sunriseTimeStr));
        int sunsetTimeMillis = parseTime(WeatherUtils.normalizeTime(sunsetTimeStr));
        int currentTimeMills = parseTime(WeatherUtils.normalizeTime(currentTimeStr));
        // The bounds themselves count as daytime; only strictly earlier or later times turn off
        // the yellow arc.
        if (currentTimeMills < sunriseTimeMillis || currentTimeMills > sunsetTimeMillis) {
            isOutsideDaytime = true;
        } else {
            isOutsideDaytime = false;
        }
        updateAngle(sunriseTimeMillis, sunsetTimeMillis, currentTimeMills);
    }

    /**
     * Turns an hour:minute string into milliseconds since midnight, e.g. 06:30 gives 23,400,000.
     * Null input, text without a colon, any split other than two parts, or a part that fails to
     * parse all give 0, the same as midnight.
     */
    private int parseTime(String sunTimeStr) {
        int result = 0;
        if (sunTimeStr != null && sunTimeStr.contains(":")) {
            String[] times = sunTimeStr.split(":");
            if (times.length == 2) {
                int hour = parseIntSafe(times[0]);
                int minute = parseIntSafe(times[1]);
                if (hour != -1 && minute != -1) {
                    result = hour * 3600 * 1000 + minute * 60 * 1000;
                }
            }
        }
        return result;
    }

    /**
     * -1 marks a failed parse, which parseTime checks for.
     */
    private int parseIntSafe(String p) {
        int value = -1;
        try {
            value = Integer.parseInt(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Stores all display values, swaps in the new weather icon, then sets the times, whose last
     * step invalidates the view. The icon is decoded at its natural size and fitted by
     * drawCenterContent on each draw; exceptions from recycling or decoding are only printed.
     */
    public void setData(@NonNull String sunriseTimeStr, @NonNull String sunsetTimeStr, @NonNull String currentTimeStr, @NonNull String centerText, @NonNull String leftText, @NonNull String rightText, @NonNull String topText, @NonNull String bottomText, int iconId) {
        this.centerText = centerText;
        this.leftText = leftText;
        this.rightText = rightText;
        this.topText = topText;
        this.bottomText = bottomText;
        try {
            this.weatherIcon = ChartImageUtils.recycleBitmap(this.weatherIcon);
            this.weatherIcon = BitmapFactory.decodeResource(getResources(), iconId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bmpWeatherIcon=" + weatherIcon);
        setTimes(sunriseTimeStr, sunsetTimeStr, currentTimeStr);
    }

    private boolean hasAllData() {
        return sunriseTime != null && sunsetTime != null && currentTime != null && centerText != null && leftText != null && rightText != null && topText != null && bottomText != null && weatherIcon != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The sun bitmaps recycled by an earlier detach are decoded again.
        if (!isBitmapValid(sunriseBitmap) || !isBitmapValid(sunsetBitmap)) {
            loadBitmaps();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps are recycled here and the sun ones decoded again on attach; drawing goes
        // through isBitmapValid so recycled ones are skipped.
        recycleAll();
        super.onDetachedFromWindow();
    }

    private void recycleAll() {
        // Only the bitmaps are recycled; the fields still point at them, and isBitmapValid rejects
        // them until loadBitmaps replaces the sun icons or setData replaces the weather icon.
        recycleBitmaps(weatherIcon, sunriseBitmap, sunsetBitmap);
        releaseObjects(textPaint, bigTextPaint, bitmapPaint, backgroundPaint, arcPaint, tickPaint, center);
    }

    private void recycleBitmaps(Bitmap... bitmaps) {
        for (Bitmap tmpBitmap : bitmaps) {
            recycleBitmap(tmpBitmap);
        }
    }

    /**
     * Always returns null, so callers clear a field by assigning the result; errors from recycle
     * are only printed.
     */
    private Bitmap recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmap = null;
        }
        return bitmap;
    }

    private void releaseObjects(Object... objects) {
        for (Object obj : objects) {
            obj = null;
        }
    }
}
