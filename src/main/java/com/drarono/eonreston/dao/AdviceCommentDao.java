/*
 * Keeps one advice comment string and its version number in a private preferences file taken from
 * the application object. setComment writes both in one commit, so the text and its version stay
 * paired. Before any write the getters return 0 and an empty string.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarono.eonreston.ui.SleepApplication;

public class AdviceCommentDao {
	/**
	 * 偏好文件名，同时作为评语的键
	 */
	private final String Name="AdviceCommentDao";
	/**
	 * 当前的版本，每次打开app时候都要调等级分析接口进行更新版本
	 */
	private final String VersionName="Version";
	
	private SharedPreferences sharedP;
	public  AdviceCommentDao() {
		sharedP=SleepApplication.getScreenManager().getSharedPreferences(Name, Context.MODE_PRIVATE);
	}
	public int getVersion(){
		return sharedP.getInt(VersionName, 0);
	}
	/**
	 * 设置最后的评语
	 * @param result
	 */
	public void setComment(String result,int newVersion){
		SharedPreferences.Editor editor=sharedP.edit();
		editor.putString(Name, result);
		editor.putInt(VersionName, newVersion);
		editor.commit();
	}
	/**
	 * 获取最后的评语
	 */
	public String getComment(){
		String comment=sharedP.getString(Name, "");
		return comment;
	}
}
