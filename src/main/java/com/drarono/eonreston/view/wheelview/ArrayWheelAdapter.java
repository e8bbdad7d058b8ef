/*
 * Wraps the array as given, without copying it, so later changes to the array show on the wheel;
 * an index out of range gives null.
 */
package com.drarono.eonreston.view.wheelview;

/**
 * Wheel items taken from an array; each item shows as its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	/** Length of the longest item text. */
	@Override
	public int getMaximumLength() {
		int max = 0;
		for (T item : items) {
			// Scans every item on each call.
			max = Math.max(max, item.toString().length());
		}
		return max;
	}
}
