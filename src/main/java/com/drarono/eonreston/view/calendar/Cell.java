/*
 * Holds a cell's rectangle, label and text paint, plus public fields for the night's record that
 * the calendars fill in. hitTest maps a touch to the cell, and draw centres the label in the
 * rectangle. The bound Rect is kept by reference, so changing it moves the cell.
 */
package com.drarono.eonreston.view.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One cell of a month grid (CalendarView, PopCalendarView): a day number or a weekday label drawn
 * centred in its bound, plus the night recorded on that day, if any.
 */
public class Cell {
	protected Rect mBound;
	protected String mLabel;
	/** Subclasses and the calendars set its colour; the text size is the one given. */
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	/** Sleep level of the night started on this day: 0 no record, 1 bad ... 4 superb. */
	public int score;
	/** Start of that night in seconds (PopCalendarView). */
	public int oneStart;
	/** The night had an apnea or a heartbeat pause (CalendarView). */
	public boolean isPause;
	/** Start of that night in seconds and its time zone in hours (CalendarView). */
	public int startTime;
	public int timeZone;

	public Cell(int dayOfMon, Rect bound, float textSize) {
		this(String.valueOf(dayOfMon), bound, textSize, false);
	}

	public Cell(String label, Rect bound, float textSize, boolean bold) {
		mLabel = label;
		mBound = bound;
		mPaint.setTextSize(textSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setFakeBoldText(bold);
		// The default colour is a translucent white.
		mPaint.setColor(0xCCFFFFFF);
	}

	public Rect getBound() {
		return mBound;
	}

	public boolean hitTest(int x, int y) {
		// Rect.contains counts the left and top edges but not the right and bottom ones, so two
		// adjacent cells never both claim a point.
		return mBound.contains(x, y);
	}

	public void draw(Canvas canvas) {
		// A zero text size or a fully transparent colour hides the cell.
		if (mPaint.getTextSize() <= 0 || mPaint.getColor() == Color.TRANSPARENT) {
			return;
		}
		// Baseline placed so that the text's ascent-to-descent box is centred vertically.
		float y = mBound.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2;
		canvas.drawText(mLabel, mBound.exactCenterX(), y, mPaint);
	}

	public int getScore() {
		return score;
	}

	public int getOneStart() {
		return oneStart;
	}

	public boolean isPause() {
		return isPause;
	}
}
