/*
 * Holds a view and reports the height an animation should start from, preferring a fixed
 * layout-params height over the laid-out one.
 */
package com.drarono.eonreston.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a view whose height is animated (the expanding rows of the day report): the height is the
 * one its layout params ask for.
 */
public class ViewWrapper {
	private final View target;

	public ViewWrapper(View target) {
		this.target = target;
	}

	/** The layout-params height, or the laid-out height while that is WRAP_CONTENT/MATCH_PARENT. */
	public int getHeight() {
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// Before the view has been laid out, this fallback gives 0.
		if (lp == null || lp.height < 0) {
			return target.getHeight();
		}
		return lp.height;
	}
}
