/*
 * Alarm settings extending BaseClock with music, volume, light, smart offset, snooze time and
 * cycle, whose defaults init sets. getJson serialises them as a JSON object string, getTriggerTime
 * gives today's firing time, and clone copies the object through the superclass.
 */
package com.drarono.eonreston.bean;

import java.util.Calendar;

/**
 * 描述:EON Reston闹钟
 */
public class SmartClock extends BaseClock {

	private static final long serialVersionUID = 1L;
	
	public static final byte DEFAULT_VOLUME = 12; 	
	public static final short DEFAULT_MUSIC_ID = 2;
	
	//闹钟的音乐
	public short musicId;
	
	//音量
	public byte volume;
	
	//灯光打开
	public boolean lightRemind;
	
	//提前响闹时间
	public byte remindTimeRange;
	
	//贪睡时间
	public byte greedyTime;
	
	public byte cycle;
	
	//连接状态闹钟触发
	public boolean connectTrigger;
	
	//闹钟触发
	public boolean trigger;
	
	/**
	 * A nonzero offset makes it a smart alarm; init sets 30, so a new clock is smart by default.
	 */
	public boolean isSmartClock()
	{
		return remindTimeRange > 0;
	}
	
	public long getTriggerTime()
	{
		// Uses today's date in the default time zone, so the result can already be in the past.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTimeInMillis();
	}
	
	public SmartClock()
	{
		super();
		init();
	}
	
	@Override
	public void init()
	{
		// Resets BaseClock state first, then the alarm fields below.
		super.init();
		
		musicId = DEFAULT_MUSIC_ID;
		volume = DEFAULT_VOLUME;
		lightRemind = false;
		remindTimeRange = 30;
		greedyTime = 5;
		cycle = 5;
	}
	
	@Override
	public String getJson()
	{		
		// Built by hand, so values are not escaped; weekday is the only quoted value and the other
		// fields are written raw.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
			sb.append("\"seqid\":").append(id).append(",");
			sb.append("\"isOpen\":").append(enable).append(",");
			sb.append("\"hour\":").append(hour).append(",");
			sb.append("\"minute\":").append(minute).append(",");
			sb.append("\"weekday\":").append("\"").append(getWeekRepeat(getWeekRepeat())).append("\",");
			sb.append("\"cycle\":").append(cycle).append(",");
			sb.append("\"musicSeqid\":").append(musicId).append(",");
			sb.append("\"volum\":").append(volume).append(",");
			sb.append("\"smartOffset\":").append(remindTimeRange).append(",");
			sb.append("\"lazy\":").append(greedyTime);
		sb.append("}");
		
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		return super.toString()
				+ ",mid:" + musicId
				+ ",greedyTime:" + greedyTime
				+ ",cycl:" + cycle
				+ ",remindTimeRange:" + remindTimeRange
				+ ",connectTrigger:" + connectTrigger
				+ ",trigger:" + trigger
				+ ",volume:" + volume;
	}
	
	@Override
	public boolean equals(SmartClock sc)
	{
		// Compares only through BaseClock's equals.
		return super.equals(sc);
	}
	
	@Override
	public SmartClock clone()
	{
		SmartClock sc = null;
		
		try
		{
			// Returns null if the super call throws CloneNotSupportedException.
			sc = (SmartClock) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		return sc;
	}
}
