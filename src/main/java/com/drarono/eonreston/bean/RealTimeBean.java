/*
 * Holds one set of live values. byte2RealTimeBean builds it from a 20-byte record by reading each
 * field at its fixed offset through ByteUtils and converting it to its unit. BleHelper starts
 * instead from the all-invalid bean of a null record and sets device state, status and the two
 * rates itself. sleepFlag and wakeFlag are never read from a record; only their setters change
 * them, so they stay 0 otherwise.
 */
package com.drarono.eonreston.bean;

import com.renledex.socket.ByteUtils;

/**
 * One set of live values: heart and breath rate and bed status from a RestOn/Pillow, room values
 * from a Nox, or the sleep/wake events of the phone's own monitoring.
 *
 * Over the cloud socket the values arrive in msgType 0x0500 pushes, one 20-byte record per bean
 * (PackageUtils cuts them). Record layout, numbers in ByteUtils order (little-endian):
 * <pre>
 * offset size field
 *  0     4    time of the values, epoch seconds (not kept)
 *  4     2    deviceState: 0 phone, 1 RestOn, 2 Nox, 3 Pillow
 *  6     1    status (signed): -1 no reading, 1 initialising, 5 out of bed, others in bed
 *  7     1    heart rate, unsigned, 0xff = invalid
 *  8     1    breath rate, unsigned, 0xff = invalid
 *  9     2    room temperature in hundredths of a degree C, signed; 32700 = invalid
 * 11     1    humidity %, unsigned, 255 = invalid
 * 12     1    noise dB, unsigned, 255 = invalid
 * 13     2    light lux, unsigned, 65535 = invalid
 * 15     5    reserved, zero
 * </pre>
 */
public class RealTimeBean {
	/** length of one record of the 0x0500 push */
	private static final int RECORD_LEN = 20;

	/**
	 * Stays 0 (phone) in a bean built from a short or null record.
	 */
	private short deviceState;
	private byte status;
	private short heartRate;
	private short breathRate;
	private float eTemp;
	private int eWet;
	private int eNoise;
	private int eLight;
	/**
	 * Neither flag is filled by byte2RealTimeBean.
	 */
	private int sleepFlag;
	private int wakeFlag;

	public RealTimeBean() {
	}

	/**
	 * Reads one record laid out as described above. A record shorter than 20 bytes (or null)
	 * gives a bean whose values all read as invalid.
	 */
	public static RealTimeBean byte2RealTimeBean(byte[] rec) {
		RealTimeBean bean = new RealTimeBean();
		if (rec == null || rec.length < RECORD_LEN) {
			bean.status = -1;
			bean.heartRate = 0xff;
			bean.breathRate = 0xff;
			// 327.0 is the invalid value 32700 scaled by 1/100, so a short record reads exactly
			// like a record whose temperature is invalid.
			bean.eTemp = 327.0f;
			bean.eWet = 255;
			bean.eNoise = 255;
			bean.eLight = 65535;
			return bean;
		}
		// The time at offset 0 is skipped; reading starts with the 2-byte device state at offset
		// 4.
		bean.deviceState = ByteUtils.byte2short(rec, 4);
		// Kept signed, so -1 (no reading) survives as -1.
		bean.status = rec[6];
		// The mask turns the signed byte into 0..255, so 0xff becomes 255 (invalid) and not -1;
		// the breath rate below works the same way.
		bean.heartRate = (short) (rec[7] & 0xff);
		bean.breathRate = (short) (rec[8] & 0xff);
		// Signed and then divided by 100; for example bytes 2e 09 give 2350, which becomes 23.5
		// degrees, while 32700 becomes the invalid 327.0.
		bean.eTemp = ByteUtils.byte2short(rec, 9) / 100f;
		bean.eWet = rec[11] & 0xff;
		bean.eNoise = rec[12] & 0xff;
		// byte2short gives a signed short and the mask restores 0..65535; for example bytes ff ff
		// give -1 and then 65535, the invalid mark.
		bean.eLight = ByteUtils.byte2short(rec, 13) & 0xffff;
		return bean;
	}

	public short getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(short deviceState) {
		this.deviceState = deviceState;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public short getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(short heartRate) {
		this.heartRate = heartRate;
	}

	public short getBreathRate() {
		return breathRate;
	}

	public void setBreathRate(short breathRate) {
		this.breathRate = breathRate;
	}

	/** room temperature in degrees C */
	public float geteTemp() {
		return eTemp;
	}

	/** humidity in % */
	public int geteWet() {
		return eWet;
	}

	/** noise in dB */
	public int geteNoise() {
		return eNoise;
	}

	/** light in lux */
	public int geteLight() {
		return eLight;
	}

	/** phone monitoring: 1 when the user has fallen asleep */
	public int getSleepFlag() {
		return sleepFlag;
	}

	public void setSleepFlag(int sleepFlag) {
		this.sleepFlag = sleepFlag;
	}

	/** phone monitoring: 1 when the smart alarm should wake the user */
	public int getWakeFlag() {
		return wakeFlag;
	}

	public void setWakeFlag(int wakeFlag) {
		this.wakeFlag = wakeFlag;
	}
}
