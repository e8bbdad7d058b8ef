/*
 * Gives sleep analyzers a shared base: the stage codes, protected scoring thresholds and deduction
 * rates that a subclass can read or reassign, two abstract methods and some static helpers. A
 * subclass implements SleepAnaly to turn byte sample series plus subject data into a
 * SleepAnalysis, and it implements get_wake_up_plot for a plot index. get_avg_array averages the
 * nonzero samples in a range, and DoubleChangInt turns a fractional deduction into a whole number.
 */
package com.pelrerex;

import java.io.IOException;

public abstract class SleepHelper
{

	public final static short WAKE=0;
	public final static short LIGHT=1;
	public final static short REM=2;
	public final static short DEEP=3;

	protected int PLOT_10MIN=20;
	protected int SLEEP_SCALE_INDEX=20;//20秒一个点跑结果
	protected int WAKE_SLEEP_SCALE_INDEX=15;//15秒算一个大清醒
	protected int LEAVE_OUT_TIME=10;//10分钟算是离床
	/**
	 * This is computed during field initialization from the value SLEEP_SCALE_INDEX has at that
	 * moment (20 * 4 = 80), so reassigning SLEEP_SCALE_INDEX later, even in a constructor, does
	 * not change it.
	 */
	protected int SLEEP_CYCLE_MIN_TIME=SLEEP_SCALE_INDEX * 4;

	protected int HEART_HIGHT_MALE_MAX=100;//男性标发
	protected int HEART_HIGHT_FEMALE_MAX=100;//女性标发
	/**
	 * The initializer is a float literal, so the double holds the float approximation of 0.2, not
	 * the nearest double; every f-suffixed rate below behaves the same way.
	 */
	protected double HEART_HIGHT_DEDUCTION_VAL=0.2f;
	protected double HEART_HIGHT_DEDUCTION_MAX=20;
	protected int HEART_LOW_MALE_MIN=50;//男性标发
	protected int HEART_LOW_FEMALE_MIN=50;//女性标发
	protected double HEART_LOW_DEDUCTION_VAL=0.1f;
	protected double HEART_LOW_DEDUCTION_MAX=10;
	protected int BREATH_HIGHT_MALE_MAX=20;//男性标发
	protected int BREATH_HIGHT_FEMALE_MAX=22;//女性标发
	protected double BREATH_HIGHT_DEDUCTION_VAL=0.2f;
	protected double BREATH_HIGHT_DEDUCTION_MAX=10;
	protected int BREATH_LOW_MALE_MIN=10;//男性标发
	protected int BREATH_LOW_FEMALE_MIN=12;//女性标发
	protected double BREATH_LOW_DEDUCTION_VAL=0.1f;
	protected double BREATH_LOW_DEDUCTION_MAX=10;
	/**呼吸暂停扣分项*/
	protected double BREATH_STOP_DEDUCTION_VAL_1=2;//每次减2
	protected double BREATH_STOP_DEDUCTION_VAL_2=4;//一次性超过30秒每增加30秒多减4
	protected double BREATH_STOP_DEDUCTION_MAX=40;//最大40
	/**心跳暂停扣分项*/
	protected double HEART_STOP_DEDUCTION_VAL=50;//一次查过1分钟，减50
	protected double HEART_STOP_DEDUCTION_MAX=100;//最大100
	protected int SLEEP_TIME_MIN=360;//最低睡眠6小时
	protected int SLEEP_TIME_MAX=540;//最高睡眠9小时
	/**
	 * 8/60f is float division and gives about 0.1333; without the f suffix, integer division 8/60
	 * would give 0.
	 */
	protected double SLEEP_TIME_DEDUCTION_VAL_1=8/60f;//4h~6h之间，8分钟减一分
	protected double SLEEP_TIME_DEDUCTION_VAL_2=4/60f;//9h~10以上，4分钟减一分
	protected double SLEEP_TIME_DEDUCTION_MAX=18;//最大18
	protected int DEEP_PERCENT_MIN_1=25;//深睡标发1
	protected int DEEP_PERCENT_MIN_2=15;//深睡标发2
	protected double DEEP_PERCENT_DEDUCTION_VAL_1=0.75f;//少1就减0.75
	protected double DEEP_PERCENT_DEDUCTION_VAL_2=0.5f;//多1减0.5
	protected double DEEP_PERCENT_DEDUCTION_MAX=20;//最大20
	protected double DEEP_PERCENT_DEDUCTION_MAX_1=15;//最大15
	protected double DEEP_PERCENT_DEDUCTION_MAX_2=5;//最大5

	protected double LEAVE_CNT_DEDUCTION_VAL_1=2;//5次内减2
	protected double LEAVE_CNT_DEDUCTION_VAL_2=4;//5次后每次减4
	protected double LEAVE_CNT_DEDUCTION_MAX=20;//20上限
	protected int BODY_MOVE_CNT=80;
	protected double BODY_MOVE_INCREASE_VAL_1=0.1f;
	protected double BODY_MOVE_INCREASE_VAL_2=0.05f;
	protected double BODY_MOVE_INCREASE_MAX=7;
	protected int FALL_ASLLEP_TIME=15;
	protected double FALL_ASLLEP_INCREASE_VAL=0.3f;
	protected double FALL_ASLLEP_INCREASE_MAX=15;

	protected double WAKE_LITTLE_INCREASE_VAL_1=2;
	protected double WAKE_LITTLE_INCREASE_VAL_2=1;
	protected double WAKE_BIG_INCREASE_VAL_1=4;
	protected double WAKE_BIG_INCREASE_VAL_2=2;
	protected double WAKE_ASLLEP_INCREASE_MAX=20;

	protected double START_SLEEP_INCREASE_VAL=1/12f;
	protected double START_SLEEP_INCREASE_MAX=15;


	protected int OFFSET_5_5=330;
	protected int OFFSET_8=480;

	public abstract String getVersionCode();

	public abstract SleepAnalysis SleepAnaly
			(long CreatTime, int male, int age, int height, byte MbHeartRate[], byte MbBreathRate[], byte MbBodyMove[], byte MbPlotSignal[])
			throws IOException;

	/**
	 * Returns a zero-filled array of the given length, and a negative len throws
	 * NegativeArraySizeException; the Short and Int variants below work the same way.
	 */
	public static  byte[] MyMallocByte(int len)
	{
		byte val[]=new byte[len];
		return val;
	}

	public static  short[] MyMallocShort(int len)
	{
		short val[]=new short[len];
		return val;
	}
	public static  int[] MyMallocInt(int len)
	{
		int val[]=new int[len];
		return val;
	}

	/**
	 * Averages the nonzero entries of array over [start, end) and treats zero as a missing sample.
	 * Indices past the array end are skipped, and a negative start throws. The result is 0 when no
	 * nonzero entry is found, which includes start >= end. Example: {0, 60, 70} over 0..3 gives
	 * (60 + 70) / 2 = 65.0.
	 */
	public float get_avg_array(int start, int end, short array[])
	{
		float AvgHeartRate=0;
		int SumHeartRate=0;
		int CntHeartRate=0;

		for(int i=start; i<end; i++) {
			if(i>=array.length) break;
			if(array[i]!=0) {
				SumHeartRate+=array[i];
				CntHeartRate++;
			}
		}
		if(CntHeartRate!=0) {
			AvgHeartRate=(float) SumHeartRate/(float)CntHeartRate;
		}

		return AvgHeartRate;
	}

	public abstract int get_wake_up_plot(short HeartRate[], short BreathRate[], short BodyState[], short SleapPlotSignal[], int plot_index, float scale);


	/**
	 * 四舍五入+浮点转整型
	 */
	public static int DoubleChangInt(double val)
	{
		// Values in (0, 1] become 1, so any positive deduction counts as at least one point.
		// Values above 1 round half up, for example 2.5 -> 3 and 2.4 -> 2. Zero, negative values
		// and NaN match neither branch and give 0.
		int nox=0;
		if(val>0&&val<=1){
			nox=1;
		}else if (val>1){
			nox=(int) (val+0.5f);
		}
		return nox;
	}

}
