/*
 * Holds the results of one sleep analysis as public mutable fields: an overall quality value, a
 * per-point stage array, averages, extremes, counts, durations, percentages and a set of score
 * deductions. SleepHelper.SleepAnaly returns this type, and callers read the fields directly
 * because the class has no methods or checks.
 */
package com.pelrerex;

public class SleepAnalysis
{
	public short QualityScale= 0;
	/**
	 * Stays null until assigned, unlike the numeric fields, which start at zero, so readers must
	 * check it before indexing.
	 */
	public byte[] SleepStages= null;
	
	public short MdAverHeartRate= 0;
	public short MdAverBreathRate= 0;
	
	public short MdFallasleepTime= 0;
	public short MdWakeUpTime= 0;
	
	public short MdLeaveBedCnt= 0;
	public short MdTurnOverCnt= 0;
	public short MdBodyMoveCnt= 0;

	public short MdHeartStopCnt= 0;
	public short MdBreathStopCnt= 0;
	
	public short MdDeepSleepPerc= 0;
	public short MdRemSleepPerc= 0;
	public short MdLightSleepPerc= 0;
	public short MdWakeSleepPerc= 0;

	public short MdWakeAllTime= 0;//<清醒时长/分钟>
	public short MdLightAllTime= 0;//<浅睡时长/分钟>
	public short MdRemAllTime= 0;//<REM时长/分钟>
	public short MdDeepAllTime= 0;//<深睡时长/分钟>

	public short MdWakeAllTimes= 0;//<清醒次数>
	
	/**
	 * These three totals are int rather than short, so they can go past 32767, the limit of every
	 * short field here.
	 */
	public int MdBreathStopAllTime= 0;
	public int MdHeartStopAllTime= 0;
	public int MdLeaveBedAllTime= 0;
	
	public short MdHeartRateMax= 0;
	public short MdBreathRateMax= 0;
	
	public short MdHeartRateMin= 0;
	public short MdBreathRateMin= 0;

	public short MdHeartRateHigthAllTime= 0;//心率各状态时间
	public short MdHeartRateLowAllTime= 0;
	public short MdBreathRateHigthAllTime= 0;
	public short MdBreathRateLowAllTime= 0;

	public short mdSleepAllTime= 0;//<总睡眠时长/分钟>

	/**
	 * All deduction fields are shorts, so a fractional deduction has to be converted to a whole
	 * number before it is stored here.
	 */
	public short md_heart_high_decrease_scale= 0;//<心率偏高减分>
	public short md_heart_low_decrease_scale= 0;//<心率偏低减分>

	public short md_breath_high_decrease_scale= 0;//<呼吸偏高减分>
	public short md_breath_low_decrease_scale= 0;//<呼吸偏低减分>

	public short md_heart_stop_decrease_scale= 0;//<心跳停止减分>
	public short md_breath_stop_decrease_scale= 0;//<呼吸停止减分>

	public short md_is_sleep_time_long= 0;//<是否睡眠时长太短>
	public short md_sleep_time_decrease_scale= 0;//<睡眠时长减分>

	public short md_leave_bed_decrease_scale= 0;//<离床过多减分>
	public short md_wake_cnt_decrease_scale= 0;//<清醒较多减分>
	public short md_body_move_decrease_scale= 0;//<体动过多减分>

	public short md_perc_deep_decrease_scale= 0;//<深睡质量减分>

	public short md_fall_asleep_time_decrease_scale= 0;//<入睡时长减分>
	public short md_start_time_decrease_scale= 0; //<起床过早减分，入睡过晚减分>
}
