/*
 * Keeps, in a private preferences file, a flag for the last sleep state and per-member remark
 * update times. The times sit under keys built from name, underscore and member id, for example
 * RemarkTime_7. clearData removes every key, the flag included.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录点评最后更新时间
 *
 */
public class RemarkTimePreference {
	private SharedPreferences sp;
	public final String RemarkTime= "RemarkTime";
	private String name="RemarkTimePreference";
	private String LastSleepBegin="LastSleepBegin";
	public RemarkTimePreference(Context context){
		sp=context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	/**
	 * 保存最后一次的状态
	 */
	public void saveLastSleepState(boolean state){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(LastSleepBegin, state);
		editor.commit();
	}
	public boolean getLastSleepState(){
		return sp.getBoolean(LastSleepBegin, false);
	}
	/**
	 * 获取点评状态更新时间
	 * @param restOn
	 * @param memberId
	 */
	public int getInt(String restOn,int memberId){
		return sp.getInt(restOn+"_"+memberId, 0);
	}
	/**
	 * 设置点评状态更新时间
	 * @param restOn
	 * @param startTime
	 * @param memberId
	 */
	public void setInt(String restOn,int startTime,int memberId){
		// The write happens only when startTime is greater than the value read for restOn, and it
		// always goes under the RemarkTime key. With restOn set to RemarkTime, a stored 100 and a
		// startTime of 90 leave 100 in place.
		int stateTime = getInt(restOn, memberId);
		if(startTime>stateTime){
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(RemarkTime+"_"+memberId, startTime);
			editor.commit();
		}		
	}
	public void clearData(){
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
}
