/*
 * Maps index i to minValue + i, so a minute wheel from 0 to 59 has 60 items.
 */
package com.drarono.eonreston.view.wheelview;

/**
 * Wheel items for the whole numbers min to max, shown as plain digits.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive: 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// Both ends are compared as text, so a minus sign counts: for -10 to 5 the result is 3.
		return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
	}
}
