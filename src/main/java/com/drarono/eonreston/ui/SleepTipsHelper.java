/*
 * Supplies sleep tip strings from the app's resources. getRandomSleepTip picks a tip category at
 * random and then a random entry from it. getRestOnSleepTip returns one of two exit messages,
 * depending on whether the first clock in GlobalInfo.clocks counts as valid at the current time.
 */
package com.drarono.eonreston.ui;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.utils.GlobalInfo;

public class SleepTipsHelper {
	
	public static String getRandomSleepTip(){
		double random = Math.random()*100;
		// The random value is truncated to 0..99, and its value mod 4 picks a category. Cases 2
		// and default both use the heart array, so heart tips are chosen about half the time.
		int randomSeed =(int) random%100; 
		String[] strs;
		switch (randomSeed%4) {
		case 0:
			strs= SleepApplication.getScreenManager().getResources().getStringArray(R.array.tip_sleep_eat);
			break;
		case 1:
			strs= SleepApplication.getScreenManager().getResources().getStringArray(R.array.tip_sleep_environment);
			break;
		case 2:
			strs= SleepApplication.getScreenManager().getResources().getStringArray(R.array.tip_sleep_heart);
			break;
		default:
			strs= SleepApplication.getScreenManager().getResources().getStringArray(R.array.tip_sleep_heart);
			break;
		}
		random = (Math.random()*100);
		randomSeed = (int) random%100;
		// The entry index is taken mod the array length, for example 57 with five entries gives
		// index 2, so the chosen array must not be empty.
		randomSeed = randomSeed%strs.length;
		return strs[randomSeed];
	}
	
	public static String getRestOnSleepTip(){
        // With no clocks the value stays null and is still passed to isValidClock.
        SmartClock clock = null;
        if(GlobalInfo.clocks.size()>0){
          clock = GlobalInfo.clocks.get(0);
        }
        if(ClockHelper.isValidClock(clock,System.currentTimeMillis())){
            return SleepApplication.getScreenManager().getResources().getString(R.string.appCanExit2);
        }
        return SleepApplication.getScreenManager().getResources().getString(R.string.appCanExit1);
	}
}
