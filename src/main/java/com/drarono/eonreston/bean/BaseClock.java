/*
 * Holds one alarm as hour and minute bytes, an enable flag and a seven-slot repeat array where 1
 * marks a chosen day. It turns that into a display label, a compact weekday value through
 * SleepUtil, or a small JSON string. clone gives the copy its own repeat array, and init and the
 * one-argument constructor switch every day on.
 */
package com.drarono.eonreston.bean;

import android.content.Context;
import android.content.res.Resources;

import com.drarono.eonreston.R;
import com.drarono.eonreston.utils.SleepUtil;

import java.io.Serializable;
import java.util.Arrays;

public class BaseClock  implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    public long id;// 闹钟编号
    public byte enable;// 是否启用
    public byte hour;// 小时
    public byte minute;// 分钟
    /**
     * Slot i is labelled by entry i of R.array.arr_week, and getSelectDay treats slots 5 and 6 as
     * the weekend.
     */
    public byte[] repeat = new byte[7];

    public BaseClock() {

    }

    public BaseClock(byte hour) {
        this.hour = hour;
        for (int i = 0; i < 7; i++) {
            repeat[i] = 1;
        }
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so without the next step both clocks would share
        // one repeat array.
        BaseClock clock = (BaseClock) super.clone();
        if (clock != null) {
            clock.repeat = repeat.clone();
        }
        return clock;
    }

    /**
     * Counts the chosen days and picks a label: 7 gives everyday; 5 with slots 5 and 6 clear gives
     * workday; exactly slots 5 and 6 give weekend; none gives only_once. Otherwise the day names
     * are joined by 、 and the trailing one is removed, e.g. slots 0 and 2 give week[0]、week[2].
     */
    public String getSelectDay(Context context) {
        StringBuilder sb = new StringBuilder();
        Resources res = context.getResources();
        String[] week = res.getStringArray(R.array.arr_week);
        int lastDay = 0;
        for (int i = 0; i < 7; i++) {
            if (repeat[i] == 1) {
                lastDay++;
                sb.append(week[i] + "、");
            }
        }
        if (lastDay == 7) {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.everyday));
        } else if (lastDay == 5 && repeat[5] == 0 && repeat[6] == 0) {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.workday));
        } else if (lastDay == 2 && repeat[5] == 1 && repeat[6] == 1) {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.weekend));
        } else if (lastDay > 0) {
            int idx = sb.lastIndexOf("、");
            if (idx != -1) {
                sb.deleteCharAt(idx);
            }
        } else {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.only_once));
        }
        return sb.toString();
    }

    public byte getWeekRepeat() {
        return SleepUtil.getWeekRepeat(repeat);
    }

    /**
     * Renders a byte as 8 binary digits, e.g. 5 becomes "101", then "00000101", then [0, 0, 0, 0,
     * 0, 1, 0, 1]. A negative byte yields 32 digits that Integer.valueOf cannot parse, and a
     * NumberFormatException is thrown.
     */
    public String getWeekRepeat(byte repeat) {
        String tmp = String.format("%08d", Integer.valueOf(Integer.toBinaryString(repeat)));
        return Arrays.toString(tmp.toCharArray());
    }

    /**
     * Bytes are appended as decimal numbers, so every value appears unquoted, e.g.
     * {"flag":1,"weekday":…,"hour":7,"minute":30}.
     */
    public String getJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"flag\":").append(enable).append(",");
        sb.append("\"weekday\":").append(getWeekRepeat()).append(",");
        sb.append("\"hour\":").append(hour).append(",");
        sb.append("\"minute\":").append(minute);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BaseClock [id=" + id + ", enable=" + enable + ", hour=" + hour
                + ", minute=" + minute + ", repeat=" + Arrays.toString(repeat)
                + "]";
    }

    public void init() {
        id = 0;
        enable = 0;
        hour = 23;
        minute = 0;
        for (int i = 0; i < 7; i++) {
            repeat[i] = 1;
        }
    }

    public boolean isRepeat() {
        boolean isRepeat = false;
        for (int i = 0; i < repeat.length; i++) {
            if (repeat[i] == 1) {
                isRepeat = true;
                break;
            }
        }
        return isRepeat;
    }

    /**
     * Overloads rather than overrides Object.equals and compares only hour and minute; a null
     * clock throws NullPointerException.
     */
    public boolean equals(SmartClock clock) {
        return this.hour == clock.hour && this.minute == clock.minute;
    }

}
