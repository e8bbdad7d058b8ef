/*
 * Chooses the ring colour and width for Universal Image Loader's CircleBitmapDisplayer: either
 * white at 2 dp converted to pixels, or no colour at zero width.
 */
package com.drarono.eonreston.bitmaputil;

import android.content.res.Resources;
import android.graphics.Color;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Shows an avatar as a circle, with a white ring around it when isWhiteBlock is true (the
 * highlighted member on the main screen). The drawing is Universal Image Loader's.
 */
public class RoundedBitmapDisplayer extends CircleBitmapDisplayer {
	/** width of the white ring, in dp */
	private static final float RING_WIDTH_DP = 2f;

	public RoundedBitmapDisplayer(boolean isWhiteBlock) {
		// Resources.getSystem gives the screen density without a Context; for example, density 3
		// gives a 6-pixel ring.
		super(isWhiteBlock ? Integer.valueOf(Color.WHITE) : null,
				isWhiteBlock ? RING_WIDTH_DP * Resources.getSystem().getDisplayMetrics().density : 0f);
	}
}
