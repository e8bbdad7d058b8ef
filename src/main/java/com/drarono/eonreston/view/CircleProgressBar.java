/*
 * Custom view that draws a faint ring, a progress arc over it and the percentage centred inside.
 * setProgress clamps the value and posts a redraw, and onDraw sizes everything from the smaller of
 * width and height. onMeasure asks for 160 dp in each direction unless the parent dictates
 * otherwise.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.drarono.eonreston.utils.DensityUtil;

/**
 * A ring that fills clockwise from the top with the progress, the percentage in its middle
 * (Wi-Fi setup and firmware upgrade screens). getProgress and getMax are plain field reads and
 * setProgress may be called from any thread.
 */
public class CircleProgressBar extends View {
	/**
	 * Fixed maximum; getMax only reports it, and there is no setter.
	 */
	private static final int MAX = 100;
	/**
	 * volatile, so a value set on a background thread is seen by onDraw on the UI thread.
	 */
	private volatile int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float ringWidth;

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Ring stroke width of 6 dp, converted to pixels once.
		ringWidth = DensityUtil.dip2px(context, 6);
	}

	public int getMax() {
		return MAX;
	}

	public int getProgress() {
		return progress;
	}

	/** Clamped to 0..max. */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread;
		// it schedules onDraw.
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = DensityUtil.dip2px(getContext(), 160);
		// resolveSize keeps 160 dp when the parent allows it: an exact size from the parent wins,
		// and an AT_MOST limit can shrink it.
		int w = resolveSize(size, widthMeasureSpec);
		int h = resolveSize(size, heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The stroke is centred on the radius, so half its width is taken off to keep the ring
		// inside the view: 320 px wide with a 12 px ring gives a radius of 154.
		float radius = Math.min(cx, cy) - ringWidth / 2;
		if (radius <= 0) {
			return;
		}
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(0x26FFFFFF);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(0xFF5DB6F0);
		// Starts at -90 degrees (12 o'clock) and sweeps clockwise: progress 25 gives 90 degrees, a
		// quarter of the ring.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.CENTER);
		// Text scales with the ring: a radius of 154 gives text 61.6 px high.
		paint.setTextSize(radius / 2.5f);
		String text = progress + "%";
		// ascent is negative, so subtracting the mean of ascent and descent moves the baseline
		// down and centres the glyphs vertically on cy.
		canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
