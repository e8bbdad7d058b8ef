/*
 * Holds process-wide state in static fields: the current user, version info, sleep config, music,
 * clock, member and friend lists, and groups of byte codes. setCurrentUserInfo copies a user field
 * by field into the single final userInfo object, so anything already holding that object sees the
 * change; HttpUtil reads userInfo and the version info to build its request headers. getFriend and
 * getMusic scan the lists linearly, clearCache empties most of the cached data, and saveInfo and
 * getInfo move the two launch flags to and from the "guide" preferences.
 */
package com.drarono.eonreston.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarono.eonreston.bean.SleepHelperConfig;
import com.drarono.eonreston.bean.SleepMusic;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.bean.UserInfo;
import com.drarono.eonreston.bean.VersionInfo;
import com.drarono.eonreston.fragment.sleep.Sleep_Top_Nox;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.guide.RestonAutoStartDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalInfo {

	/**
	 * Reassigned on every saveInfo or getInfo call, so these only point at the "guide" preferences
	 * last opened.
	 */
	static SharedPreferences.Editor editor;
	static SharedPreferences sharedPreferences;
	
	public static boolean isLaunchAPP;
	
  /*Global info*/
	public static VersionInfo appVerInfo = new VersionInfo();
	public static VersionInfo noxVerInfo = new VersionInfo();
	public static VersionInfo bleVerInfo = new VersionInfo();
	
	public static int screenLight;
	
	/**
	 * Final, so it is never replaced; setCurrentUserInfo writes into it and clearCache resets it
	 * in place.
	 */
	public static final UserInfo userInfo = new UserInfo();
	public static boolean isDestroy = false;
	public static final SleepHelperConfig sleepConfig = new SleepHelperConfig();
	/**
	 * getMusic searches this list when its type is 1 and clockMusics for any other type.
	 */
	public static final ArrayList<SleepMusic> sleepMusics = new ArrayList<SleepMusic>();
	public static final ArrayList<SleepMusic> clockMusics = new ArrayList<SleepMusic>();
	public static final ArrayList<SmartClock> clocks = new ArrayList<SmartClock>();
	public static final ArrayList<UserInfo> members = new ArrayList<UserInfo>();
	public static final ArrayList<UserInfo> friends = new ArrayList<UserInfo>();
	public static int friendReqCount = 0;
	public static boolean RESTON_UPGRADING = false;
	public static String language = "zh";
	
	public static Sleep_Top_Nox.DeviceWorkModel workModel;

	public static class LightAction {
		public static final byte INVALID = -1;
		public static final byte OFF = 0;
		public static final byte ON = 1;
	}

	public static class MusicAction {
		public static final byte INVALID = -1;
		public static final byte STOP = 0;
		public static final byte START = 1;
		public static final byte PAUSE = 2;
	}

	public static class SleepHelperAction {
		public static final byte START = 0;
		public static final byte RESTART = 1;
		public static final byte STOP = 2;
		public static final byte PAUSE = 3;
		public static final byte RESUME = 4;
		public static final byte SLOW_STOP = 5;
	}

	public static class SleepStatusType {
		public static final byte SLEEP_OK = 0;
		public static final byte SLEEP_INIT = 1;
		public static final byte SLEEP_B_STOP = 2;
		public static final byte SLEEP_H_STOP = 3;
		public static final byte SLEEP_BODYMOVE = 4;
		public static final byte SLEEP_LEAVE = 5;
		public static final byte SLEEP_TURN_OVER = 6;
	}

	/**
	 * Byte levels in ascending order: WAKE 25, LIGHT_SLEEP 50, MID_SLEEP 75, DEEP_SLEEP 100.
	 */
	public static final byte LIGHT_SLEEP = 50;
	public static final byte MID_SLEEP = 75;
	public static final byte DEEP_SLEEP = 100;
	public static final byte WAKE = 25;
	
	public static final byte TempUnit_C = 0x01;
	public static final byte TempUnit_F = 0x02;
	
	public static boolean isLaunchNOX = false;
	
	public static RestonAutoStartDialog restonAutoStartDialog;
	
	/**
	 * A null user throws at user.userId. bleDevice and nox are overwritten only when the new user
	 * has them, so a user without them keeps the previous device objects.
	 */
	public static void setCurrentUserInfo(UserInfo user) {
		LogCustom.e("111", "******setCurrentUserInfo user:    " + user);
		userInfo.userId = user.userId;
		userInfo.password = user.password;
		userInfo.email = user.email;
		userInfo.nickname = user.nickname;
		userInfo.gender = user.gender;
		userInfo.height = user.height;
		userInfo.weight = user.weight;
		userInfo.birthday = user.birthday;
		userInfo.mobile = user.mobile;
		userInfo.picUrl = user.picUrl;
		
		if (user.bleDevice != null) {
			userInfo.bleDevice = user.bleDevice;
		}
		
		if (user.nox != null) {
			userInfo.nox = user.nox;
		}
		
		// Hands the new id to the object returned by SleepApplication.getScreenManager(), after
		// the copy is done.
		SleepApplication.getScreenManager().setCurrentUserMemberID(user.userId);
	}
	
	/**
	 * Returns the first friend whose userId matches, or null when none does or the list is empty.
	 */
	public static UserInfo getFriend(int userId) {
		UserInfo result = null;
		Iterator<UserInfo> iterator = friends.iterator();
		while(iterator.hasNext()){
			UserInfo user = iterator.next();
			if (user.userId == userId) {
				result = user;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * For example, getMusic(2, 5) searches clockMusics and returns its first entry with id 5, or
	 * null.
	 */
	public static SleepMusic getMusic(int type, short id){
	  List<SleepMusic> musics = (type == 1)? sleepMusics : clockMusics;
	  
		SleepMusic result = null;
		Iterator<SleepMusic> iterator = musics.iterator();
		while(iterator.hasNext()){
			SleepMusic item = iterator.next();
			if (item.id == id) {
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The clocks list, version info, work model and launch flags are left untouched.
	 */
	public static void clearCache(){
		userInfo.clear();
		sleepConfig.clear();
		sleepMusics.clear();
		clockMusics.clear();
		members.clear();
		friends.clear();
		
		friendReqCount = 0;
	}
	
	public static void saveInfo(Context context){
		sharedPreferences = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		editor.putBoolean("isLaunchNOX", isLaunchNOX);
		editor.putBoolean("isLaunchAPP", isLaunchAPP);
		// commit writes synchronously, so the flags are on disk before saveInfo returns.
		editor.commit();
	}
	
	public static void getInfo(Context context){
		sharedPreferences = context.getSharedPreferences("guide", Context.MODE_PRIVATE);   
		
		// Both flags default to false when saveInfo has never run.
		isLaunchNOX = sharedPreferences.getBoolean("isLaunchNOX", false);
		isLaunchAPP = sharedPreferences.getBoolean("isLaunchAPP", false);
	}
}
