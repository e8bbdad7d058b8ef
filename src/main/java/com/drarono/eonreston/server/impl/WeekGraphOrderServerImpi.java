/*
 * Saves and loads the order of the week graph items as a comma-separated string under one key in a
 * private SharedPreferences file. The string is parsed back into item codes like the constants
 * below.
 */
package com.drarono.eonreston.server.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drarono.eonreston.server.GraphOrderServer;

public class WeekGraphOrderServerImpi implements GraphOrderServer {
	
	public static final byte AvgSleepTime = 1;
	public static final byte GoSleepTime = 2;
	public static final byte AvgAsleepTime = 3;
	public static final byte AvgWakeUp = 4;
	public static final byte AvgHeartRate = 5;
	public static final byte AvgBreathRate = 6;
	public static final byte WakeTimes = 7;
	public static final byte LeaveBedTimes = 8;
	
	private SharedPreferences orderSP;
	private String SPNAME= "orderSP";	
	private String orderName = "WeekOrderName";
	
	public WeekGraphOrderServerImpi(Context context) {
		orderSP = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
	}
	
	@Override
	public void saveOrder(String order) {
		SharedPreferences.Editor edit = orderSP.edit();
		edit.putString(orderName, order);
		// commit writes synchronously on the calling thread.
		edit.commit();
	}

	@Override
	public byte[] getOrderData() {
		byte[] order = null;
		// With nothing saved, the default gives {1,5,6}. An empty middle item becomes 0, so "1,,6"
		// gives {1,0,6}, while split drops trailing empty items. A non-number throws
		// NumberFormatException, and a saved empty string returns null.
		String orderString = orderSP.getString(orderName, "1,5,6");
		if(!TextUtils.isEmpty(orderString)){
			String[] ors = orderString.split(",");
			if (ors != null && ors.length > 0) {
				order = new byte[ors.length];
				for (int i = 0; i < ors.length; i++) {
					if (!TextUtils.isEmpty(ors[i])) {
						order[i] = Byte.parseByte(ors[i]);
					}
				}
			}
		}
		return order;
	}

}
