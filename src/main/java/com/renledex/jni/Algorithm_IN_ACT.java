/*
 * Plain input record for the native phoneSleep call; Flag_DeviceType is fixed at 1.
 */
package com.renledex.jni;

public class Algorithm_IN_ACT {
	public short Flag_Control;
	public final short Flag_DeviceType=1;
	public double X_Data;
	public double Y_Data;
	public double Z_Data;
	public int Calib_MonSec;
	public short Alarm_Duration;
}
