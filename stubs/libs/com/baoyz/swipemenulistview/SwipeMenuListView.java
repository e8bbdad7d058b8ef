/*
 * Stand-in for the SwipeMenuListView library's list (com.baoyz.swipemenulistview), written from its
 * caller in this project (NewFriendsActivity, in the early API whose item callback returns void): a
 * ListView whose rows slide left under a horizontal swipe to show a menu of buttons (built per row
 * by the SwipeMenuCreator); a tap on a button calls onMenuItemClick(position, menu, index) and
 * closes the row. Only one row is open at a time; a touch elsewhere closes it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private final int touchSlop;
	private float downX, downY;
	private SwipeRow touchRow;
	private SwipeRow openRow;
	private int startOffset;
	private boolean swiping;
	private boolean swallow;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openRow = null;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			swallow = false;
			touchRow = rowAt(ev.getX(), ev.getY());
			startOffset = touchRow == null ? 0 : touchRow.offset;
			if (openRow != null && openRow != touchRow) {
				// A touch outside the open row only closes it.
				openRow.setOffset(0);
				openRow = null;
				swallow = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startSwipe(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (swallow) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swallow = false;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && !swiping && startSwipe(ev)) {
			// The list itself may have seen the press: cancel it so no item click follows.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			touchRow.setOffset((int) (startOffset - (ev.getX() - downX)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			// On release, the row opens only if it was dragged past half the menu width. The
			// library also opens or closes a row on a fast fling, which this stub does not.
			if (touchRow.offset > touchRow.getMenuWidth() / 2) {
				touchRow.setOffset(touchRow.getMenuWidth());
				openRow = touchRow;
			} else {
				touchRow.setOffset(0);
				if (openRow == touchRow) {
					openRow = null;
				}
			}
			break;
		}
		return true;
	}

	/** Whether this move turns the touch into a horizontal swipe of a row with a menu. */
	private boolean startSwipe(MotionEvent ev) {
		if (swiping || touchRow == null || touchRow.getMenuWidth() == 0) {
			return swiping;
		}
		float dx = ev.getX() - downX;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
			swiping = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return swiping;
	}

	private SwipeRow rowAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return null;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof SwipeRow ? (SwipeRow) child : null;
	}

	/** Wraps each row of the app's adapter in a SwipeRow. */
	private class MenuAdapter extends BaseAdapter {
		private final ListAdapter inner;

		MenuAdapter(ListAdapter inner) {
			this.inner = inner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
			View content = inner.getView(position, row == null ? null : row.content, parent);
			if (row == null) {
				SwipeMenu menu = new SwipeMenu();
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				row = new SwipeRow(getContext(), menu);
			}
			row.setContent(content);
			row.position = position;
			row.setOffset(0);
			if (openRow == row) {
				openRow = null;
			}
			return row;
		}

		@Override
		public int getCount() {
			return inner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return inner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return inner.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return inner.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return inner.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return inner.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			inner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			inner.unregisterDataSetObserver(observer);
		}
	}

	/** One list row: the app's row view, with the menu buttons laid out just past its right edge. */
	private class SwipeRow extends ViewGroup {
		private final SwipeMenu menu;
		private final LinearLayout menuView;
		private View content;
		private int position;
		private int offset;

		SwipeRow(Context context, SwipeMenu menu) {
			super(context);
			this.menu = menu;
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				menuView.addView(createButton(context, items.get(i), i),
						new LinearLayout.LayoutParams(items.get(i).getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(menuView);
		}

		private View createButton(Context context, SwipeMenuItem item, final int index) {
			TextView button = new TextView(context);
			button.setGravity(Gravity.CENTER);
			button.setText(item.getTitle());
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			button.setTextColor(item.getTitleColor());
			button.setBackground(item.getBackground());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuItemClickListener != null) {
						menuItemClickListener.onMenuItemClick(position, menu, index);
					}
					setOffset(0);
					if (openRow == SwipeRow.this) {
						openRow = null;
					}
				}
			});
			return button;
		}

		void setContent(View v) {
			if (content != v) {
				if (content != null) {
					removeView(content);
				}
				content = v;
				addView(v, 0);
			}
		}

		int getMenuWidth() {
			int width = 0;
			for (SwipeMenuItem item : menu.getMenuItems()) {
				width += item.getWidth();
			}
			return width;
		}

		/** Slides the row offset pixels to the left (0: closed, the menu width: open). */
		void setOffset(int pixels) {
			// This stub sets the offset at once, so a row jumps open or shut. The library slides
			// the row to its end position with a scroller animation.
			offset = Math.max(0, Math.min(getMenuWidth(), pixels));
			content.setTranslationX(-offset);
			menuView.setTranslationX(-offset);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			int hSpec = lp != null && lp.height >= 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), hSpec);
			int height = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			content.layout(0, 0, width, b - t);
			menuView.layout(width, 0, width + menuView.getMeasuredWidth(), b - t);
		}
	}
}
