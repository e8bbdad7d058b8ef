/*
 * Square play button sized to its play bitmap: when idle it shows the play image, and while
 * playing it shows the pause image over a pie that shrinks clockwise as tmpAng grows. Progress
 * runs as a loop: each draw in the playing state posts a delayed message, and the handler adds
 * step to tmpAng and invalidates, until 360 is reached and the state returns to none. step comes
 * only from setDuration, so it must be called before play or the pie never shrinks.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.drarono.eonreston.R;

public class PlayButton extends View {

    private static final String TAG = PlayButton.class.getSimpleName();

    /** View state */
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYING = 1;

    /**
     * Milliseconds between progress ticks.
     */
    private int delayTime = 10;

    private int duration;

    private float tmpAng;

    private float step;

    private int state = STATE_NONE;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tmpAng += step;
            // Reaching a full turn ends playback, so the next draw shows the play image.
            if (tmpAng >= 360) {
                tmpAng = 0;
                state = STATE_NONE;
            }
            invalidate();
        }
    };

    private Bitmap startBitmap;
    private Bitmap pauseBitmap;

    private int viewSize;
    private RectF oval;
    private int progressColor;
    private Paint bitmapPaint;
    private Paint progressBgPaint;

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_music_play);

        pauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_music_quit);

        viewSize = startBitmap.getWidth();

        oval = new RectF(0, 0, viewSize, viewSize);

        progressColor = getResources().getColor(R.color.white_10);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        progressBgPaint = new Paint();
        progressBgPaint.setAntiAlias(true);
        progressBgPaint.setColor(progressColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; both sides are the play bitmap's width.
        setMeasuredDimension(viewSize, viewSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (state == STATE_NONE) {
            // 未播放状态
            canvas.drawBitmap(startBitmap, 0, 0, bitmapPaint);
        } else {

            if (tmpAng < 360) {
                // With tmpAng 90 the pie starts at 0 degrees (3 o'clock) and sweeps the remaining
                // 270 degrees, so the filled part shrinks from the top clockwise.
                canvas.drawArc(oval, tmpAng - 90, 360 - tmpAng, true, progressBgPaint);

                // Schedules the next tick; the loop keeps going only while draws happen in the
                // playing state.
                handler.sendEmptyMessageDelayed(0, delayTime);

            }
            canvas.drawBitmap(pauseBitmap, 0, 0, bitmapPaint);

        }
        super.onDraw(canvas);
    }

    // 开始播放
    public void play() {
        if (state == STATE_NONE) {
            state = STATE_PLAYING;
            tmpAng = 0;
            invalidate();
        }
    }

    // 停止播放
    public void stop() {
        if (state != STATE_NONE) {
            state = STATE_NONE;

            invalidate();
        }
    }

    // 是否播放
    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /**
     * 播放歌曲设置设置时长
     *
     * @param duration
     *            单位毫秒
     */
    public void setDuration(int duration) {
        this.duration = duration;

        // 要更新的次数
        float count = (float) duration / delayTime;

        // Degrees per tick: 3000 ms / 10 ms gives 300 ticks, so 1.2 degrees each. A duration of 0
        // makes the float division give infinity, so the first tick ends playback.
        step = 360 / count;

    }
}
