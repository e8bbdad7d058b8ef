/*
 * Overrides both touch hooks, so while canScroll is false the pager neither intercepts nor handles
 * touches and leaves them to its pages. While it is true, the pager behaves as an ordinary
 * ViewPager.
 */
package com.drarono.eonreston.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off (while a page loads or the analysis view is open);
 * setCurrentItem still moves it.
 */
public class StopScrollViewPager extends ViewPager {
	private boolean canScroll = true;

	public StopScrollViewPager(Context context) {
		super(context);
	}

	public StopScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes effect from the next touch event.
	 */
	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}
}
