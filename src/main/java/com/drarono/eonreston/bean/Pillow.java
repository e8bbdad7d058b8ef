/*
 * Pillow device; getDeviceType reports the fixed code 3 whatever the inherited fields hold.
 */
package com.drarono.eonreston.bean;

/**
 * 描述:EonPillow设备信息
 */
public class Pillow extends BleDevice
{
	private static final long serialVersionUID = 1L;

	@Override
	public short getDeviceType()
	{
		return 3;
	}
}
