package com.drarono.eonreston.view.wheelview;

/**
 * Wheel scrolling listener interface.
 * <p>The onScrollingStarted() method is called when the wheel view is started scrolling
 * <p>The onScrollingFinished() method is called when the wheel view is stopped scrolling
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method called when scrolling is started
	 * @param wheel
	 *           the wheel view whose state has changed
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method called when scrolling is finished
	 * @param wheel
	 *           the wheel view whose state has changed
	 */
	void onScrollingFinished(WheelView wheel);
}
