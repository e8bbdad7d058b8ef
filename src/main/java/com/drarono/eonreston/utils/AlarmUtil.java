/*
 * Decides from the first stored clock whether the current time falls inside its alarm window. init
 * caches the alarm as seconds after midnight and the window as seconds, and alarmTime and
 * connTimeCome compare today's weekday and time against them. connTimeCome also counts reconnect
 * triggers, up to five, for an OnlyNoxServer device, so init should run first because it also
 * resets that count.
 */
package com.drarono.eonreston.utils;

import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.server.DeviceServer;
import com.drarono.eonreston.server.impl.OnlyNoxServer;
import com.drarono.eonreston.ui.SleepApplication;

import java.util.Calendar;

public class AlarmUtil {
    /**
     * Starts at -1, and stays -1 if init finds no enabled clock, which makes both checks return
     * false.
     */
    private int alarmTime = -1;
    private short alarmRange = -1;

    private int connRetryTime;

    private SmartClock clock;

    //初始化
    public void init() {
        if (GlobalInfo.clocks.size()>0) {
            clock = GlobalInfo.clocks.get(0);
            if (clock.enable == 1) {
                // Example: 7:30 gives 7*3600 + 30*60 = 27000 seconds.
                alarmTime = clock.hour * 3600 + clock.minute * 60;
                // Minutes become seconds, narrowed to short; 15 minutes gives 900.
                alarmRange = (short) (clock.remindTimeRange*60);
            }
        }
        connRetryTime = 0;
    }

    //开始睡眠
    public void beginSleep(boolean isBegin) {
        if (isBegin) {
            int readTime = GlobalInfo.sleepConfig.continueTime;
        }
    }

    public short getAlarmRangeTime(){
        return alarmRange;
    }

    //闹钟来临
    public boolean alarmTime() {
        // The clock is re-read on each call, but alarmTime and alarmRange keep the values cached
        // by init.
        if (GlobalInfo.clocks.size()>0)
            clock = GlobalInfo.clocks.get(0);
        else
            clock = null;
        if (alarmTime < 0 || clock == null || clock.enable == 0)
            return false;
        Calendar calendar = TimeUtill.getCalendar(-100);
        // Calendar counts Sunday as 1, so this maps Monday..Saturday to 1..6 and Sunday to 7, and
        // repeat is indexed Monday=0 through Sunday=6.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0)
            day = 7;
        if(clock.repeat[day-1] != 1)
            return false;
        // Seconds are dropped, so the check works at minute resolution.
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
        int h = alarmTime - time;
        // Matches from alarmRange seconds before the alarm through the alarm minute; with 27000
        // and 900, 06:45 (h=900) through 07:30 (h=0) return true.
        if (h >= 0 && h <= alarmRange) {
            return true;
        }
        return false;
    }

    /**
     * 提前5分钟唤醒设备定时器
     */
    public boolean connTimeCome(){
        // Uses the clock last set by init or alarmTime rather than re-reading the list.
        if (alarmTime < 0 || clock == null || clock.enable == 0)
            return false;
        Calendar calendar = TimeUtill.getCalendar(-100);
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0)
            day = 7;
        if(clock.repeat[day-1] != 1)
            return false;
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
        int h = alarmTime - time;
        int delay = 5 * 60;//之前响闹钟时间5分钟
        // Opens five minutes before the alarm window and excludes the alarm minute itself (h > 0);
        // with range 900 it starts 1200 seconds early.
        if (h > 0 && h <=alarmRange + delay) {
            if (connRetryTime < 5) {
                DeviceServer ds = SleepApplication.getScreenManager().getDeviceServer();
                if (ds != null && ds instanceof OnlyNoxServer) {
                    // Counts and returns true only while the connection state is neither 65 nor
                    // 66; after five true results it returns false until init resets the count.
                    if(ds.getbConnState() != 65 && ds.getbConnState() != 66){
                        connRetryTime++;
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
