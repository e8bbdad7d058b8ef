/*
 * Keeps a sliding window of copied points in a list that the adding thread and the UI thread
 * share; both sides synchronize on the list. add appends a point, drops points more than a view
 * width older than the newest, and posts a redraw. onDraw rebuilds one Path from the window,
 * placing each point by its x distance from the newest one and scaling y into the padded height.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import java.util.LinkedList;

/**
 * A live waveform (RawDataActivity): points come in with growing x in pixels; the newest one is at
 * the right edge and older ones scroll off to the left. y is scaled from the bounds given by
 * setBondValue, or from the range of the visible points when none was given. add may be called
 * from any thread.
 */
public class RealTimeView extends View {
	private final LinkedList<PointF> points = new LinkedList<PointF>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private boolean hasBound;
	private float minValue, maxValue;

	public RealTimeView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0xFFFFFFFF);
	}

	/** The values drawn at the bottom and at the top of the view. */
	public void setBondValue(float min, float max) {
		minValue = min;
		maxValue = max;
		hasBound = max > min;
		postInvalidate();
	}

	public void setGraphLineColor(int color) {
		paint.setColor(color);
		postInvalidate();
	}

	public void add(PointF point) {
		synchronized (points) {
			// The point is copied, so the caller may reuse its PointF.
			points.add(new PointF(point.x, point.y));
			// Keeps the points within the view's width (or a screenful before the first layout).
			int keep = getWidth() > 0 ? getWidth() : 2048;
			// At least one point always remains. With a 400 px width, adding x = 1000 drops the
			// points whose x is below 600.
			while (points.size() > 1 && point.x - points.getFirst().x > keep) {
				points.removeFirst();
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		path.reset();
		synchronized (points) {
			if (points.size() < 2) {
				return;
			}
			float min = minValue, max = maxValue;
			if (!hasBound) {
				min = Float.MAX_VALUE;
				max = -Float.MAX_VALUE;
				for (PointF p : points) {
					min = Math.min(min, p.y);
					max = Math.max(max, p.y);
				}
				// A flat line would make max - min zero and divide by zero below; widening the
				// range by 1 each way draws the line at mid-height.
				if (max - min < 1e-6f) {
					min -= 1;
					max += 1;
				}
			}
			float lastX = points.getLast().x;
			boolean first = true;
			for (PointF p : points) {
				// The newest point lands at x = w, and a point 30 px older lands at w - 30.
				float x = w - (lastX - p.x);
				// Values outside the set bounds are clipped to the top or bottom edge.
				float v = Math.max(min, Math.min(max, p.y));
				float y = getPaddingTop() + h - (v - min) / (max - min) * h;
				if (first) {
					path.moveTo(x, y);
					first = false;
				} else {
					path.lineTo(x, y);
				}
			}
		}
		canvas.drawPath(path, paint);
	}
}
