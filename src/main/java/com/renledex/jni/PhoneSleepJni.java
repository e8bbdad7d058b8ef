/*
 * Drives a native sleep algorithm through its single entry point, phoneSleep, and picks the
 * operation with Flag_Control: 1 in initMemory, 0 in freeMemory and 3 in SleepOver. freeMemory
 * also stamps startTime, and SleepOver sends the time elapsed since that stamp, so freeMemory has
 * to run first for that elapsed value to cover the session. SleepOver keeps the returned result in
 * out, which SleepCountTime and getSleepResult read.
 */
package com.renledex.jni;

import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;

public class PhoneSleepJni {
    static {
        // Loads the native library behind phoneSleep when the class is first initialised; if the
        // library is absent, class initialisation fails.
        System.loadLibrary("Algorithm_ACT");
    }

    public static final byte STATUS_TEST = 5;
    public static final byte STATUS_SLEEP = 2;
    /**
     * SleepCountTime reports monitored times below this value (10) as -1.
     */
    private final byte minRealTime =10;
    private byte appState = STATUS_SLEEP;
    private short AlartBegin=0;
    private Algorithm_OUT_ACT out;
    private int startTime=0;
    
    
    public int getStartTime() {
		return startTime;
	}


	public byte getAppState() {
		return appState;
	}


	public void setAppState(byte appState) {
		this.appState = appState;
	}


	native public Algorithm_OUT_ACT phoneSleep(Algorithm_IN_ACT in);



    public void initMemory(){
    	Algorithm_IN_ACT in = new Algorithm_IN_ACT();
        in.Flag_Control = 1; //开始睡眠
        in.X_Data = 0;
        in.Y_Data = 0;
        in.Z_Data = 0;
        phoneSleep(in);
        AlartBegin=0;
    }
    
    public void freeMemory(){
    	Algorithm_IN_ACT in = new Algorithm_IN_ACT();
    	in.Flag_Control=0;
    	in.X_Data = 0;
        in.Y_Data = 0;
        in.Z_Data = 0;
         phoneSleep(in);
         startTime=TimeUtill.getCurrentTimeInt();
     }

    public void SleepOver() {
    	Algorithm_IN_ACT in = new Algorithm_IN_ACT();
    	  in.Flag_Control=3;
    	  in.X_Data = 0;
          in.Y_Data = 0;
          in.Z_Data = 0;
          TraceLog.LogAction(TraceLog.StopSleep, TimeUtill.getCurrentTimeInt());//停止位置
          SleepLog.e(this.getClass(), "起床：beginTime:"+startTime+",endTime"+TimeUtill.getCurrentTimeInt());
          in.Calib_MonSec=TimeUtill.getCurrentTimeInt()-startTime;
          out= phoneSleep(in);
 	      SleepLog.e(this.getClass(), "测试睡眠的时长:"+out.Total_Monitor_Time);
 	      TraceLog.LogAction(TraceLog.StopSleepSuccess, out.Total_Monitor_Time);
          // A missing Sleep_State, or one whose first entry is above zero, marks the result
          // invalid with -1. getSleepResult then returns null and SleepCountTime returns -1.
          if(out.Sleep_State==null||(out.Sleep_State.length>0&&out.Sleep_State[0]>0)){
        	  out.Total_Monitor_Time=-1;
        	  TraceLog.LogAction(TraceLog.StopSleepSuccess, -1);//停止位置
        	  
          }
    }

    /**
     * Monitored time of the last result, or -1 when there is none or it is below minRealTime.
     */
    public int SleepCountTime() {
        return out!=null&&out.Total_Monitor_Time>=minRealTime ? out.Total_Monitor_Time : -1;
    }

    public Algorithm_OUT_ACT getSleepResult() {
        // This only rejects -1, unlike SleepCountTime. A result with 5 monitored units is still
        // returned here, even though SleepCountTime reports -1 for it.
        return out!=null&&out.getTotal_Monitor_Time()!=-1?out:null;
    }


	public short getAlartBegin() {
		return AlartBegin;
	}


	public void setAlartBegin(short alartBegin) {
		AlartBegin = alartBegin;
	}
    
    
}
