/*
 * Lays out every adapter row side by side in one strip and moves the strip with the view's own
 * scrollX; rows are never recycled. The observer sets dataChanged, and the next measure rebuilds
 * all children from the adapter; layout does the rebuild if measure was skipped. onLayout places
 * the rows left to right and computes maxScrollX, which clamp uses to bound drags, flings and
 * setSelection. Touches reach the children first and then a GestureDetector, which drives
 * dragging, Scroller flings stepped in computeScroll, and taps that become item clicks.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out in one row that the finger scrolls and flings sideways (the members and
 * friends of the left menu). Rows are made again by the adapter when its data changes; a tap
 * on a row goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Starts true so the first measure builds the rows.
	 */
	private boolean dataChanged = true;
	/**
	 * The largest scrollX allowed, never below 0. It is set in onLayout and read by clamp and by
	 * flings.
	 */
	private int maxScrollX;
	private final Scroller scroller;
	private final GestureDetector gesture;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A finger going down stops a running fling, so the strip stops under the finger.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps a parent (the sliding menu, a pager) from taking the sideways drag.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the current x. Dragging left gives a positive
				// distance, which raises scrollX and brings later rows into view.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because scrollX moves opposite to the finger. The fling
				// stays within 0..maxScrollX horizontally and at 0 vertically.
				scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap's x is in view coordinates; adding scrollX turns it into the coordinates
				// the children were laid out in.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						playSoundEffect(android.view.SoundEffectConstants.CLICK);
						// A child's index is also its adapter position, because makeChildren adds
						// one child per item in order.
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts scrolled back to its first row.
		scrollTo(0, 0);
		// Reuses the observer to mark the rows for rebuilding and to request a layout and a
		// redraw.
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the row at position starts at the left edge, as far as the list allows. */
	@Override
	public void setSelection(int position) {
		// Positions are indices into the built children; any other position is ignored.
		if (position >= 0 && position < getChildCount()) {
			scrollTo(clamp(getChildAt(position).getLeft() - getPaddingLeft()), 0);
		}
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(maxScrollX, x));
	}

	private void makeChildren() {
		// Every row is recreated with a null convertView, so no view is reused between rebuilds.
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			// addViewInLayout adds the row without requesting another layout while measuring is
			// already under way.
			addViewInLayout(child, -1, lp, true);
		}
		dataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			makeChildren();
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padV = getPaddingTop() + getPaddingBottom();
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// A row with no fixed width is measured unconstrained, at its natural width, since the
			// strip grows as wide as its rows need.
			int ws = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int hs;
			if (lp.height >= 0) {
				hs = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				hs = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				// A MATCH_PARENT row gets exactly the inner height; a WRAP_CONTENT row gets the
				// inner height as its upper limit.
				hs = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - padV),
						lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			}
			child.measure(ws, hs);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Without an exact height, the strip is as tall as its tallest row plus vertical padding,
		// within what the spec allows.
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize : resolveSize(maxChildHeight + padV, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (dataChanged) {
			// The data changed after the last measure: measure and lay out the new rows.
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
		int x = getPaddingLeft();
		int inner = bottom - top - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Rows are centred vertically in the inner height; a row taller than that height is
			// pinned to the top padding.
			int y = getPaddingTop() + Math.max(0, (inner - h) / 2);
			child.layout(x, y, x + w, y + h);
			x += w;
		}
		// Example: rows ending at x = 900, with 10 px of right padding, in a 600 px wide view give
		// maxScrollX = 310.
		maxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Fewer rows or a wider view can leave scrollX past the new end, so it is pulled back.
		if (getScrollX() > maxScrollX) {
			scrollTo(maxScrollX, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The gesture detector sees every event, even ones a child handled, so a drag that starts
		// on a clickable row still scrolls the strip. Children get each event first.
		return gesture.onTouchEvent(ev) || handled;
	}

	@Override
	public void computeScroll() {
		// Advances the fling by one frame; postInvalidate leads to the next computeScroll until
		// the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(clamp(scroller.getCurrX()), 0);
			postInvalidate();
		}
	}
}
