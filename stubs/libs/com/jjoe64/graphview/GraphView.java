/*
 * Stand-in for GraphView 3.x's GraphView (com.jjoe64.graphview), in the form this project's fork of
 * the library is called (DetailServer, WeekServer, WeekReportGraphsUtils, GraphsListAdapter,
 * DayReportGraphs, the week and month report fragments, SleepUtil): the base of the charts. It
 * draws on a Canvas the plot area with its labels and grid lines, then each series through the
 * subclass, within a viewport on the x axis (scrollable and pinch-scalable when asked) and a y range
 * (given with setMinMaxY, else from the data).
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends View and paints labels, grid and series itself in onDraw, unlike GraphView 3.x, which
 * extends LinearLayout and draws through child views for the vertical labels and the plot.
 */
public abstract class GraphView extends View {

	/** One point of a series: x, y and, for the fork's charts, a sleep level and event markers. */
	public static class GraphViewData {
		public double valueX;
		public double valueY;
		private int level;
		private byte apneaRate;
		private short heartRate;
		private int status;
		private byte statusValue;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}

		/** level: the sleep level of the stretch starting at this point (ClubGraphView colours). */
		public GraphViewData(double valueX, double valueY, int level) {
			this(valueX, valueY);
			this.level = level;
		}

		public double getX() {
			return valueX;
		}

		public double getY() {
			return valueY;
		}

		public int getLevel() {
			return level;
		}

		public void setApneaRate(byte apneaRate) {
			this.apneaRate = apneaRate;
		}

		public void setHeartRate(short heartRate) {
			this.heartRate = heartRate;
		}

		/** 2: a breathing pause at this point, 3: a heartbeat pause (drawn as markers). */
		public void setStatus(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		public void setStatusValue(byte statusValue) {
			this.statusValue = statusValue;
		}

		@Override
		public String toString() {
			return "GraphViewData[" + valueX + ", " + valueY + (level != 0 ? ", level " + level : "")
					+ (status != 0 ? ", status " + status + " value " + statusValue + " breath " + apneaRate
							+ " heart " + heartRate : "") + "]";
		}
	}

	/** Told of every touch on the graph, e.g. to scroll another graph along through onMyTouchEvent. */
	public interface OnGraphViewScrollListener {
		void onTouchEvent(MotionEvent event, GraphView view);
	}

	protected final String title;
	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The plot area of the last drawing, in view pixels. */
	protected final RectF plot = new RectF();
	/** 0 to 1: how far the running animation is (1 when none runs). */
	protected float animProgress = 1f;
	/** Vertical labels on the right as well as on the left. */
	protected boolean rightLabels;
	protected double minX, maxX, minY, maxY;

	private final GraphViewStyle style = new GraphViewStyle();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ScaleGestureDetector scaleDetector;
	private String[] horlabels;
	private String[] verlabels;
	private double viewportStart;
	private double viewportSize;
	private boolean manualY;
	private double manualMinY, manualMaxY;
	private boolean scrollable;
	private boolean scalable;
	private boolean showLegend;
	private OnGraphViewScrollListener scrollListener;
	private float lastTouchX;
	private float downX;
	private boolean dragged;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title == null ? "" : title;
		style.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (viewportSize <= 0 || detector.getScaleFactor() <= 0) {
					return false;
				}
				double full = dataMaxX() - dataMinX();
				double center = viewportStart + viewportSize / 2;
				double size = viewportSize / detector.getScaleFactor();
				if (full > 0) {
					size = Math.max(full / 20, Math.min(full, size));
				}
				viewportSize = size;
				setViewportStartClamped(center - size / 2);
				return true;
			}
		});
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	/** Shows x from start to start + size (size 0: all the data). */
	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
		invalidate();
	}

	public double getViewportStart() {
		return viewportStart;
	}

	public double getViewportSize() {
		return viewportSize;
	}

	public void setViewportStart(double start) {
		viewportStart = start;
		invalidate();
	}

	public void setViewportSize(double size) {
		viewportSize = size;
		invalidate();
	}

	/** Fixes the y range instead of taking it from the data. */
	public void setMinMaxY(double min, double max) {
		manualY = true;
		manualMinY = min;
		manualMaxY = max;
		invalidate();
	}

	/** The x axis labels, left to right, spread evenly over the viewport (null: numbers). */
	public void setHorizontalLabels(String[] labels) {
		horlabels = labels;
		invalidate();
	}

	/** The y axis labels, top to bottom, spread evenly over the y range (null: numbers). */
	public void setVerticalLabels(String[] labels) {
		verlabels = labels;
		invalidate();
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setScalable(boolean scalable) {
		this.scalable = scalable;
		if (scalable) {
			scrollable = true;
		}
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		invalidate();
	}

	public void setOnGraphViewScrollListener(OnGraphViewScrollListener listener) {
		scrollListener = listener;
	}

	/** Handles a touch forwarded from another graph, without telling the scroll listener. */
	public void onMyTouchEvent(MotionEvent event) {
		handleTouch(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = handleTouch(event);
		if (scrollListener != null) {
			scrollListener.onTouchEvent(event, this);
		}
		return handled || super.onTouchEvent(event);
	}

	private boolean handleTouch(MotionEvent event) {
		if (scalable) {
			scaleDetector.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = downX = event.getX();
			dragged = false;
			return scrollable || wantsTaps();
		case MotionEvent.ACTION_MOVE:
			if (!dragged && Math.abs(event.getX() - downX) > 10) {
				dragged = true;
				// a sideways drag belongs to the graph, not to a list around it
				if (scrollable && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (scrollable && event.getPointerCount() == 1 && viewportSize > 0 && plot.width() > 0
					&& !scaleDetector.isInProgress()) {
				double dx = (event.getX() - lastTouchX) * viewportSize / plot.width();
				setViewportStartClamped(viewportStart - dx);
			}
			lastTouchX = event.getX();
			return scrollable;
		case MotionEvent.ACTION_UP:
			if (!dragged && wantsTaps()) {
				onTap(event.getX());
				return true;
			}
			return scrollable;
		}
		return scrollable;
	}

	private void setViewportStartClamped(double start) {
		double lo = dataMinX();
		double hi = Math.max(lo, dataMaxX() - viewportSize);
		viewportStart = Math.max(lo, Math.min(hi, start));
		invalidate();
	}

	/** Whether a tap (a touch without a drag) means something to this graph. */
	protected boolean wantsTaps() {
		return false;
	}

	/** A tap at x (view pixels). */
	protected void onTap(float x) {
	}

	private double dataMinX() {
		double min = Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (d != null) {
					min = Math.min(min, d.valueX);
				}
			}
		}
		return min == Double.MAX_VALUE ? 0 : min;
	}

	private double dataMaxX() {
		double max = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (d != null) {
					max = Math.max(max, d.valueX);
				}
			}
		}
		return max == -Double.MAX_VALUE ? 0 : max;
	}

	/** The y range when none was given: the data's, skipping what isValid rejects. */
	private void computeYRange() {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (d != null && isValid(d.valueY)) {
					min = Math.min(min, d.valueY);
					max = Math.max(max, d.valueY);
				}
			}
		}
		if (min == Double.MAX_VALUE) {
			min = 0;
			max = 1;
		}
		minY = min;
		maxY = max;
	}

	/** Whether y is a real sample (subclasses mark "no data" values). */
	protected boolean isValid(double y) {
		return true;
	}

	/** Whether small y values are drawn at the top (the y axis runs downwards). */
	protected boolean invertY() {
		return false;
	}

	/** Whether the x axis labels go above the plot instead of below it. */
	protected boolean horizontalLabelsOnTop() {
		return false;
	}

	/** The text of a generated label for value (an x value when isX, else a y value). */
	protected String formatLabel(double value, boolean isX) {
		if (Math.abs(value - Math.round(value)) < 0.05) {
			return String.valueOf(Math.round(value));
		}
		return String.format(java.util.Locale.US, "%.1f", value);
	}

	protected float xToPx(double x) {
		double diff = maxX - minX;
		return (float) (plot.left + (diff == 0 ? 0 : (x - minX) / diff * plot.width()));
	}

	protected float yToPx(double y) {
		double diff = maxY - minY;
		double f = diff == 0 ? 0 : (y - minY) / diff;
		return (float) (invertY() ? plot.top + f * plot.height() : plot.bottom - f * plot.height());
	}

	/** Runs animProgress from 0 to 1 over duration ms, redrawing, then runs onEnd on the main thread. */
	protected void runProgress(final long duration, final Runnable onEnd) {
		handler.removeCallbacksAndMessages(null);
		final long start = SystemClock.uptimeMillis();
		animProgress = duration <= 0 ? 1f : 0f;
		handler.post(new Runnable() {
			@Override
			public void run() {
				long t = SystemClock.uptimeMillis() - start;
				animProgress = duration <= 0 ? 1f : Math.min(1f, t / (float) duration);
				invalidate();
				if (animProgress < 1f) {
					handler.postDelayed(this, 16);
				} else if (onEnd != null) {
					onEnd.run();
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		float textSize = style.getTextSize();
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setPathEffect(null);

		if (viewportSize > 0) {
			minX = viewportStart;
			maxX = viewportStart + viewportSize;
		} else {
			minX = dataMinX();
			maxX = dataMaxX();
		}
		if (manualY) {
			minY = manualMinY;
			maxY = manualMaxY;
		} else {
			computeYRange();
		}

		String[] ver = verlabels != null ? verlabels : generateLabels(style.getNumVerticalLabels(), false);
		String[] hor = horlabels != null ? horlabels : generateLabels(style.getNumHorizontalLabels(), true);

		float labelWidth = style.getVerticalLabelsWidth();
		if (labelWidth <= 0) {
			for (String l : ver) {
				labelWidth = Math.max(labelWidth, paint.measureText(l == null ? "" : l));
			}
			labelWidth += textSize / 2;
		}
		float border = style.getLegendBorder() > 0 ? style.getLegendBorder() : textSize / 2;
		float labelBand = textSize * 1.5f;
		boolean top = horizontalLabelsOnTop();
		plot.set(labelWidth, border + (top ? labelBand : 0),
				width - (rightLabels ? labelWidth : textSize / 2), height - border - (top ? 0 : labelBand));
		if (plot.width() <= 0 || plot.height() <= 0) {
			return;
		}

		// grid lines and vertical labels, top to bottom
		for (int i = 0; i < ver.length; i++) {
			float y = ver.length == 1 ? plot.top : plot.top + i * plot.height() / (ver.length - 1);
			paint.setColor(style.getGridColor());
			paint.setStrokeWidth(1);
			canvas.drawLine(plot.left, y, plot.right, y, paint);
			String label = ver[i] == null ? "" : ver[i];
			paint.setColor(style.getVerticalLabelsColor());
			drawVerticalLabel(canvas, label, 0, labelWidth, y + textSize / 3);
			if (rightLabels) {
				drawVerticalLabel(canvas, label, plot.right, width, y + textSize / 3);
			}
		}
		// horizontal labels, left to right
		paint.setColor(style.getHorizontalLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		float labelY = top ? plot.top - border / 2 - textSize / 4 : plot.bottom + border / 2 + textSize;
		for (int i = 0; i < hor.length; i++) {
			float x = hor.length == 1 ? plot.left : plot.left + i * plot.width() / (hor.length - 1);
			canvas.drawText(hor[i] == null ? "" : hor[i], x, labelY, paint);
		}
		paint.setTextAlign(Paint.Align.LEFT);

		canvas.save();
		canvas.clipRect(plot.left - textSize, plot.top - textSize, plot.right + textSize, plot.bottom + textSize);
		drawBeforeSeries(canvas);
		for (GraphViewSeries s : series) {
			drawSeries(canvas, s.values, s.style);
		}
		drawAfterSeries(canvas);
		canvas.restore();

		if (showLegend) {
			drawLegend(canvas, textSize);
		}
		if (title.length() > 0) {
			paint.setColor(style.getVerticalLabelsColor());
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, plot.centerX(), textSize, paint);
			paint.setTextAlign(Paint.Align.LEFT);
		}
	}

	private void drawVerticalLabel(Canvas canvas, String label, float left, float right, float baseline) {
		Paint.Align align = style.getVerticalLabelsAlign();
		paint.setTextAlign(align);
		float x = align == Paint.Align.LEFT ? left : align == Paint.Align.RIGHT ? right - paint.getTextSize() / 4
				: (left + right) / 2;
		canvas.drawText(label, x, baseline, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	private String[] generateLabels(int count, boolean isX) {
		if (count <= 0) {
			count = 5;
		}
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			double f = count == 1 ? 0 : i / (double) (count - 1);
			double value;
			if (isX) {
				value = minX + f * (maxX - minX);
			} else {
				value = invertY() ? minY + f * (maxY - minY) : maxY - f * (maxY - minY);
			}
			labels[i] = formatLabel(value, isX);
		}
		return labels;
	}

	private void drawLegend(Canvas canvas, float textSize) {
		float pad = style.getLegendBorder() > 0 ? style.getLegendBorder() : textSize / 2;
		float w = style.getLegendWidth();
		float line = textSize * 1.3f;
		float left = plot.right - w - pad;
		float y = plot.top + pad;
		paint.setColor(0x80000000);
		canvas.drawRect(left, y, left + w, y + series.size() * line + pad, paint);
		for (GraphViewSeries s : series) {
			y += line;
			paint.setColor(s.style.color);
			canvas.drawRect(left + pad / 2, y - textSize / 2, left + pad / 2 + textSize, y - textSize / 4, paint);
			paint.setColor(style.getVerticalLabelsColor());
			canvas.drawText(s.description == null ? "" : s.description, left + pad + textSize, y, paint);
		}
	}

	/** Draws under the series, inside the plot (e.g. a band). */
	protected void drawBeforeSeries(Canvas canvas) {
	}

	/** Draws one series inside the plot. */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style);

	/** Draws over the series, inside the plot (e.g. markers). */
	protected void drawAfterSeries(Canvas canvas) {
	}
}
