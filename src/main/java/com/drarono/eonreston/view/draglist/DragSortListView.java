/*
 * Splits each gesture between a drag, a swipe and ordinary list scrolling. A finger down on a
 * row's handle starts a drag at once: the row is copied to a bitmap and dimmed, and dispatchDraw
 * draws the copy over the list at the finger's y; lifting the finger drops it at the row under the
 * copy's centre. A finger down elsewhere remembers the row; if the move turns mostly sideways, the
 * list takes the touch and slides and fades that row. On release the row is removed if it
 * travelled a third of the width or was flung that way.
 */
package com.drarono.eonreston.view.draglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.drarono.eonreston.R;

/**
 * A ListView whose rows can be reordered and removed by hand (the chart-order editor): pressing
 * a row's drag handle (the view R.id.drag_handle) lifts the row, which follows the finger and is
 * dropped where it is let go (DropListener.drop(from, to), "to" being its index in the new order);
 * swiping a row sideways off the list removes it (RemoveListener.remove(which)). The adapter
 * changes its data in the listeners.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	/**
	 * When false, touches go straight to ListView and neither drags nor swipes start.
	 */
	private boolean dragEnabled = true;

	private final int touchSlop;
	/**
	 * Eight times the system minimum, so only a clear fling removes a row.
	 */
	private final int minFlingVelocity;

	// a row being dragged
	private int dragFrom = INVALID_POSITION;
	/**
	 * The row's own view, dimmed while its copy floats and restored in stopDrag; dragFrom stays
	 * INVALID_POSITION when no drag is running.
	 */
	private View dragSource;
	private Bitmap floatBitmap;
	/**
	 * Top of the floating copy, in list coordinates.
	 */
	private int floatY;
	/**
	 * Distance from the row's top to the finger, kept so the copy does not jump under the finger.
	 */
	private int touchOffsetY;
	private final Paint floatPaint = new Paint();

	// a row being swiped away
	private int swipePos = INVALID_POSITION;
	private View swipeView;
	/**
	 * Set once a swipe is recognised, in either touch hook; cleared in endSwipe.
	 */
	private boolean swiping;
	private float downX, downY;
	private VelocityTracker velocityTracker;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
		floatPaint.setAlpha(200);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!dragEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swiping = false;
			swipePos = INVALID_POSITION;
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// pointToPosition gives an adapter position; subtracting the first visible
				// position gives the child index.
				View row = getChildAt(pos - getFirstVisiblePosition());
				if (row != null && isOnHandle(row, x, y)) {
					startDrag(pos, row, y);
					// Intercepting the down sends the rest of the gesture to this view's
					// onTouchEvent, which sees dragFrom already set.
					return true;
				}
				// Not on a handle: the row is remembered as a possible swipe, and the list still
				// sees the touch.
				swipePos = pos;
				swipeView = row;
				downX = ev.getX();
				downY = ev.getY();
				trackVelocity(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isSwipeStart(ev)) {
				swiping = true;
				// Taking the touch here sends the children a cancel; the list's onTouchEvent then
				// carries on with the swipe.
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** A sideways move on a row, clearly more sideways than up or down, starts a swipe. */
	private boolean isSwipeStart(MotionEvent ev) {
		if (swiping || swipePos == INVALID_POSITION || removeListener == null) {
			return false;
		}
		trackVelocity(ev);
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// Example: with a slop of 16, dx = 40 and dy = 15 starts a swipe; dy = 25 does not,
		// because 40 is not more than 50.
		return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom != INVALID_POSITION) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveFloat((int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(false);
				break;
			}
			// During a drag the list does not scroll with the finger; only the edge scrolling in
			// moveFloat moves it.
			return true;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipeStart(ev)) {
			// No row took the touch, so the list itself got it: it stops scrolling and the row
			// follows the finger.
			swiping = true;
			// A copy of the event, turned into a cancel, ends ListView's own scroll or press
			// before the row starts to move.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (swiping) {
			trackVelocity(ev);
			float dx = ev.getX() - downX;
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (swipeView != null) {
					swipeView.setTranslationX(dx);
					// Alpha falls with the distance and stops at 0.2: halfway across the list it
					// is 0.5.
					swipeView.setAlpha(Math.max(0.2f, 1 - Math.abs(dx) / getWidth()));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean remove = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					velocityTracker.computeCurrentVelocity(1000);
					float vx = velocityTracker.getXVelocity();
					// Example: on a 900 px list, a swipe of 301 px removes the row. A shorter
					// swipe also removes it when the release is faster than minFlingVelocity in
					// the same direction as the movement.
					remove = Math.abs(dx) > getWidth() / 3
							|| (Math.abs(vx) > minFlingVelocity && Math.signum(vx) == Math.signum(dx));
				}
				// A cancel never removes the row; in every case the row snaps back before the
				// listener is told.
				endSwipe(remove);
				break;
			}
			return true;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// An ordinary tap or scroll has ended, so the remembered row is forgotten.
			swipePos = INVALID_POSITION;
			swipeView = null;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isOnHandle(View row, int x, int y) {
		View handle = row.findViewById(R.id.drag_handle);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// Converts the handle's own rectangle into list coordinates so it can be compared with the
		// touch point.
		offsetDescendantRectToMyCoords(handle, r);
		return r.contains(x, y);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		// A new gesture starts a fresh velocity history.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(ev);
	}

	private void startDrag(int pos, View row, int y) {
		// A row that has not been laid out cannot be copied, so no drag starts.
		if (row.getWidth() <= 0 || row.getHeight() <= 0) {
			return;
		}
		floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		// The snapshot is taken before the row is dimmed; floatPaint then draws it at alpha 200 of
		// 255.
		row.draw(new Canvas(floatBitmap));
		dragFrom = pos;
		dragSource = row;
		touchOffsetY = y - row.getTop();
		floatY = row.getTop();
		row.setAlpha(0.3f);
		if (getParent() != null) {
			// Keeps a parent from taking the vertical drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}

	private void moveFloat(int y) {
		floatY = y - touchOffsetY;
		int h = floatBitmap.getHeight();
		// Scrolls the list while the row is held near its top or bottom edge.
		int edge = getHeight() / 6;
		// Example: on a 600 px list the edge band is 100 px, so a finger at y = 50 scrolls up half
		// a row over 50 ms on each move event.
		if (y < edge && getFirstVisiblePosition() > 0) {
			smoothScrollBy(-h / 2, 50);
		} else if (y > getHeight() - edge && getLastVisiblePosition() < getCount() - 1) {
			smoothScrollBy(h / 2, 50);
		}
		invalidate();
	}

	/** The position under the centre of the floating row. */
	private int dropPosition() {
		int centre = floatY + floatBitmap.getHeight() / 2;
		// Samples the list's horizontal middle. When the centre is off every row, a centre above
		// the first child picks the first visible row, and anything else picks the last.
		int pos = pointToPosition(getWidth() / 2, centre);
		if (pos == INVALID_POSITION) {
			View first = getChildAt(0);
			if (first != null && centre < first.getTop()) {
				pos = getFirstVisiblePosition();
			} else {
				pos = Math.min(getLastVisiblePosition(), getCount() - 1);
			}
		}
		return pos;
	}

	private void stopDrag(boolean drop) {
		int from = dragFrom;
		// A cancelled drag reports nothing, since to equals from.
		int to = drop ? dropPosition() : from;
		if (dragSource != null) {
			dragSource.setAlpha(1f);
		}
		dragFrom = INVALID_POSITION;
		dragSource = null;
		floatBitmap = null;
		invalidate();
		// Drag state is cleared before the listener runs, so a listener that changes the adapter
		// finds no drag in progress.
		if (drop && to != INVALID_POSITION && to != from && dropListener != null) {
			dropListener.drop(from, to);
		}
	}

	private void endSwipe(boolean remove) {
		int which = swipePos;
		if (swipeView != null) {
			swipeView.setTranslationX(0);
			swipeView.setAlpha(1f);
		}
		swiping = false;
		swipePos = INVALID_POSITION;
		swipeView = null;
		// The row's translation and alpha are reset before the listener runs.
		if (remove && removeListener != null && which != INVALID_POSITION) {
			removeListener.remove(which);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatBitmap != null) {
			// The copy is clamped so it stays fully inside the list's height.
			int top = Math.max(0, Math.min(getHeight() - floatBitmap.getHeight(), floatY));
			canvas.drawBitmap(floatBitmap, 0, top, floatPaint);
		}
	}
}
