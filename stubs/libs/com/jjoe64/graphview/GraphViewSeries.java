/*
 * Stand-in for GraphView 3.x's GraphViewSeries (com.jjoe64.graphview), in the form this project's
 * fork of the library is called (report fragments, GraphsListAdapter, DayReportGraphs): one data
 * series with its name and line style.
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {

	/** The colour and line thickness (pixels) of a series. */
	public static class GraphViewSeriesStyle {
		public int color = 0xff0077cc;
		public int thickness = 3;

		public GraphViewSeriesStyle() {
		}

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	final GraphViewData[] values;

	public GraphViewSeries(GraphViewData[] values) {
		this(null, null, values);
	}

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style == null ? new GraphViewSeriesStyle() : style;
		this.values = values == null ? new GraphViewData[0] : values;
	}

	public GraphViewSeriesStyle getStyle() {
		return style;
	}
}
