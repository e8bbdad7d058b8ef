/*
 * Keeps small per-member markers in a private SharedPreferences file named "SleepDataRemark": the
 * latest start time saved for a member, a "+"-joined string of start times marked as lost, and the
 * phone time zone and time-format setting. Per-member keys are the prefix plus the member id, so
 * "SleepData" and member 7 give "SleepData7" and members never share an entry. Each write uses
 * commit(), which writes synchronously before returning.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.LogCustom;

public class SleepDataRemarkDao {
	private final String Name = "SleepDataRemark";
	private final String SleepData = "SleepData";
	private final String SleepDataLost = "SleepDataLost";
	private SharedPreferences sf;
	private static final String TAG = SleepDataRemarkDao.class.getSimpleName();

	public SleepDataRemarkDao() {
		sf = SleepApplication.getScreenManager().getSharedPreferences(Name,
				Context.MODE_PRIVATE);
	}

	public void clearData() {
		Editor editor = sf.edit();
		editor.clear();
		editor.commit();
	}

	public void saveSleepData(int startTime, int memberID) {
		LogCustom.e(TAG, "++++++++saveSleepData+++++++" + "memberID: " + memberID + "   startTime: "
				+ startTime);
		LogCustom.e(TAG, "++++++++saveSleepData+++++++" + "getSleepData(memberID): " + getSleepData(memberID));
		// The stored start time only moves forward: with 1000 stored, saving 900 changes nothing
		// and saving 1200 stores 1200. When nothing is stored, getSleepData returns 0, so the
		// first positive start time is always kept.
		if (getSleepData(memberID) < startTime) {
			Editor editor = sf.edit();
			editor.putInt(SleepData + memberID, startTime);
			editor.commit();
		}
	}

	public int getSleepData(int memberID) {
		int time = sf.getInt(SleepData + memberID, 0);
		LogCustom.e(TAG, "++++++++getSleepData+++++++" + "time: " + time);
		return time;
	}

	public void saveSleepDataLost(int startTime, int memberID) {
		LogCustom.w(TAG, "++++saveSleepDataLost--1--" + "startTime: " + startTime + "   memberID: "
				+ memberID);

		String string = getSleepDataLost(memberID);
		// Times are appended with a "+" separator: starting from "", saving 100 gives "+100" and
		// then saving 200 gives "+100+200".
		if (!string.contains(startTime + "")) {
			string += "+" + startTime;
			Editor editor = sf.edit();
			editor.putString(SleepDataLost + memberID, string);
			editor.commit();
		}
		LogCustom.w(TAG, "++++saveSleepDataLost--2--" + "string: " + string);
	}

	public void deleteSleepDataLost(int startTime, int memberID) {
		LogCustom.e(TAG, "----deleteSleepDataLost--1--" + "startTime: " + startTime
				+ "   memberID: " + memberID);

		String string = getSleepDataLost(memberID);
		if (string.contains(startTime + "")) {
			// The matched time is replaced by "+" rather than cut out, so deleting 100 from
			// "+100+200" stores "+++200".
			string = string.replace(startTime + "", "+");
			Editor editor = sf.edit();
			editor.putString(SleepDataLost + memberID, string);
			editor.commit();
		}
		LogCustom.e(TAG, "----deleteSleepDataLost--2--" + "string: " + string);
	}

	public String getSleepDataLost(int memberID) {
		return sf.getString(SleepDataLost + memberID, "");
	}

	/**
	 * 
	 * @param flag
	 *            1：存入；2：删除数据；3，获取数据
	 */
	public String SleepDataLost(int flag, int startTime, int memberId) {
		// Only flag 3 returns the stored string; flags 1 and 2 and any other value fall through to
		// the empty string.
		switch (flag) {
		case 1:
			saveSleepDataLost(startTime, memberId);
			break;
		case 2:
			deleteSleepDataLost(startTime, memberId);
			break;
		case 3:
			return getSleepDataLost(memberId);
		}
		return "";
	}

	public void setPhoneTimeZone(float zone) {
		Editor editor = sf.edit();
		editor.putFloat("TIMEZONE1", zone);
		editor.commit();
	}

	public float getPhoneTimeZone() {
		// Returns -100 until setPhoneTimeZone has stored a value.
		return sf.getFloat("TIMEZONE1", (float) -100.0);
	}

	public void setTimeFormat(int zone) {
		Editor editor = sf.edit();
		editor.putInt("TimeFormat", zone);
		editor.commit();
	}

	public int getTimeFormt() {
		// Returns 0 until setTimeFormat has stored a value.
		return sf.getInt("TimeFormat", 0);
	}
}
