/*
 * RestOn device; getDeviceType reports the fixed code 1 whatever the inherited fields hold.
 */
package com.drarono.eonreston.bean;

/**
 * 描述:RestOn设备信息
 */
public class RestOn extends BleDevice {
	private static final long serialVersionUID = 1L;
	
	@Override
	public short getDeviceType() 
	{
		return 1;
	}
}
