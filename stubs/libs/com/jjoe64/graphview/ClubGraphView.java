/*
 * Stand-in for ClubGraphView (com.jjoe64.graphview), this project's addition to GraphView 3.x,
 * written from its callers (WeekBrowseFragment; the week and month report fragments use its
 * listener): the week's nights as vertical bars, one per day. Each day is an array of points
 * (x: the day, y: the hour, level: the sleep level of the stretch that starts there); the bar runs
 * from the first point's hour down to the last one's, each stretch coloured by its level. The hour
 * axis runs downwards and hours below the range's start count as the next day (+24). The series
 * given with addSeries only take part in the axes. startAnima grows the bars (or draws them at once)
 * and then calls onOver(isAnima, serialNum) with the serial number the view was built with.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class ClubGraphView extends GraphView {

	/** Told when the bars start being drawn and when they are all drawn. */
	public interface OnClubAnimListener {
		void onStart(int serialNum);

		void onOver(boolean isAnima, int serialNum);
	}

	private static final long ANIM_DURATION = 1000;
	/** Bar colours by sleep level: 0 awake, then lighter to deeper sleep. */
	private static final int[] LEVEL_COLORS = { 0xFFF5C06B, 0xFF8FD3F4, 0xFF4FA3E0, 0xFF2E6DB4, 0xFF1B3F7A };

	private final int serialNum;
	private List<GraphViewData[]> data;
	private boolean isAnima;
	private OnClubAnimListener listener;

	public ClubGraphView(Context context, String title, int serialNum) {
		super(context, title);
		this.serialNum = serialNum;
	}

	/** One array per day (null: no night that day). */
	public void setData(List<GraphViewData[]> data) {
		this.data = data;
		invalidate();
	}

	public void setOnAnimListener(OnClubAnimListener listener) {
		this.listener = listener;
	}

	/** Whether startAnima grows the bars or draws them at once. */
	public void setIsAnima(boolean isAnima) {
		this.isAnima = isAnima;
	}

	public void startAnima() {
		if (listener != null) {
			listener.onStart(serialNum);
		}
		final boolean animated = isAnima;
		Runnable over = new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onOver(animated, serialNum);
				}
			}
		};
		if (animated) {
			runProgress(ANIM_DURATION, over);
		} else {
			animProgress = 1f;
			invalidate();
			new Handler(Looper.getMainLooper()).post(over);
		}
	}

	@Override
	protected boolean invertY() {
		return true;
	}

	/** Hours are labelled as the time of day, e.g. 23, 00, 01. */
	@Override
	protected String formatLabel(double value, boolean isX) {
		if (isX) {
			return super.formatLabel(value, true);
		}
		long hour = Math.round(value) % 24;
		if (hour < 0) {
			hour += 24;
		}
		return hour < 10 ? "0" + hour : String.valueOf(hour);
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style) {
		// the series only set the axes; the bars come from setData
	}

	@Override
	protected void drawAfterSeries(Canvas canvas) {
		if (data == null || maxX == minX) {
			return;
		}
		float halfBar = (float) (plot.width() / (maxX - minX) / 4);
		paint.setStyle(Paint.Style.FILL);
		for (GraphViewData[] day : data) {
			if (day == null || day.length < 2 || day[0] == null || day[day.length - 1] == null) {
				continue;
			}
			float x = xToPx(day[0].valueX);
			double first = hour(day[0].valueY);
			double end = first + animProgress * (hour(day[day.length - 1].valueY) - first);
			for (int i = 0; i + 1 < day.length; i++) {
				if (day[i] == null || day[i + 1] == null) {
					continue;
				}
				double from = hour(day[i].valueY);
				double to = Math.min(hour(day[i + 1].valueY), end);
				if (to <= from) {
					continue;
				}
				int level = Math.max(0, Math.min(LEVEL_COLORS.length - 1, day[i].getLevel()));
				paint.setColor(LEVEL_COLORS[level]);
				canvas.drawRect(x - halfBar, yToPx(from), x + halfBar, yToPx(to), paint);
			}
		}
	}

	/** The hour on the axis: hours before the range's start belong to the next day. */
	private double hour(double y) {
		return y < minY ? y + 24 : y;
	}
}
