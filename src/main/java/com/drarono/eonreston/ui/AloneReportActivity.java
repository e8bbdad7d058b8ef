/*
 * Reuses MainActivity but sets friendReportIndex to 17 each time it is asked for.
 */
package com.drarono.eonreston.ui;

public class AloneReportActivity extends MainActivity {
	
	@Override
	public int getFriendReportIndex() {
		friendReportIndex = 17;
		return friendReportIndex;
	}
}
