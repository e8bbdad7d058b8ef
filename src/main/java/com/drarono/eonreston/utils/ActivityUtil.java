/*
 * Static helpers for screens: whether an activity can still be shown on, hiding the keyboard,
 * measuring views before layout, screen metrics, the full height of a list and a bitmap of the
 * current window. Nothing is kept between calls.
 */
package com.drarono.eonreston.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers around activities, the screen and view measuring.
 */
public class ActivityUtil {

	/** True while the activity can still show things: not null, not finishing, not destroyed. */
	public static boolean changeActivityIsAlive(Activity activity) {
		// isFinishing catches a screen that is already closing before onDestroy, and isDestroyed
		// catches one after it.
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	/** Hides the soft keyboard shown for the view. */
	public static void hideSoftInput(Context context, View view) {
		// A null context or view is ignored.
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flag 0 sets no HIDE_IMPLICIT_ONLY, so a keyboard opened on purpose is hidden too.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Measures a view that is not laid out yet: its layout width and height when they are exact,
	 * otherwise as large as its content wants. Read the result with getMeasuredWidth/Height.
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if (lp != null) {
			// MATCH_PARENT and WRAP_CONTENT are negative constants and 0 means no size, so only a
			// fixed pixel width gets EXACTLY; e.g. width 200 is measured at exactly 200,
			// WRAP_CONTENT at its content width.
			if (lp.width > 0) {
				widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
			}
			if (lp.height > 0) {
				heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
			}
		}
		view.measure(widthSpec, heightSpec);
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/** Screen density in dots per inch (160 = mdpi, 320 = xhdpi). */
	public static int getScreenDenisity(Activity activity) {
		return activity.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Height the list needs to show all its rows without scrolling: the rows measured at the
	 * list's width, plus the dividers and the list's padding. The caller applies it.
	 */
	public static int getListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		// Rows get the width inside the list's padding; before the list is laid out its width is 0
		// and rows are measured without a limit.
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int total = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Passing null as convertView creates a new row for every position, so all rows are
			// measured, not only the visible ones.
			View item = adapter.getView(i, null, listView);
			// Rows inflated without a parent can lack layout params, which measuring needs; they
			// get full width and content height.
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		// n rows have n - 1 dividers. Example: 3 rows of 60 px, 2 px dividers and 8 px padding top
		// and bottom give 180 + 4 + 16 = 200.
		if (count > 1) {
			total += listView.getDividerHeight() * (count - 1);
		}
		return total + listView.getPaddingTop() + listView.getPaddingBottom();
	}

	/** Picture of the activity's window as shown now, or null when it has no size yet. */
	public static Bitmap screenShot(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		int width = decor.getWidth();
		int height = decor.getHeight();
		// Before layout the decor view is 0 x 0, and a bitmap of that size cannot be created.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Draws the whole view tree into a new bitmap of the window's size, which belongs to the
		// caller.
		decor.draw(canvas);
		return bitmap;
	}
}
