/*
 * Tracks, per member, which daily, weekly and monthly reports have been viewed, in the private
 * ReportNewUtils preferences file, and answers whether newer report data exists. Week and month
 * periods are encoded as infos[0]*100 plus the week or month from TimeUtill.getCurrentTimeInfo.
 * The setters only move a stored value forward, and the week and month setters keep it below the
 * current period. The judge methods compare these stored values with data read through SummaryDao.
 */
package com.drarono.eonreston.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.utils.TimeUtill;

public class ReportNewUtils {
    private SharedPreferences sp;
    /**
     * Keys are the prefix followed directly by the member id, for example WeekReportRemark7.
     */
    public String WeekReportRemark = "WeekReportRemark";//记录上次周报告的提醒
    public String MonthReportRemark = "MonthReportRemark";//记录上次月报告的提醒
    public String DayReportRemark = "DayReportRemark";//记录上次日报告的提醒

    public ReportNewUtils(Context context) {
        sp = context.getSharedPreferences("ReportNewUtils", Context.MODE_PRIVATE);
    }

    public void clearData() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 设置用户最后查看的周报告时间
     *
     * @param endTime
     */
    public void setLookWeekReportRemark(int memberId, int endTime) {
        int startTime = getLookWeekReportRemark(memberId);
        short[] infos = TimeUtill.getCurrentTimeInfo();
        int currentTime = infos[0] * 100 + infos[2];
        // Capping at the period before the current one keeps the current week reported as new. For
        // example, with a current code of 512 and an endTime of 512, the value 511 is stored if
        // the stored value is below 511.
        if(endTime>=currentTime){
            endTime=currentTime-1;
        }
        if (startTime < endTime) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(WeekReportRemark + memberId, endTime);
            editor.commit();
        }
    }

    /**
     * 设置用户最后查看的月报告时间
     *
     * @param endTime
     */
    public void setLookMonthReportRemark(int memberId, int endTime) {
        int startTime = getLookMonthReportRemark(memberId);
        short[] infos = TimeUtill.getCurrentTimeInfo();
        // Uses the same scheme for months, with infos[1] as the second part of the code.
        int currentTime = infos[0] * 100 + infos[1];
        if(endTime>=currentTime){
            endTime=currentTime-1;
        }
        if (startTime < endTime) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(MonthReportRemark + memberId, endTime);
            editor.commit();
        }
    }

    public void setLookDayReportRemark(int memberId, int endTime) {
        int startTime = getLookDayReportRemark(memberId);
        // There is no cap here: any endTime greater than the stored value, which starts at 0, is
        // written.
        if (startTime < endTime) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(DayReportRemark + memberId, endTime);
            editor.commit();
        }
    }

    public int getLookDayReportRemark(int memberId) {
        return sp.getInt(DayReportRemark + memberId, 0);
    }

    /**
     * 指定用户的周报告时间
     *
     * @param memberId
     */
    public int getLookWeekReportRemark(int memberId) {
        return sp.getInt(WeekReportRemark + memberId, 0);
    }

    /**
     * 指定用户的月报告时间
     *
     * @param memberId
     */
    public int getLookMonthReportRemark(int memberId) {
        return sp.getInt(MonthReportRemark + memberId, 0);
    }

    public boolean judgeDayNew(int memberId) {
        SummaryDao dao = new SummaryDao();
        Summary summ = dao.queryLastData(memberId,false);//最后的时间
        //最后的时间大于记录的查看时间就要提示最新的
        int lookTime = getLookDayReportRemark(memberId);//查看时间
        // A missing summary means there is nothing new.
        return summ != null && lookTime < summ.getStartTime();
    }

    public boolean judgeNew(int memberId) {
        //判断周报告、月报告是否有新的
        boolean weekBoolean = judgeWeekNew(memberId);
        boolean monthBoolean = judgeMonthNew(memberId);
        return weekBoolean || monthBoolean;
    }

    public boolean judgeWeekNew(int memberId) {
        short[] infos = TimeUtill.getCurrentTimeInfo();
        int currentWeek = infos[0] * 100 + infos[2];
        SummaryDao dao = new SummaryDao();
        //上次查看的周与本周之间是否有数据
        boolean weekBoolean = dao.queryWeekBetweenArgs(getLookWeekReportRemark(memberId),currentWeek,memberId);
        return weekBoolean;
    }

    public boolean judgeMonthNew(int memberId) {
        short[] infos = TimeUtill.getCurrentTimeInfo();
        int currentMonth = infos[0] * 100 + infos[1];
        SummaryDao dao = new SummaryDao();
        //上次查看的月与本月之间是否有数据
        boolean monthBoolean = dao.queryMonthBetweenArgs(getLookMonthReportRemark(memberId),currentMonth,memberId);
        return monthBoolean;
    }

    public void lookOver(int memberId) {
        //获取到上周的时间、上月的时间
        short[] infos = TimeUtill.getCurrentTimeInfo();
        // Steps back one week and then one month. For example, infos values 5, 3 and 9 give week
        // code 508 and month code 502.
        if (infos[2] == 1) {
            infos[2] = 60;//最大最后一周
            infos[0]--;
            infos[1] = 12;
        } else {
            infos[2]--;
        }
        int currentWeek = infos[0] * 100 + infos[2];
        // January rolls back to month 12 of the previous infos[0].
        if (infos[1] == 1) {
            infos[0]--;
            infos[1] = 12;
        } else {
            infos[1]--;
        }
        int currentMonth = infos[0] * 100 + infos[1];
        // The setters still cap these codes below the current period and write them only if they
        // exceed the stored values.
        setLookMonthReportRemark(memberId, currentMonth);
        setLookWeekReportRemark(memberId, currentWeek);
    }

    /**
     * 查看过后记录已经查看过的时间
     *
     * @param memberId
     * @param lookTime
     * @param isWeek
     */
    public void lookOver(int memberId, int lookTime, boolean isWeek) {
        // Routes lookTime to the week or month setter, so lookTime must use the matching code
        // format.
        if (isWeek) {
            setLookWeekReportRemark(memberId, lookTime);
        } else {
            setLookMonthReportRemark(memberId, lookTime);
        }
    }
}
