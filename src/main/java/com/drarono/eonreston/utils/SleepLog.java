/*
 * Static wrappers over android.util.Log: the one-message forms use the tag "sleep", and the Class
 * forms use the class's simple name as the tag.
 */
package com.drarono.eonreston.utils;

import android.util.Log;

/**
 * sleep项目Log管理
 */
public class SleepLog {

	/**
	 * A call with two strings resolves to e(String, String) instead; here zero arguments log
	 * nothing and arguments after the second are ignored.
	 */
	public static void e(String... msg){
		if(msg.length == 1){
			Log.e("sleep",msg[0]);
		}
		else if(msg.length >1){
			Log.e(msg[0],msg[1]);
		}

	}
	
	
	
	public static void e(String tag,String msg){
		Log.e(tag,msg);
	}
	public static void e(Class clazz,String msg){
		e(clazz.getSimpleName(),msg);
	}

	
	public static void w(Class clazz,String msg){
		w(clazz.getSimpleName(), msg);
	}
	public static void w(String msg){
		Log.w("sleep",msg);
	}
	public static void w(String tag,String msg){
		Log.w(tag,msg);
	}
	
	
	
	public static void i(String msg){
		Log.i("sleep",msg);
	}
	public static void i(String tag,String msg){
		Log.i(tag,msg);
	}


}
