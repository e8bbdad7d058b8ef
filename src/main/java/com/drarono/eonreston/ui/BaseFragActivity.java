/*
 * FragmentActivity version of BaseActivity's splash fallback. When igoneRom is set and the screen
 * manager has no DeviceServer, doIgoneRom opens the splash screen on create and on every resume,
 * without finishing this activity. start2SplashAcitivty records trace code 2004 after jumping.
 */
package com.drarono.eonreston.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.drarono.eonreston.ui.help.RamRecallUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.drarono.eonreston.utils.TraceLog;

public class BaseFragActivity extends FragmentActivity {
	private boolean igoneRom = false; 
	public void igoneRom(boolean igoneRom) {
		this.igoneRom = igoneRom; 
	}

	private  void doIgoneRom() {
		if (igoneRom) { 
			if (SleepApplication.getScreenManager().getDeviceServer() == null) {
				start2SplashAcitivty(false); 
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doIgoneRom();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doIgoneRom();
	}

	public void start2SplashAcitivty(boolean needFinishCurrentActivty) {
		RamRecallUtil.jump2SplashActivity(this);
		if (needFinishCurrentActivty) {
			finish();
		}
		TraceLog.ThreadRemarkAction((short) 2004,
				TimeUtill.getCurrentTimeInt());
	}
}
