/*
 * Stand-in for GraphView 3.x's LineGraphView (com.jjoe64.graphview) with this project's additions
 * to it (GraphsListAdapter, DayReportGraphs, DetailServer): draws each series as a line, breaking
 * it at "no data" samples (setInvaid), with optional point dots, a shaded normal-range band
 * (setRect), the minimum and maximum marked with their values (setBorderData), breathing and
 * heartbeat pause markers (points with status 2 or 3), and, when isLearnMore is set, the value
 * under a tapped x (testVLabel where there is no data).
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

	/**
	 * A bed event on the night's sleep curve: status -101 fell asleep, -102 got up; or, with
	 * setWake, left the bed (true) or came back after statusValue seconds away (false).
	 */
	public static class BedBean {
		private GraphViewData data;
		private float x;
		private float y;
		private int status;
		private boolean wake;
		private int statusValue;

		public void setData(GraphViewData data) {
			this.data = data;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getX() {
			return x;
		}

		public void setY(float y) {
			this.y = y;
		}

		public float getY() {
			return y;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		public void setWake(boolean wake) {
			this.wake = wake;
		}

		public void setStatusValue(int statusValue) {
			this.statusValue = statusValue;
		}

		@Override
		public String toString() {
			return "BedBean[x " + x + ", y " + y + ", status " + status + ", wake " + wake + ", value "
					+ statusValue + ", " + data + "]";
		}
	}

	private static final int APNEA_COLOR = 0xFFFFB300;
	private static final int HEART_PAUSE_COLOR = 0xFFFF5252;

	/** The x axis labels go above the plot. */
	public boolean HorizontalLableShowTop;
	/** The readout text for a tapped x where there is no data. */
	public String testVLabel;
	/** A tap shows the value under it. */
	public boolean isLearnMore;

	private boolean drawDataPoints;
	private float dataPointsRadius = 6;
	private int rectLow = -1;
	private int rectHigh = -1;
	private int rectColor;
	private GraphViewData borderMin;
	private GraphViewData borderMax;
	private boolean hasInvalid;
	private double invalid;
	private boolean hasTap;
	private double tapDataX;

	public LineGraphView(Context context, String title) {
		this(context, title, false);
	}

	/** withRightLabel: the y labels are drawn on the right as well. */
	public LineGraphView(Context context, String title, boolean withRightLabel) {
		super(context, title);
		rightLabels = withRightLabel;
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
		invalidate();
	}

	public void setDataPointsRadius(float radius) {
		dataPointsRadius = radius;
		invalidate();
	}

	/** Shades the y band from yLow to yHigh in color; -1, -1: no band. */
	public void setRect(int yLow, int yHigh, int color) {
		rectLow = yLow;
		rectHigh = yHigh;
		rectColor = color;
		invalidate();
	}

	/** Marks these two points as the minimum and the maximum, with their values. */
	public void setBorderData(GraphViewData min, GraphViewData max) {
		borderMin = min;
		borderMax = max;
		invalidate();
	}

	/**
	 * Marks "no data" samples: at or above value when it is positive (e.g. 327, 0xff, 0xffff),
	 * equal to it otherwise (e.g. -100).
	 */
	public void setInvaid(double value) {
		hasInvalid = true;
		invalid = value;
		invalidate();
	}

	@Override
	protected boolean isValid(double y) {
		return !hasInvalid || (invalid > 0 ? y < invalid : y != invalid);
	}

	@Override
	protected boolean horizontalLabelsOnTop() {
		return HorizontalLableShowTop;
	}

	@Override
	protected boolean wantsTaps() {
		return isLearnMore;
	}

	@Override
	protected void onTap(float x) {
		if (plot.width() > 0) {
			hasTap = true;
			tapDataX = minX + (x - plot.left) / plot.width() * (maxX - minX);
			invalidate();
		}
	}

	@Override
	protected void drawBeforeSeries(Canvas canvas) {
		if (rectLow == -1 && rectHigh == -1) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(rectColor);
		float a = yToPx(rectLow);
		float b = yToPx(rectHigh);
		canvas.drawRect(plot.left, Math.min(a, b), plot.right, Math.max(a, b), paint);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style) {
		paint.setColor(style.color);
		paint.setStrokeWidth(style.thickness);
		paint.setStyle(Paint.Style.STROKE);
		float lastX = 0, lastY = 0;
		boolean hasLast = false;
		for (GraphViewData d : values) {
			if (d == null || !isValid(d.valueY)) {
				hasLast = false;
				continue;
			}
			float x = xToPx(d.valueX);
			float y = yToPx(d.valueY);
			if (hasLast) {
				canvas.drawLine(lastX, lastY, x, y, paint);
			}
			lastX = x;
			lastY = y;
			hasLast = true;
		}
		paint.setStyle(Paint.Style.FILL);
		for (GraphViewData d : values) {
			if (d == null || !isValid(d.valueY) || d.valueX < minX || d.valueX > maxX) {
				continue;
			}
			float x = xToPx(d.valueX);
			float y = yToPx(d.valueY);
			if (d.getStatus() == 2 || d.getStatus() == 3) {
				paint.setColor(d.getStatus() == 2 ? APNEA_COLOR : HEART_PAUSE_COLOR);
				canvas.drawCircle(x, y, Math.max(dataPointsRadius, 4) * 1.5f, paint);
			} else if (drawDataPoints) {
				paint.setColor(style.color);
				canvas.drawCircle(x, y, dataPointsRadius, paint);
			}
		}
	}

	@Override
	protected void drawAfterSeries(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		float textSize = paint.getTextSize();
		if (borderMax != null) {
			drawMarked(canvas, borderMax, -textSize / 2);
		}
		if (borderMin != null && borderMin != borderMax) {
			drawMarked(canvas, borderMin, textSize * 1.2f);
		}
		if (hasTap && !series.isEmpty()) {
			GraphViewData near = null;
			for (GraphViewData d : series.get(0).values) {
				if (d != null && (near == null || Math.abs(d.valueX - tapDataX) < Math.abs(near.valueX - tapDataX))) {
					near = d;
				}
			}
			if (near != null) {
				float x = xToPx(near.valueX);
				paint.setColor(0x99FFFFFF);
				paint.setStrokeWidth(1);
				canvas.drawLine(x, plot.top, x, plot.bottom, paint);
				String text = isValid(near.valueY) ? formatLabel(near.valueY, false)
						: (testVLabel == null ? "" : testVLabel);
				paint.setColor(0xFFFFFFFF);
				canvas.drawText(text, x, plot.top + textSize, paint);
			}
		}
		paint.setTextAlign(Paint.Align.LEFT);
	}

	private void drawMarked(Canvas canvas, GraphViewData d, float textOffset) {
		float x = xToPx(d.valueX);
		float y = yToPx(d.valueY);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(x, y, Math.max(dataPointsRadius, 3), paint);
		canvas.drawText(formatLabel(d.valueY, false), x, y + textOffset, paint);
	}
}
