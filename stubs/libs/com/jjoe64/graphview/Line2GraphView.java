/*
 * Stand-in for Line2GraphView (com.jjoe64.graphview), this project's addition to GraphView 3.x,
 * written from its callers (WeekCommFragment, MonthCommFragment): the score line of a week or
 * month. It draws the points joined by a line, optionally filled below, with dots and value texts,
 * and a dashed line at the average with setAvgBelowTxt's text under it. startAnim(n) reveals the
 * points one after another over n steps (or draws them at once) and then calls the listener's
 * onOver(animated, serialNum) with the serial number the view was built with.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;

public class Line2GraphView extends GraphView {

	private static final long STEP_DURATION = 120;

	private final int serialNum;
	private String avgBelowTxt;
	private boolean drawDataPoints;
	private float dataPointsRadius = 6;
	private boolean drawBackground;
	private boolean animaAble;
	private boolean drawText = true;
	private ClubGraphView.OnClubAnimListener listener;
	private int pointCount;

	public Line2GraphView(Context context, String title, int serialNum) {
		super(context, title);
		this.serialNum = serialNum;
	}

	/** The text written under the average line ("" or null: the line alone). */
	public void setAvgBelowTxt(String text) {
		avgBelowTxt = text;
		invalidate();
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
		invalidate();
	}

	public void setDataPointsRadius(float radius) {
		dataPointsRadius = radius;
		invalidate();
	}

	/** Fills the area under the line. */
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	/** Whether startAnim reveals the points one by one or draws them at once. */
	public void setAnimaAble(boolean animaAble) {
		this.animaAble = animaAble;
	}

	/** Writes each point's value above it. */
	public void setDrawText(boolean drawText) {
		this.drawText = drawText;
		invalidate();
	}

	public void setOnAnimListener(ClubGraphView.OnClubAnimListener listener) {
		this.listener = listener;
	}

	/** Draws the points over pointCount steps, then tells the listener. */
	public void startAnim(int pointCount) {
		this.pointCount = pointCount;
		if (listener != null) {
			listener.onStart(serialNum);
		}
		final boolean animated = animaAble && pointCount > 0;
		Runnable over = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onOver(animated, serialNum);
				}
			}
		};
		if (animated) {
			runProgress(STEP_DURATION * pointCount, over);
		} else {
			animProgress = 1f;
			invalidate();
			new Handler(Looper.getMainLooper()).post(over);
		}
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style) {
		int shown = values.length;
		if (animProgress < 1f) {
			shown = Math.min(values.length, (int) Math.ceil(animProgress * pointCount));
		}
		Path line = new Path();
		Path fill = new Path();
		float firstX = 0, lastX = 0;
		int drawn = 0;
		double sum = 0;
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			GraphViewData d = values[i];
			if (d == null) {
				continue;
			}
			sum += d.valueY;
			count++;
			if (i >= shown) {
				continue;
			}
			float x = xToPx(d.valueX);
			float y = yToPx(d.valueY);
			if (drawn == 0) {
				line.moveTo(x, y);
				fill.moveTo(x, plot.bottom);
				firstX = x;
			} else {
				line.lineTo(x, y);
			}
			fill.lineTo(x, y);
			lastX = x;
			drawn++;
		}
		if (drawBackground && drawn > 1) {
			fill.lineTo(lastX, plot.bottom);
			fill.lineTo(firstX, plot.bottom);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor((style.color & 0x00FFFFFF) | 0x40000000);
			canvas.drawPath(fill, paint);
		}
		paint.setColor(style.color);
		paint.setStrokeWidth(style.thickness);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(line, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		float textSize = paint.getTextSize();
		for (int i = 0; i < shown; i++) {
			GraphViewData d = values[i];
			if (d == null) {
				continue;
			}
			float x = xToPx(d.valueX);
			float y = yToPx(d.valueY);
			if (drawDataPoints) {
				canvas.drawCircle(x, y, dataPointsRadius, paint);
			}
			if (drawText) {
				canvas.drawText(formatLabel(d.valueY, false), x, y - dataPointsRadius - textSize / 3, paint);
			}
		}
		if (count > 0 && animProgress >= 1f) {
			float y = yToPx(sum / count);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor((style.color & 0x00FFFFFF) | 0x99000000);
			paint.setPathEffect(new DashPathEffect(new float[] { 8, 6 }, 0));
			canvas.drawLine(plot.left, y, plot.right, y, paint);
			paint.setPathEffect(null);
			if (avgBelowTxt != null && avgBelowTxt.length() > 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(avgBelowTxt, plot.right, y + textSize, paint);
			}
		}
		paint.setTextAlign(Paint.Align.LEFT);
	}
}
