/*
 * Environment device record adding a temperature unit, 1 by default, to the SleepDevice fields,
 * which toString appends after it.
 */
package com.drarono.eonreston.bean;

/**
 * 环境仪设备
 */
public class Nox extends SleepDevice {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 当前温度单位
	 */
	public byte tempUnit = 1;
	
	@Override
	public String toString() 
	{
		return "Nox [tempUnit=" + tempUnit + super.toString() + "]";
	}
}
