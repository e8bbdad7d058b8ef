/*
 * Returns to the splash screen. The no-argument form does so only when the application has no
 * device server, and it needs FLAG_ACTIVITY_NEW_TASK because it starts from the application
 * context. The other form always starts it from the given context.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.content.Intent;

import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.ui.SplashActivity;

public class RamRecallUtil {
	public static void jump2SplashActivity(){
		if(SleepApplication.getScreenManager().getDeviceServer()==null){
			Intent in = new Intent(SleepApplication.getScreenManager(), SplashActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SleepApplication.getScreenManager().startActivity(in);
		}
	}

	public static void jump2SplashActivity(Context context){
		Intent in = new Intent(context, SplashActivity.class);
		context.startActivity(in);
	}
}
