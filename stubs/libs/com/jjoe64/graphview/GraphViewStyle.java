/*
 * Stand-in for GraphView 3.x's GraphViewStyle (com.jjoe64.graphview), in the form this project's
 * fork of the library is called (report fragments, GraphsListAdapter, DayReportGraphs): the look of
 * a graph's labels, grid and legend. Sizes are in pixels; 0 for a label count or the label column
 * width means "choose it".
 */
package com.jjoe64.graphview;

import android.graphics.Color;
import android.graphics.Paint;

public class GraphViewStyle {

	private float textSize = 24;
	private int horizontalLabelsColor = Color.WHITE;
	private int verticalLabelsColor = Color.WHITE;
	private int gridColor = 0x33FFFFFF;
	private Paint.Align verticalLabelsAlign = Paint.Align.LEFT;
	private int numVerticalLabels;
	private int numHorizontalLabels;
	private int legendBorder;
	private int legendWidth = 120;
	private int verticalLabelsWidth;

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setHorizontalLabelsColor(int color) {
		horizontalLabelsColor = color;
	}

	public void setVerticalLabelsColor(int color) {
		verticalLabelsColor = color;
	}

	public void setVerticalLabelsAlign(Paint.Align align) {
		verticalLabelsAlign = align;
	}

	public void setNumVerticalLabels(int num) {
		numVerticalLabels = num;
	}

	public void setNumHorizontalLabels(int num) {
		numHorizontalLabels = num;
	}

	/** The margin above and below the plot, and around the legend. */
	public void setLegendBorder(int pixels) {
		legendBorder = pixels;
	}

	public void setLegendWidth(int pixels) {
		legendWidth = pixels;
	}

	public void setVerticalLabelsWidth(int pixels) {
		verticalLabelsWidth = pixels;
	}

	float getTextSize() {
		return textSize;
	}

	int getHorizontalLabelsColor() {
		return horizontalLabelsColor;
	}

	int getVerticalLabelsColor() {
		return verticalLabelsColor;
	}

	int getGridColor() {
		return gridColor;
	}

	Paint.Align getVerticalLabelsAlign() {
		return verticalLabelsAlign;
	}

	int getNumVerticalLabels() {
		return numVerticalLabels;
	}

	int getNumHorizontalLabels() {
		return numHorizontalLabels;
	}

	int getLegendBorder() {
		return legendBorder;
	}

	int getLegendWidth() {
		return legendWidth;
	}

	int getVerticalLabelsWidth() {
		return verticalLabelsWidth;
	}
}
