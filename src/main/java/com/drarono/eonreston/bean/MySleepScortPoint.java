/*
 * Holds three byte thresholds used as sleep-score parameters; each is a plain field behind a
 * getter and setter, and the class does no checks or computation.
 */
package com.drarono.eonreston.bean;

/**
 * 描述:睡眠评分参数
 */
public class MySleepScortPoint
{
	/**
	 * 夜间清醒低值
	 */
	private byte pelrerexEfficientLow;
	/**
	 * 体动低值
	 */
	private byte bodyMoveLow;
	/**
	 * 鼾睡低值
	 */
	private byte benignSleepLow;

	public byte getPelrerexEfficientLow()
	{
		return pelrerexEfficientLow;
	}

	public void setPelrerexEfficientLow(byte pelrerexEfficientLow)
	{
		this.pelrerexEfficientLow = pelrerexEfficientLow;
	}

	public byte getBodyMoveLow()
	{
		return bodyMoveLow;
	}

	public void setBodyMoveLow(byte bodyMoveLow)
	{
		this.bodyMoveLow = bodyMoveLow;
	}

	public byte getBenignSleepLow()
	{
		return benignSleepLow;
	}

	public void setBenignSleepLow(byte benignSleepLow)
	{
		this.benignSleepLow = benignSleepLow;
	}

}
