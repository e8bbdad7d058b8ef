/*
 * Draws a horizontal bar split into coloured sleep-stage segments (deep, then rem, then light,
 * with wake running to the bar's end) and prints each stage's percentage and name below its
 * segment. setSleep clears the four ScaleBean objects, gives each its minutes against a fixed
 * total of 100 and asks for a redraw. onDraw places the labels left to right: each starts at the
 * later of its segment's start and the end of the previous label, and is pulled left when it would
 * pass the bar width. While nodata is set, every number prints as 0 and getColor returns the same
 * grey for every segment.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.ActivityUtil;
import com.drarono.eonreston.utils.DensityUtil;

public class LineScaleView extends View {
    private Paint paint;
    private float paddingLeft = 10;
    private float paddingRight = 10;
    private float bigSize = 26;
    private float smallSize = 12;
    private float labelSize = 12;
    /**
     * Replaced in the constructor by screen width minus both paddings, not by the measured view
     * width.
     */
    private float width = 400;
    /**
     * Stroke thickness in raw pixels; unlike the other sizes it is not converted from dp.
     */
    private float lineHeight = 10; //线条粗细
    private Resources res;
    ScaleBean deepsleep = null;
    ScaleBean light = null;
    ScaleBean rem = null;
    ScaleBean wake = null;
    /**
     * Starts true, so before any setSleep call everything draws in the placeholder grey with 0
     * values.
     */
    private boolean nodata = true;
    public LineScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paddingLeft = DensityUtil.dip2px(context, paddingLeft);
        paddingRight = DensityUtil.dip2px(context, paddingRight);

        smallSize = DensityUtil.sp2px(context, smallSize);
        bigSize = DensityUtil.sp2px(context, bigSize);
        labelSize = DensityUtil.sp2px(context, labelSize);

        res = context.getResources();
        width = ActivityUtil.getScreenWidth(context) - paddingLeft - paddingRight;

        // The level numbers pick the name in getScaleName and the colour in getColor: 0 wake, 1
        // light, 2 rem (mid), 3 deep.
        deepsleep = new ScaleBean(context, 3);
        light = new ScaleBean(context, 1);
        rem = new ScaleBean(context, 2);
        wake = new ScaleBean(context, 0);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(lineHeight);
        Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        paint.setTypeface(font);
    }

    /**
     * 设置各级睡眠的时间
     */
    public void setSleep(int wakes, int deeps, int mids, int lis, boolean noData) {
        // addMin adds to the stored minutes, so each bean is zeroed first; otherwise repeated
        // setSleep calls would keep adding up.
        deepsleep.init();
        // With a total of 100, a bean's percent is just its minutes rounded, so the inputs act as
        // percentages; deeps = 30 prints as 30%.
        deepsleep.setAllMin(100);
        light.init();
        light.setAllMin(100);
        rem.init();
        rem.setAllMin(100);
        wake.init();
        wake.setAllMin(100);
        deepsleep.addMin(deeps);
        light.addMin(lis);
        rem.addMin(mids);
        wake.addMin(wakes);
        nodata = noData;

        postInvalidate();
    }

    /**
     * Sums the widths of two strings measured at their own sizes and skips null or empty ones.
     * Each width is truncated to int, and the paint keeps the last size set, so callers reset the
     * size before drawing.
     */
    public int getTextWidth(String str1, float fontSize1, String str2, float fontSize2, Paint paint) {
        int size1 = 0;
        int size2 = 0;
        if (str1 != null && !"".equals(str1)) {
            paint.setTextSize(fontSize1);
            size1 = (int) paint.measureText(str1);
        }
        if (str2 != null && !"".equals(str2)) {
            paint.setTextSize(fontSize2);
            size2 = (int) paint.measureText(str2);
        }
        return size1 + size2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is shifted right by the left padding and restored at the end, so all x values
        // below are relative to the bar's start.
        canvas.save();
        canvas.translate(paddingLeft, 0);

        float text_startX = 0;
        // Names sit one stroke plus one label size below the line; the numbers sit one bigSize
        // further down.
        float text_startY = lineHeight + labelSize;
        float deep_p = 0;
        float rem_p = 0;
        float light_p = 0;
        float wake_p = 0;
        float smallFontHeihgt = bigSize;

        paint.setColor(getColor(deepsleep.getScaleLevel()));
        // Segment width is truncated to whole pixels: width 1000 at 30% gives 300.
        int deep_width = (int) (width * deepsleep.getPercent() / 100);
        canvas.drawLine(0, 0, deep_width, 0, paint);
        // A label column is as wide as the wider of the stage name and the number-plus-% text.
        int fontSizeX1 = getTextWidth(deepsleep.getScaleName(), labelSize, null, 0, paint);
        int fontPercent1 = getTextWidth(deepsleep.getPercent() + "", bigSize, "%", smallSize, paint);
        if (fontSizeX1 < fontPercent1) {
            fontSizeX1 = fontPercent1;
        }
        paint.setTextSize(bigSize);
        // The real number's width is measured first and replaced by the width of "0" when nodata
        // is set, so the % sign follows whatever was drawn.
        deep_p = paint.measureText(deepsleep.getPercent() + "");
        if (nodata) {
            canvas.drawText("0", 0, text_startY + smallFontHeihgt, paint);
            deep_p = paint.measureText("0");
        } else {
            canvas.drawText(deepsleep.getPercent() + "", 0, text_startY + smallFontHeihgt, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", 0 + deep_p, text_startY + smallFontHeihgt, paint);
        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(deepsleep.getScaleName(), 0, text_startY, paint);

        paint.setColor(getColor(rem.getScaleLevel()));
        int light_width = (int) (width * rem.getPercent() / 100);
        canvas.drawLine(deep_width, 0, deep_width + light_width, 0, paint);
        int fontSizeX2 = getTextWidth(rem.getScaleName(), labelSize, null, 0, paint);
        int fontPercent2 = getTextWidth(rem.getPercent() + "", bigSize, "%", smallSize, paint);
        if (fontSizeX2 < fontPercent2) {
            fontSizeX2 = fontPercent2;
        }
        paint.setTextSize(smallSize);

        // The second label starts at the end of the deep segment or after the first column,
        // whichever lies further right.
        if (deep_width > fontSizeX1) {
            text_startX = text_startX + deep_width;
        } else {
            text_startX = text_startX + fontSizeX1;
        }
        // If the column would pass the bar's end, it is pulled back to three column widths before
        // the end.
        if (text_startX + fontSizeX2 > width) {
            text_startX = width - fontSizeX2 * 3;
        }
        paint.setTextSize(bigSize);
        light_p = paint.measureText(rem.getPercent() + "");
        if (nodata) {
            canvas.drawText("0", text_startX, text_startY + smallFontHeihgt, paint);
            light_p = paint.measureText("0");
        } else {
            canvas.drawText(rem.getPercent() + "", text_startX, text_startY + smallFontHeihgt, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", text_startX + light_p, text_startY + smallFontHeihgt, paint);
        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(rem.getScaleName(), text_startX, text_startY, paint);

        paint.setColor(getColor(light.getScaleLevel()));
        int rem_width = (int) (width * light.getPercent() / 100);
        canvas.drawLine(deep_width + light_width, 0, deep_width + light_width + rem_width, 0, paint);
        int fontSizeX3 = getTextWidth(light.getScaleName(), smallSize, null, 0, paint);
        int fontPercent3 = getTextWidth(light.getPercent() + "", bigSize, "%", smallSize, paint);
        if (fontSizeX3 < fontPercent3) {
            fontSizeX3 = fontPercent3;
        }
        paint.setTextSize(smallSize);
        // Same rule as before: start at this segment's start or after the previous column,
        // whichever is further, and on overflow pull back by two columns.
        if (deep_width + light_width > text_startX + fontSizeX2) {
            text_startX = deep_width + light_width;
        } else {
            text_startX = text_startX + fontSizeX2;
        }
        if (text_startX + fontSizeX3 > width) {
            text_startX = width - fontSizeX3 * 2;
        }
        paint.setTextSize(bigSize);
        rem_p = paint.measureText(light.getPercent() + "");
        if (nodata) {
            canvas.drawText("0", text_startX, text_startY + smallFontHeihgt, paint);
            rem_p = paint.measureText("0");
        } else {
            canvas.drawText(light.getPercent() + "", text_startX, text_startY + smallFontHeihgt, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", text_startX + rem_p, text_startY + smallFontHeihgt, paint);
        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(light.getScaleName(), text_startX, text_startY, paint);

        paint.setColor(getColor(wake.getScaleLevel()));
        int wake_width = (int) (width * wake.getPercent() / 100);
        // The last segment is always drawn to the full width rather than by its own percent, so
        // any gap left by the truncated earlier widths is filled.
        canvas.drawLine(deep_width + light_width + rem_width, 0, width, 0, paint);
        int fontSizeX4 = getTextWidth(wake.getScaleName(), labelSize, null, 0, paint);
        int fontPercent4 = getTextWidth(wake.getPercent() + "", bigSize, "%", smallSize, paint);
        if (fontSizeX4 < fontPercent4) {
            fontSizeX4 = fontPercent4;
        }
        paint.setTextSize(smallSize);
        // If the wake segment is wider than its column, the label starts at the later of the
        // previous column's end and the segment's start; otherwise it is right-aligned to the
        // bar's end.
        if (wake_width > fontSizeX4) {
            if (text_startX + fontSizeX3 > deep_width + light_width + rem_width) {
                text_startX = text_startX + fontSizeX3;
            } else {
                text_startX = deep_width + light_width + rem_width;
            }
        } else {
            text_startX = width - fontSizeX4;
        }
        paint.setTextSize(bigSize);
        // The wake value is 100 minus the other three percents, not its own percent, so the
        // printed numbers add up to 100; for 30, 20 and 45 it shows 5.
        wake_p = paint.measureText((100 - deepsleep.getPercent() - rem.getPercent() - light.getPercent()) + "");
        if (nodata) {
            canvas.drawText("0", text_startX, text_startY + smallFontHeihgt, paint);
            wake_p = paint.measureText("0");
        } else {
            canvas.drawText((100 - deepsleep.getPercent() - rem.getPercent() - light.getPercent()) + "", text_startX, text_startY + smallFontHeihgt, paint);
        }
        paint.setTextSize(smallSize);
        canvas.drawText("%", text_startX + wake_p, text_startY + smallFontHeihgt, paint);
        paint.setTextSize(labelSize);
        paint.setColor(getResources().getColor(R.color.white_50));
        canvas.drawText(wake.getScaleName(), text_startX, text_startY, paint);

        canvas.restore();
    }

    /**
     * Holds one stage's level, accumulated minutes and total, from which getPercent derives the
     * share.
     */
    class ScaleBean {
        Context context;
        private String scaleName;
        private int scaleLevel;
        private int minutes;
        private int allMin;

        public void init() {
            this.minutes = 0;
            this.allMin = 0;
        }

        public ScaleBean(Context context, int scaleLevel) {
            this.context = context;
            this.scaleLevel = scaleLevel;
        }

        /**
         * The name is looked up from the level on each call; for a level outside 0 to 3 it returns
         * whatever name is stored, which may be null.
         */
        public String getScaleName() {
            switch (scaleLevel) {
                case 0:
                    scaleName = context.getString(R.string.sleep_wake);
                    break;
                case 1:
                    scaleName = context.getString(R.string.sleep_light);
                    break;
                case 2:
                    scaleName = context.getString(R.string.sleep_mid);
                    break;
                case 3:
                    scaleName = context.getString(R.string.sleep_deep);
                    break;
            }
            return scaleName;
        }

        public void setScaleName(String scaleName) {
            this.scaleName = scaleName;
        }

        public int getScaleLevel() {
            return scaleLevel;
        }

        public void setScaleLevel(int scaleLevel) {
            this.scaleLevel = scaleLevel;
        }

        public void setMinutes(int min) {
            this.minutes = min;
        }

        public void setAllMin(int all) {
            this.allMin = all;
        }

        /**
         * Rounds the share to a whole percent, e.g. 7 of 30 gives 23.33, so 23. With a total of 0
         * (after init and before setAllMin) every stage reports 25.
         */
        public int getPercent() {
            if (this.allMin != 0) {
                return Math.round(this.minutes * 100.0F / this.allMin);
            } else {
                return 25;
            }
        }

        public void addMin(int m) {
            this.minutes += m;
        }
    }

    /**
     * nodata overrides every level with the placeholder grey; otherwise each level gets its stage
     * colour and any other value falls back to grey.
     */
    private int getColor(int level) {
        int color;
        if (nodata) {
            color = (res.getColor(R.color.white_50));
        } else {
            color = (res.getColor(R.color.deep_sleep));
            switch (level) {
                case 0:
                    color = (res.getColor(R.color.wake));
                    break;
                case 1:
                    color = (res.getColor(R.color.light_sleep));
                    break;
                case 2:
                    color = (res.getColor(R.color.rem_sleep));
                    break;
                case 3:
                    color = (res.getColor(R.color.deep_sleep));
                    break;
                default:
                    color = (res.getColor(R.color.white_50));
                    break;
            }
        }
        return color;
    }
}
