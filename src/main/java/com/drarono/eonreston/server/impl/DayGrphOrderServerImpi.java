/*
 * Saves a comma-separated display order in the "orderSP" preferences and reads it back as a byte
 * array. When `needEvrion` is false, the saved value is ignored and the fixed order 1,2,3 is used.
 */
package com.drarono.eonreston.server.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drarono.eonreston.server.GraphOrderServer;

public class DayGrphOrderServerImpi implements GraphOrderServer {
	private SharedPreferences orderSP;
	private String SPNAME = "orderSP";
	private String orderName = "orderName";
	private boolean needEvrion;

	public DayGrphOrderServerImpi(Context context, boolean needEvrion) {
		this.orderSP = context.getSharedPreferences(SPNAME,
				Context.MODE_PRIVATE); // 初始化sp
		this.needEvrion = needEvrion;
	}

	public void saveOrder(String order) {
		SharedPreferences.Editor edit = orderSP.edit();
		edit.putString(orderName, order);
		// `commit` writes synchronously before returning.
		edit.commit();
	}

	public byte[] getOrderData() {
		// When nothing has been saved, the order 1 through 7 is used.
		String orderStr = orderSP.getString(orderName, "1,2,3,4,5,6,7");
		if (!needEvrion) {
			orderStr = "1,2,3"; // 这个序列是固定的
		}
		// A saved empty string yields null.
		if (!TextUtils.isEmpty(orderStr)) { // 都不为空的话 返回数据
			String[] split = orderStr.split(",");
			byte[] orderBytes = null;
			if (split != null && split.length > 0) {
				orderBytes = new byte[split.length];
				for (int i = 0; i < split.length; i++) {
					if (!TextUtils.isEmpty(split[i])) {
						// An empty entry leaves 0, so "1,,3" gives {1,0,3}. `split` drops trailing
						// empty entries, so "1,2," gives {1,2}. Text that is not a number in the
						// range -128 to 127 throws `NumberFormatException`.
						orderBytes[i] = Byte.parseByte(split[i]);
					}
				}
			}
			return orderBytes;
		} else {
			return null;
		}
	}
}
