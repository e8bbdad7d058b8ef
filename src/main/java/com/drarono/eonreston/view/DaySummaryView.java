/*
 * Draws a sleep summary: a blurred arc across the top of a circle as wide as the view, then the
 * begin and end clock times beside moon and sun icons, and below them a centred label with the
 * time asleep in hours and minutes. setSummary turns a Summary into the time strings and the
 * minute count, then requests a redraw. layout builds the circle bounds, the gradient shader and
 * the arc's drop height that the drawing uses. onDraw relies on rectF, which only layout sets, so
 * layout must run before the first draw.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.TimeUtill;

public class DaySummaryView extends View {

    /**
     * Given in dp; init converts it to pixels and then uses it as the stroke width, the gradient
     * radius and a vertical offset.
     */
    private int ringWidth = 40;
    private RectF rectF;
    Paint paint;
    private int timeSize = 16;
    private int amTextSize = 8;
    private int LabelTextSize = 20;
    private int ValueTimeSize = 48;
    /**
     * Minute count shown as the time asleep; the default of 100 draws as 1 hour and 40 minutes.
     */
    private int reconds = 100;
    private String begin = "12:00";
    private String end = "12:55";
    private String beginAm = "";
    private String endAM = "";
    private Bitmap sun, moon;
    /**
     * Sweep of the arc in degrees, centred on the top of the circle.
     */
    private int angle = 70;
    Paint paint2;
    /**
     * Vertical distance from the top of the circle down to the chord joining the arc's ends, set
     * in layout.
     */
    private int height;

    public DaySummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setSummary(Summary summ) {
        reconds = summ.getRecordCount();
        String[] beginStrs = TimeUtill.GetTimeStrByMill(summ.getStartTime() * 1000L, summ.getTimezone(), 0);
        begin = beginStrs[0];
        beginAm = beginStrs[1];

        // Start time is in seconds and each record adds 60 seconds; for example 90 records puts
        // the end time 5400 s after the start. Multiplying by 1000 gives milliseconds.
        String[] endStrs = TimeUtill.GetTimeStrByMill((summ.getStartTime() + reconds * 60 )* 1000L, summ.getTimezone(), 0);
        end = endStrs[0];
        endAM = endStrs[1];

        postInvalidate();
    }

    /**
     * init the data
     */
    private void init() {
        ringWidth = DensityUtil.dip2px(getContext(), ringWidth);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(ringWidth);
        paint.setStyle(Paint.Style.STROKE);

        // A 4 dp normal blur softens both edges of the ring stroke.
        BlurMaskFilter mBlur = new BlurMaskFilter(DensityUtil.dip2px(getContext(), 4), BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(mBlur);

        paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setColor(getContext().getResources().getColor(R.color.white));

        sun = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon);
        moon = BitmapFactory.decodeResource(getResources(), R.drawable.moon_icon);

    }


    /**
     * 设置画笔透明
     */
    private void setShader(RectF oval) {
        int color = getContext().getResources().getColor(R.color.white_50);
        // The gradient radius is ringWidth pixels around the circle centre, and REPEAT makes the
        // colour-to-transparent band recur every ringWidth pixels outward, so the shade under the
        // arc depends on the circle's size.
        Shader mShader = new RadialGradient(oval.centerX(), oval.centerY(), ringWidth, new int[]{
                color, Color.TRANSPARENT}, null, Shader.TileMode.REPEAT);
        paint.setShader(mShader);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        Log.e("eeeeeeeeeeeeeeeeee", "l:" + l + ",t=" + t + ",r:" + r + "b:" + b);
        // The square is as wide as the view and is moved down by half the stroke, so the outer
        // edge of the top stroke is not cut off at y = 0.
        rectF = new RectF(0, ringWidth / 2, r - l, ringWidth / 2 + r - l);
        setShader(rectF);
        // Sagitta = (1 - cos(angle/2)) * radius. angle/2 is integer division: 70/2 = 35 degrees,
        // cos 35° ≈ 0.819, so a 1000 px wide view (radius 500) gives a height of about 90 px.
        double hh = (1 - Math.cos(angle / 2 * Math.PI / 180)) * ((r - l) / 2);
        height = (int) hh;
        Log.e("height", "height:" + height);
        postInvalidate();
    }

    private void drawArc(Canvas canvas) {
        // Canvas angles run clockwise from 3 o'clock, so -90 is the top; with angle 70 the arc
        // starts at -125 and ends at -55, evenly on both sides of the top.
        canvas.drawArc(rectF, -angle / 2 - 90, angle, false, paint);
    }


    private void drawBeginAndEndTime(Canvas canvas) {
        int size = 0;
        // Puts the time row below the arc ends: down to the chord, past half the stroke, then one
        // icon height lower.
        int startY = height + ringWidth / 2 + moon.getHeight();
        canvas.drawBitmap(moon, 0, startY, paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), timeSize));
        // Baseline at the icon's bottom edge, so the time text sits level with the icon's bottom.
        canvas.drawText(begin, moon.getWidth(), startY + moon.getHeight(), paint2);
        size = (int) paint2.measureText(begin);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), amTextSize));
        // The AM/PM marker is smaller, follows the time text directly and has its baseline raised
        // to the icon's middle.
        canvas.drawText(beginAm, moon.getWidth() + size, startY + moon.getHeight() / 2, paint2);
        int am = (int) paint2.measureText(beginAm);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), timeSize));
        // The end group is right-aligned to rectF.right by subtracting the end text width, the sun
        // icon width and the marker width, which is measured from beginAm.
        float width = rectF.right - paint2.measureText(end) - sun.getWidth() - am;
        canvas.drawBitmap(sun, width, startY, paint2);
        canvas.drawText(end, width + sun.getWidth(), startY + moon.getHeight(), paint2);
        size = (int) paint2.measureText(end);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), amTextSize));
        canvas.drawText(endAM, width + sun.getWidth() + size, startY + moon.getHeight() / 2, paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), LabelTextSize));
        Rect rect = new Rect();
        String text1 = getResources().getString(R.string.TimeAsleep);
        startY += DensityUtil.sp2px(getContext(), LabelTextSize);
        // Centres the label horizontally on the circle.
        width = (rectF.width() / 2 + rectF.left - paint2.measureText(text1) / 2);
        canvas.drawText(getResources().getString(R.string.TimeAsleep), width, startY, paint2);
        width = (rectF.width() / 2 + rectF.left);
        float unit = paint2.measureText(getResources().getString(R.string.hour));
        paint2.setTextSize(DensityUtil.sp2px(getContext(), ValueTimeSize));
        // The height of "0" at the value size is used as the digit height to place the value row
        // below the label, with a further 10 dp.
        paint2.getTextBounds("0", 0, 1, rect);
        float vH = paint2.measureText(String.valueOf(reconds / 60));
        float vM = paint2.measureText(String.valueOf(reconds % 60));
        // Centres the whole "H hour M minute" row by moving left half its width; unit is the width
        // of the hour string at label size and is counted twice. For reconds = 100 the values are
        // "1" and "40".
        width -= (2 * unit + vM + vH) / 2;
        startY += rect.height() + DensityUtil.dip2px(getContext(), 10);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), ValueTimeSize));
        canvas.drawText(String.valueOf(reconds / 60), width, startY, paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), LabelTextSize));
        String hourText = getResources().getString(R.string.hour);
        // Each piece starts where the previous one ended, so x moves on by the width of each drawn
        // part.
        width += vH;
        canvas.drawText(hourText, width, startY, paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), ValueTimeSize));
        String minuteValue = String.valueOf(reconds % 60);
        width += unit;
        canvas.drawText(minuteValue, width, startY, paint2);
        paint2.setTextSize(DensityUtil.sp2px(getContext(), LabelTextSize));
        String minuteText = getResources().getString(R.string.minute);
        width += vM;
        canvas.drawText(minuteText, width, startY, paint2);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArc(canvas);
        drawBeginAndEndTime(canvas);
    }

}
