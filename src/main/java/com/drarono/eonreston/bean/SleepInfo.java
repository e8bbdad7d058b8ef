/*
 * Describes one sleep segment and turns its times into dial angles for drawing. his2SleepInfos
 * splits a Detail's per-sample sleep states into segments; dispose then fills angle from the
 * duration and beginAngle from the start time, and getEndAngle adds the two. Times are in seconds,
 * as getSleepTime divides by 60 for minutes.
 */
package com.drarono.eonreston.bean;

import com.drarono.eonreston.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepInfo {
	public static final String TABLENAME = "sleepinfo";
	private int id;
	private int memberId;
	private int beginTime;
	private float beginAngle;
	private float angle;
	private int status;
	private int startTime;
	private int endTime;
	private int level;

	public SleepInfo() {
		super();
	}

	/**
	 * 计算动画显示的角度和开始角度
	 * @param isMore12
	 * @param timezone
	 * @param DST_OFF
	 */
	public void dispose(boolean isMore12, float timezone, int DST_OFF) {
		// 设置动画角度的基础数值
		this.getAngleUtil(isMore12);
		beginAngle = getStartAngle(isMore12, timezone, DST_OFF);
	}
	
	/**
	 * 根据具体时间计算显示角度
	 * 
	 * @return
	 */
	private  int Time2Angle(int currentTime, boolean isMore12, float timezone, int DST_OFF) {
		int angleValue;
		Calendar c = TimeUtill.getCalendar((int) timezone);
		c.clear();
		c.setTimeInMillis(TimeUtill.second2Millis(currentTime)+TimeUtill.getDst(timezone));
		c.set(Calendar.DST_OFFSET, DST_OFF);

		int hours = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);

		// 12-hour dial: half a degree per minute, 720 minutes giving 360. Example: 15:30 becomes
		// 3:30, 210 minutes, 105 degrees.
		if (!isMore12) {
			// 24小时进行与12小时对齐
			if (hours >= 12) {
				hours = hours % 12;
			}
			angleValue = hours * 60 + min;
			angleValue = angleValue / 2;

		} else {
			// 24小时下计算方式
			angleValue = hours * 60 + min;
			// 24-hour dial: a quarter degree per minute, so 1440 minutes give 360; 15:30 is 930
			// minutes, 232 degrees after truncation.
			angleValue = angleValue / 4;
		}
		return angleValue;
	}

	/**
	 * 根据时间计算角度比例
	 * 
	 * @param isMore12
	 */
	public void getAngleUtil(boolean isMore12) {
		// 120 seconds are one degree on the 12-hour dial; the 24-hour case halves that again.
		// Example: 8 hours, 28800 seconds, gives 240 degrees, or 120 on the 24-hour dial. Both
		// divisions truncate.
		int angles = (endTime - beginTime) / 120;

		if (isMore12) {
			angles = angles / 2;
			this.angle = angles;
		} else {
			this.angle = angles;
		}
	}
	
	/**
	 * 根据时间计算开始角度
	 * 
	 * @return
	 */
	public float getStartAngle(boolean isMore12, float timezone, int dst_off) {
		int angles = Time2Angle(beginTime, isMore12, timezone, dst_off);
		// Shifts by 90 so that time 0 on the dial sits at -90 degrees.
		return angles - 90;
	}

	/**
	 * 根据计算结果返回结束角度
	 * 
	 * @return
	 */
	public float getEndAngle() {
		return (this.beginAngle + this.getAngle());
	}
	
	/**
	 * 睡眠时长，单位为分钟
	 * 
	 * @return
	 */
	public int getSleepTime() {
		// Integer division drops leftover seconds.
		int minutes = (endTime - beginTime) / 60;
		return minutes;
	}

	public float getBeginAngle() {
		return beginAngle;
	}

	public void setBeginAngle(float beginAngle) {
		this.beginAngle= beginAngle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getAngle() {
		return angle;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	/*
	 * 返回转换结果
	 * 
	 * @param his
	 * 
	 * @param timeStep 二进制数据时间间隔
	 * 
	 * @param sTime 转换数据开始时间
	 * 
	 * @return
	 */
	public static List<SleepInfo> his2SleepInfos(Detail his, int timeStep,
			int sTime) {
		List<SleepInfo> list = null;
		// Returns null when there is no Detail or no breath-rate array; the breath-rate length
		// sets how many samples are read from the sleep-state and status arrays too.
		if (his != null && his.getBreathRate() != null) {
			list = new ArrayList<SleepInfo>();
			int temp = -1;
			SleepInfo info = null;
			for (int i = 0; i < his.getBreathRate().length; i++) {
				// A segment closes when the sleep state changes or at the last sample. Example
				// with states 1,1,2,2, timeStep 60, sTime 0: segments 0 to 120 at level 1 and 120
				// to 240 at level 2.
				if ((his.getSleepState()[i] != temp)
						|| (i == his.getBreathRate().length - 1)) {
					if (info != null) {
						// The last sample closes the open segment one step past its own start and
						// never opens a new one, so it joins the previous segment even if its
						// state differs; a single-sample array yields an empty list.
						if (i == his.getBreathRate().length - 1) {
							info.setEndTime((i + 1) * timeStep + sTime);
						} else {
							info.setEndTime(i * timeStep + sTime);
						}
						list.add(info);
					}
					if (i != his.getBreathRate().length - 1) {
						info = new SleepInfo();
						info.setStartTime(sTime);
						info.setBeginTime(i * timeStep + sTime);
						info.setLevel(his.getSleepState()[i]);
						// 记录当前的状态
						info.setStatus(his.getStatus()[i]);
						temp = his.getSleepState()[i];
					}
				}
			}
		}
		return list;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
