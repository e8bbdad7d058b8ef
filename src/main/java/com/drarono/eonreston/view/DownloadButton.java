/*
 * Draws a circular download control that is 32 dp square unless the parent sets the size.
 * setProgress clamps the value and schedules a redraw. onDraw works out the stroke, radius and
 * arrow from the current size on every pass, so the drawing scales with whatever size the view is
 * given.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.drarono.eonreston.utils.DensityUtil;

/**
 * The download button of a music row (SelectMusicActivity): a down arrow in a ring; while the
 * track downloads the ring fills with the progress (0..100).
 */
public class DownloadButton extends View {
	private int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final Path arrow = new Path();

	public DownloadButton(Context context) {
		this(context, null);
	}

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setProgress(int progress) {
		// Clamped so the arc in onDraw never sweeps past one full turn: 150 becomes 100 and -5
		// becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		// postInvalidate rather than invalidate, so progress may be set from a thread other than
		// the UI thread.
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = DensityUtil.dip2px(getContext(), 32);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The stroke is an eighth of the smaller half-size, and at least 2 px. For a 64 px square,
		// cx = 32, so stroke = 4 and r = 28, which keeps the stroke inside the bounds.
		float stroke = Math.max(2, Math.min(cx, cy) / 8);
		float r = Math.min(cx, cy) - stroke;
		// The view is too small to hold a ring, so nothing is drawn.
		if (r <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(0x4DFFFFFF);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(0xFFFFFFFF);
		if (progress > 0) {
			oval.set(cx - r, cy - r, cx + r, cy + r);
			// The arc starts at the top (-90°) and grows clockwise: a progress of 25 sweeps 90°.
			canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
		}
		// the down arrow
		float a = r / 2;
		canvas.drawLine(cx, cy - a, cx, cy + a, paint);
		arrow.reset();
		arrow.moveTo(cx - a / 1.5f, cy + a / 3);
		arrow.lineTo(cx, cy + a);
		arrow.lineTo(cx + a / 1.5f, cy + a / 3);
		canvas.drawPath(arrow, paint);
	}
}
