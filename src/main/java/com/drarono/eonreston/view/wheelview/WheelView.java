/*
 * Keeps its state as currentItem plus scrollOffset, a pixel offset smaller than one item. Drags
 * and fling steps feed doScroll, which adds to the offset; whenever the offset passes a whole item
 * height, doScroll moves currentItem by that many items and reports the change. justify rounds
 * what is left of the offset to the nearest item when a drag ends or a fling finishes. Flings run
 * on a Scroller whose y computeScroll reads as deltas from lastScrollerY. onDraw paints the band
 * and the items around currentItem, shifted up by scrollOffset.
 */
package com.drarono.eonreston.view.wheelview;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import com.drarono.eonreston.utils.DensityUtil;

/**
 * A vertical picker wheel: the items of a WheelAdapter stacked around a centre band that marks the
 * current item. Dragging, flinging or tapping an item turns it; when it stops, the nearest item
 * settles in the band. Every change of the current item, by the user or by setCurrentItem, is
 * reported to the OnWheelChangedListeners. A cyclic wheel wraps from the last item to the first.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int BACKGROUND_COLOR = 0xFFF2F2F2;
	private static final int BAND_COLOR = 0xFFFFFFFF;
	private static final int LINE_COLOR = 0xFFC8C8C8;
	private static final int ITEM_COLOR = 0xFF707070;
	private static final int VALUE_COLOR = 0xFF202020;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean cyclic = false;
	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();
	/**
	 * Row pitch, 1.9 times the text size; every offset and step is measured in these units.
	 */
	private final int itemHeight;
	private final int minWidth;

	/** How far (pixels) the items are moved up from the rest position of the current item. */
	private float scrollOffset = 0;
	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	/**
	 * The Scroller's y at the last computeScroll, so each step passes only the difference to
	 * doScroll.
	 */
	private int lastScrollerY;
	/**
	 * True while a fling runs; computeScroll and the touch release check it before settling.
	 */
	private boolean flinging = false;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = DensityUtil.sp2px(context, 20);
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(ITEM_COLOR);
		valuePaint.setTextSize(textSize);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(VALUE_COLOR);
		valuePaint.setFakeBoldText(true);
		itemHeight = (int) (textSize * 1.9f);
		minWidth = DensityUtil.dip2px(context, 60);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				doScroll(distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int range = itemHeight * getItemsCount();
				lastScrollerY = 0;
				// The velocity is negated, so a downward fling gives negative deltas, which move
				// the items down. A fling may travel at most one whole list length either way.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -range, range);
				flinging = true;
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Rows from the band to the tapped row. With a 57 px pitch, a tap 120 px below the
				// centre rounds to 2 items on.
				int steps = Math.round((e.getY() - getCenterY()) / itemHeight);
				// Any partial drag is dropped before the wheel steps.
				scrollOffset = 0;
				moveBy(steps);
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scroller.forceFinished(true);
		flinging = false;
		scrollOffset = 0;
		int count = getItemsCount();
		// Keeps the current item valid when the new adapter is shorter, and reports the change.
		if (count > 0 && currentItem >= count) {
			setCurrentItem(count - 1);
		}
		requestLayout();
		invalidate();
	}

	/** Number of items shown at once (the current one in the middle). */
	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item and reports the change. Does nothing without an adapter or for an
	 * index out of range (a cyclic wheel wraps it instead). The wheel moves at once either way, so
	 * getCurrentItem() gives the new item right after the call.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// wrap maps -1 to the last item and count to the first.
			index = wrap(index, count);
		}
		// Stopping any fling first keeps it from overwriting the new item.
		scroller.forceFinished(true);
		flinging = false;
		scrollOffset = 0;
		changeItem(index);
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		// Java's % keeps the sign of the dividend, so -1 % 5 is -1; adding count gives 4.
		int i = index % count;
		return i < 0 ? i + count : i;
	}

	private void changeItem(int index) {
		// Listeners hear only real changes.
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	/** Turns the wheel by whole items (at the ends of a non-cyclic wheel it stops there). */
	private void moveBy(int steps) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int pos = currentItem + steps;
		// Example: on a 10-item wheel at item 8, four steps give 9 on a plain wheel and 2 on a
		// cyclic one.
		pos = cyclic ? wrap(pos, count) : Math.max(0, Math.min(count - 1, pos));
		changeItem(pos);
		invalidate();
	}

	/** Moves the items up by delta pixels, passing the current item on as they cross the band. */
	private void doScroll(float delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		scrollOffset += delta;
		// Truncates toward zero, so only whole items move and the rest stays in the offset. With a
		// pitch of 50, an offset of 130 gives 2 steps and leaves 30.
		int steps = (int) (scrollOffset / itemHeight);
		int pos = currentItem + steps;
		if (cyclic) {
			pos = wrap(pos, count);
		} else if (pos < 0) {
			// A plain wheel near its start takes only as many steps as reach item 0.
			steps = -currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = count - 1 - currentItem;
			pos = count - 1;
		}
		// What remains is always less than one pitch, except where the ends clamp the steps.
		scrollOffset -= steps * itemHeight;
		// Example: at item 1 with a pitch of 50, an offset of -130 clamps to one step, to item 0,
		// and leaves -80; that offset is then zeroed and any fling stopped.
		if (!cyclic && ((pos == 0 && scrollOffset < 0) || (pos == count - 1 && scrollOffset > 0))) {
			// no pulling past the first or the last item
			scrollOffset = 0;
			scroller.forceFinished(true);
		}
		changeItem(pos);
		invalidate();
	}

	/** Settles the item nearest to the band into it. */
	private void justify() {
		// Rounds to the nearest item. With a pitch of 50, an offset of 30 moves one item on and 20
		// stays; -30 moves one item back.
		int steps = Math.round(scrollOffset / itemHeight);
		scrollOffset = 0;
		moveBy(steps);
	}

	@Override
	public void computeScroll() {
		if (!flinging) {
			return;
		}
		// The Scroller reports an absolute y that starts at 0; doScroll gets only the change since
		// the last frame.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollerY);
			lastScrollerY = y;
		}
		// The fling ends here only once: the flag drops and the leftover offset is settled.
		if (scroller.isFinished()) {
			flinging = false;
			justify();
		} else {
			// Requests the next frame, which calls computeScroll again.
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty wheel behaves as a plain view.
		if (!isEnabled() || getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		ViewParent parent = getParent();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A finger going down catches a running fling.
			scroller.forceFinished(true);
			flinging = false;
			if (parent != null) {
				// keep a surrounding ScrollView from taking the drag
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		// The detector turns moves into doScroll and flings into Scroller runs; its onDown returns
		// true, so the later events of the gesture arrive.
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A release without a fling settles at once; a fling settles when it finishes, in
			// computeScroll.
			if (!flinging) {
				justify();
			}
			if (parent != null) {
				// Hands scrolling back to the parent.
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int textWidth = 0;
		if (adapter != null) {
			int length = adapter.getMaximumLength();
			if (length > 0) {
				// The width of a digit times the longest item length gives a floor for numeric
				// items; the loop below widens it to the real widths of at most the first 50
				// items.
				textWidth = (int) Math.ceil(valuePaint.measureText("0") * length);
			}
			// items need not be digits: measure the texts around the current one too
			int count = getItemsCount();
			for (int i = 0; i < count && i < 50; i++) {
				String item = adapter.getItem(i);
				if (item != null) {
					textWidth = Math.max(textWidth, (int) Math.ceil(valuePaint.measureText(item)));
				}
			}
		}
		// Adds one item height of margin beside the text, with 60 dp as the minimum.
		int width = Math.max(minWidth, textWidth + itemHeight) + getPaddingLeft() + getPaddingRight();
		// The height shows exactly visibleItems rows: 5 rows of 57 px give 285 px plus padding.
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private float getCenterY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		float centerY = getCenterY();
		float bandTop = centerY - itemHeight / 2f;
		float bandBottom = centerY + itemHeight / 2f;
		// A background set on the view replaces the default fill.
		if (getBackground() == null) {
			fillPaint.setColor(BACKGROUND_COLOR);
			canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), fillPaint);
		}
		fillPaint.setColor(BAND_COLOR);
		canvas.drawRect(left, bandTop, right, bandBottom, fillPaint);
		fillPaint.setColor(LINE_COLOR);
		canvas.drawLine(left, bandTop, right, bandTop, fillPaint);
		canvas.drawLine(left, bandBottom, right, bandBottom, fillPaint);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		canvas.save();
		// The clip keeps rows that are partly scrolled out from drawing over the padding.
		canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
		Paint.FontMetrics fm = valuePaint.getFontMetrics();
		// A baseline shift that centres the text on y, taken from the value paint's metrics; both
		// paints have the same size.
		float textShift = -(fm.ascent + fm.descent) / 2f;
		float centerX = (left + right) / 2f;
		// Draws one row past each edge, and one more below, so rows sliding in during a scroll are
		// already drawn: with 5 visible items, i runs from -3 to 4.
		int half = visibleItems / 2 + 1;
		// While scrolling, the row nearest the band gets the bold value paint: an offset of 30
		// with a pitch of 50 highlights the next item.
		int nearest = Math.round(scrollOffset / itemHeight);
		for (int i = -half; i <= half + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			// Row i sits i pitches from the centre, lifted by the offset.
			float y = centerY + i * itemHeight - scrollOffset;
			Paint paint = i == nearest ? valuePaint : itemPaint;
			// items fade towards the edges of the wheel
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (visibleItems / 2f + 0.5f)));
			paint.setAlpha((int) (255 * (1f - 0.75f * distance)));
			canvas.drawText(text, centerX, y + textShift, paint);
		}
		canvas.restore();
	}
}
