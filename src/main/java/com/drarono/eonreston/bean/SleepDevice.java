/*
 * Serializable base for device records, with public id, name and version fields shared by its
 * subclasses.
 */
package com.drarono.eonreston.bean;

import java.io.Serializable;

/**
 * 描述:睡眠设备基类
 */
public class SleepDevice implements Serializable
{
	public String deviceId;
	public String deviceName;
	public float versionCode;
	public String versionName;
	
	private static final long serialVersionUID = 1L;

	@Override
	public String toString()
	{
		// hashCode is not overridden here, so the printed value is the default Object hash.
		return "[deviceId:" + deviceId + ",deviceName:"+ deviceName +",verC:" + versionCode +",verN:" + versionName + ",hashCode:" + hashCode()+"]";
	} 

}
