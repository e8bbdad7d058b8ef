/*
 * Holds the sleep analysis returned by the native phoneSleep call. Its fields are package-private,
 * so PhoneSleepJni reads and rewrites them directly, while other code reads them through the
 * getters. setTest fills a fixed sample in place of native output: 300 monitored units, a
 * repeating Sleep_State pattern, and all seven Deduct_Point fields set to 10. The percentages,
 * score, wake counts and flags keep their default of zero.
 */
package com.renledex.jni;

public class Algorithm_OUT_ACT {
	short Flag_Sleep_Music;           
	short Flag_Alarm_Clock;           
	short Flag_Placement_TestTip;     
	short Total_Monitor_Time;         
	short Total_Sleep_Time;           
	double Sleep_Efficient;           
	short Sleep_Onset_Latency;        
	short Wake_After_Sleep_Onset;     
	/**
	 * These are per-unit arrays. PhoneSleepJni treats a null Sleep_State, or one whose first entry
	 * is above zero, as an invalid result.
	 */
	short Sleep_State[];           
	short Motion_State[];        
	short Wake_Pecentage;             
	short Light_Sleep_Pecentage;      
	short Trans_Sleep_Pecentage;      
	short Deep_Sleep_Pecentage;       
	short Wake_Times;                 
	short Sleep_Score;                
	short Deduct_Point01;
	short Deduct_Point02;                           
	short Deduct_Point03;          
	short Deduct_Point04;           
	short Deduct_Point05;            
	short Deduct_Point06;           
	short Motion_Distribution;      
	short Deduct_Point07;   
	
	
	public void setTest(){
		Total_Monitor_Time=300;
		Total_Sleep_Time=240;         
		Sleep_Efficient=40;          
		Sleep_Onset_Latency=30;       
		// Both arrays are sized after Total_Monitor_Time is set, so each gets 300 entries;
		// Motion_State stays all zero.
		Sleep_State=new short[Total_Monitor_Time];
		Motion_State=new short[Total_Monitor_Time];
		// Each run of 60 entries shares one value, cycling 0 to 3. For example, index 130 gives
		// 130/60 = 2 and 2 % 4 = 2, and index 250 gives 250/60 = 4 and 4 % 4 = 0.
		for(int i=0;i<Sleep_State.length;i++){
			Sleep_State[i]=(short)(i/60);
			Sleep_State[i]=(short)(Sleep_State[i]%4);
		}
		Deduct_Point01=10;
		Deduct_Point02=10;
		Deduct_Point03=10;
		Deduct_Point04=10;
		Deduct_Point05=10;
		Deduct_Point06=10;
		Deduct_Point07=10;
		
	}


	public short getFlag_Sleep_Music() {
		return Flag_Sleep_Music;
	}


	public short getFlag_Alarm_Clock() {
		return Flag_Alarm_Clock;
	}


	public short getFlag_Placement_TestTip() {
		return Flag_Placement_TestTip;
	}


	public short getTotal_Monitor_Time() {
		return Total_Monitor_Time;
	}


	public short getTotal_Sleep_Time() {
		return Total_Sleep_Time;
	}


	public double getSleep_Efficient() {
		return Sleep_Efficient;
	}


	public short getSleep_Onset_Latency() {
		return Sleep_Onset_Latency;
	}


	public short getWake_After_Sleep_Onset() {
		return Wake_After_Sleep_Onset;
	}


	public short[] getSleep_State() {
		return Sleep_State;
	}


	public short[] getMotion_State() {
		return Motion_State;
	}


	public short getWake_Pecentage() {
		return Wake_Pecentage;
	}


	public short getLight_Sleep_Pecentage() {
		return Light_Sleep_Pecentage;
	}


	public short getTrans_Sleep_Pecentage() {
		return Trans_Sleep_Pecentage;
	}


	public short getDeep_Sleep_Pecentage() {
		return Deep_Sleep_Pecentage;
	}


	public short getWake_Times() {
		return Wake_Times;
	}


	public short getSleep_Score() {
		return Sleep_Score;
	}


	public short getDeduct_Point01() {
		return Deduct_Point01;
	}


	public short getDeduct_Point02() {
		return Deduct_Point02;
	}


	public short getDeduct_Point03() {
		return Deduct_Point03;
	}


	public short getDeduct_Point04() {
		return Deduct_Point04;
	}


	public short getDeduct_Point05() {
		return Deduct_Point05;
	}


	public short getDeduct_Point06() {
		return Deduct_Point06;
	}


	public short getMotion_Distribution() {
		return Motion_Distribution;
	}


	public short getDeduct_Point07() {
		return Deduct_Point07;
	}



	
	
}
