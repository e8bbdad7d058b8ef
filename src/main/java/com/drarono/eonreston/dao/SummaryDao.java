/*
 * Reads and writes Summary rows, keyed by member id and record start time, through an ORMLite Dao
 * taken from the application's database helper. create skips a start time that is already stored
 * for the member. It fills year, month, week, day and week-year only for records that
 * SleepUtil.judgeNight accepts. The calendar queries below filter on those columns or on
 * year*100+unit codes built from them. Each method catches SQLException, prints it and returns
 * null, false or a possibly empty list; getDataBean also pairs each night summary with the
 * Analysis that has the same member and start time.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SummaryDao {
    /**
     * Stays null if getDao throws in the constructor; getDataBean is the only method that checks
     * for this before use.
     */
    private Dao<Summary, String> dao;

    public SummaryDao() {
        try {
            this.dao = SleepApplication.getScreenManager().getDBHelper().getDao(Summary.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setAutoCommit(boolean flag) {
        try {
            // The flag is applied to the read-write connection of the Dao's connection source,
            // which the following writes through this Dao use.
            this.dao.setAutoCommit(this.dao.getConnectionSource().getReadWriteConnection(), flag);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建数据
     */
    public void create(Summary summary) {
        // A null summary skips the duplicate check and the date filling and is passed straight to
        // dao.create.
        if (summary != null) {
            Summary summRst = queryData(summary.getMemberId(), summary.getStartTime());
            if (summRst != null) {// 数据已存在
                // An existing row with the same member and start time makes the call a no-op, so
                // repeating create for one record inserts it once.
                return;
            } else {// 数据不存在
                // judgeNight receives the record count multiplied by 60. Only when it returns true
                // are the calendar fields filled, so other records keep whatever year, month, week
                // and day they already carry.
                if (SleepUtil.judgeNight(summary.getRecordCount() * 60)) {// 晚上睡眠数据
                    // The returned array is read as year, month, week, day, week-year at indices 0
                    // to 4, derived from the start time and the record's own time zone. Month,
                    // week and day are narrowed to byte.
                    short[] dateInfo = TimeUtill.getSleepTimeInfo(summary.getStartTime(),
                            summary.getTimezone());
                    summary.setYear(dateInfo[0]);
                    summary.setMonth((byte) dateInfo[1]);
                    summary.setWeek((byte) dateInfo[2]);
                    summary.setDay((byte) dateInfo[3]);
                    summary.setWeekYear(dateInfo[4]);
                }
            }
        }
        try {
            this.dao.create(summary);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据memberId和startTime查询记录
     */
    public Summary queryData(int memberId, int startTime) {
        try {
            List<Summary> summary = this.dao.queryBuilder()
                    .where()
                    .eq("memberId", memberId)
                    .and()
                    .eq("startTime", startTime)
                    .query();
            // If several rows match, the first one returned by the query is used; no match yields
            // null.
            if (summary != null && summary.size() > 0) {
                return summary.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查找最后一晚睡眠数据
     */
    public Summary queryLastDataByStartTime(int memberId, int startTime, boolean night) {
        try {
            // Without night, the single nearest earlier record of any kind is returned. With
            // night, every earlier record is loaded newest first and the first one judgeNight
            // accepts is returned, else null. For example, if earlier records have start times 900
            // (not night) and 800 (night), night=false gives 900 and night=true gives 800.
            if (!night) {
                Summary s = this.dao.queryBuilder()
                        .orderBy("startTime", false)
                        .where()
                        .lt("startTime", startTime)
                        .and()
                        .eq("memberId", memberId)
                        .queryForFirst();
                return s;
            } else {
                List<Summary> ss = this.dao.queryBuilder()
                        .orderBy("startTime", false)
                        .where()
                        .lt("startTime", startTime)
                        .and()
                        .eq("memberId", memberId)
                        .query();
                for (Summary s : ss) {
                    if (SleepUtil.judgeNight(s.getRecordCount() * 60)) {
                        return s;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查找下一天整晚的睡眠数据
     */
    public Summary queryNextDataByStartTime(int memberId, int startTime, boolean night) {
        try {
            // Mirrors queryLastDataByStartTime with ascending order and a strictly later start
            // time, so night=true yields the nearest later record that judgeNight accepts.
            if (!night) {
                Summary s = this.dao.queryBuilder()
                        .orderBy("startTime", true)
                        .where()
                        .gt("startTime", startTime)
                        .and()
                        .eq("memberId", memberId)
                        .queryForFirst();
                return s;
            } else {
                List<Summary> ss = this.dao.queryBuilder()
                        .orderBy("startTime", true)
                        .where()
                        .gt("startTime", startTime)
                        .and()
                        .eq("memberId", memberId)
                        .query();
                for (Summary s : ss) {
                    if (SleepUtil.judgeNight(s.getRecordCount() * 60)) {
                        return s;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查找最新保存的一组数据
     */
    public Summary queryLastData(int memberId, boolean night) {
        try {
            // With night set, only rows with a positive year qualify, and create fills year only
            // for records judgeNight accepts.
            if (night) {
                return this.dao.queryBuilder()
                        .orderBy("startTime", false)
                        .where()
                        .eq("memberId", memberId)
                        .and()
                        .gt("year", 0)
                        .queryForFirst();
            } else {
                return this.dao.queryBuilder()
                        .orderBy("startTime", false)
                        .where()
                        .eq("memberId", memberId)
                        .queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据年、周获取一周被使用记录
     */
    public List<Summary> getSummarysByYearAndWeek(int year, int week, int memberId) {
        try {
            // Matching weekYear rather than year keeps a week whose days fall in two calendar
            // years under a single week-year.
            QueryBuilder<Summary, String> queryBuilder = this.dao.queryBuilder();
            queryBuilder.where()
                    .eq("weekYear", year)
                    .and()
                    .eq("week", week)
                    .and()
                    .eq("memberId", memberId);
            queryBuilder.orderBy("startTime", true);
            List<Summary> summarys = queryBuilder.query();
            // Keeps one summary per day number. Each pair with the same day loses the one with
            // fewer records, and on a tie the earlier one is dropped. For example, two day-5
            // records with counts 300 and 420 leave only the 420 one. Dropped entries are first
            // set to null so that indexes stay stable during the comparison.
            for (int i = 0; i < summarys.size(); i++) {
                Summary sumx = summarys.get(i);
                if (sumx == null) {
                    continue;
                }
                for (int j = i + 1; j < summarys.size(); j++) {
                    Summary sumy = summarys.get(j);
                    if (sumy == null) {
                        continue;
                    }
                    if (sumx.getDay() == sumy.getDay()) {// 相同日期
                        if (sumx.getRecordCount() > sumy.getRecordCount()) {
                            summarys.set(j, null);
                        } else {
                            summarys.set(i, null);
                        }
                    }
                }
            }
            // Removes the nulled entries; k-- re-checks the same index after remove shifts the
            // later elements left.
            for (int k = 0; k < summarys.size(); k++) {
                if (summarys.get(k) == null) {
                    summarys.remove(k);
                    k--;
                }
            }
            return summarys;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 目前有被使用记录的周
     */
    public List<Integer> getWeekWithData(int year, int memberId) {
        List<Integer> weeks = new ArrayList<Integer>();
        try {
            // Values are concatenated into the raw SQL. Each distinct week is returned as
            // year*100+week, so week 7 of year Y becomes Y*100+7.
            GenericRawResults<String[]> rawResults = this.dao.queryRaw("select distinct week from "
                    + Summary.class.getSimpleName() + " where weekYear = " + year
                    + " and memberId = " + memberId);
            List<String[]> str = rawResults.getResults();
            for (int i = 0; i < str.size(); i++) {
                String[] temp = str.get(i);
                for (String s : temp) {
                    weeks.add(year * 100 + Integer.parseInt(s));
                }
            }
            return weeks;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return weeks;
    }

    /**
     * 目前有被使用记录的月
     */
    public List<Integer> getMonthWithData(int year, int memberId) {
        List<Integer> month = new ArrayList<Integer>();
        try {
            // Same coding as getWeekWithData but filtered on year instead of weekYear, so month 3
            // of year Y becomes Y*100+3.
            GenericRawResults<String[]> rawResults = this.dao
                    .queryRaw("select distinct month from "
                            + Summary.class.getSimpleName()
                            + " where year = "
                            + year
                            + " and memberId = "
                            + memberId);
            List<String[]> str = rawResults.getResults();
            for (int i = 0; i < str.size(); i++) {
                String[] temp = str.get(i);
                for (String s : temp) {
                    month.add(year * 100 + Integer.parseInt(s));
                }
            }
            return month;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return month;
    }

    /**
     * 查询最后月记录带有yyyyMM
     */
    public List<Integer> getLastMonthData(int memberId) {
        List<Integer> month = new ArrayList<Integer>();
        try {
            GenericRawResults<String[]> rawResults = this.dao
                    .queryRaw("SELECT distinct year,month FROM summary where memberId = " + memberId
                            + " ORDER BY year DESC, month DESC ");
            List<String[]> str = null;
            if (rawResults != null) {
                str = rawResults.getResults();
            }

            int size = str == null ? 0 : str.size();
            if (size > 0) {
                String[] y = str.get(0);
                for (String m : y) {
                    int tempM = Integer.valueOf(m);
                    if (tempM > 0)
                        month.add(tempM);
                }
            }
            return month;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return month;
    }

    public List<DayServer.DataBean> getDataBean(int year, int month, int memberId) {
        List<DayServer.DataBean> dataBeans = new ArrayList<DayServer.DataBean>();
        // Returns an empty list when the Dao could not be obtained in the constructor.
        if (this.dao != null) {
            try {
                List<Summary> summarys = this.dao
                        .queryBuilder()
                        .orderBy("startTime", true)
                        .where()
                        .eq("year", year)
                        .and()
                        .eq("month", month)
                        .and()
                        .eq("memberId", memberId)
                        .query();
                if (summarys != null && summarys.size() > 0) {
                    AnalysisDao analysisDao = new AnalysisDao();
                    for (Summary s : summarys) {
                        // Only night summaries become beans. Each one's id is overwritten in
                        // memory with its day number; nothing is written back to the table here.
                        if (SleepUtil.judgeNight(s.getRecordCount() * 60)) {
                            DayServer.DataBean bean = new DayServer.DataBean();
                            s.setId(s.getDay());
                            bean.setSumm(s);
                            // One Analysis lookup per summary, by member and the same start time;
                            // the bean carries null if none is stored.
                            Analysis analy = analysisDao.queryData(memberId, s.getStartTime());
                            bean.setAnaly(analy);
                            dataBeans.add(bean);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dataBeans;
    }

    public List<Summary> getAllSummary(int memberId) {
        // Unlike most list queries here, returns null rather than an empty list when the query
        // fails.
        List<Summary> summarys = null;
        try {
            summarys = this.dao.queryBuilder()
                    .orderBy("startTime", true)
                    .where()
                    .eq("memberId", memberId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return summarys;
    }

    /**
     * 查询指定时间范围内是否有睡眠数据（包含周）
     * 
     * @return false--无数据;true-有数据
     */
    public boolean queryWeekBetweenArgs(int begin, int end, int memberId) {
        // Both bounds are exclusive: with begin Y*100+5 and end Y*100+8, only weeks 6 and 7 of
        // week-year Y are counted. The method returns true when the count is positive. The square
        // brackets quote column names for SQLite.
        String sql = "select count(*) from Summary as a where a.[weekYear]*100+a.[week] > "
                + begin + " and a.[weekYear]*100+a.[week]< " + end + " and memberId=" + memberId;
        try {
            GenericRawResults<String[]> rawResults = this.dao.queryRaw(sql);
            List<String[]> str = null;
            if (rawResults != null) {
                str = rawResults.getResults();
            }

            int size = str == null ? 0 : str.size();
            if (size > 0) {
                int param = Integer.parseInt(str.get(0)[0]);
                if (param > 0) {
                    return true;
                } else
                    return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询指定时间范围内是否有睡眠数据（包含月）
     * 
     * @return false-无数据;true-有数据
     */
    public boolean queryMonthBetweenArgs(int begin, int end, int memberId) {
        // Same exclusive-range count as queryWeekBetweenArgs, using year*100+month instead of
        // week-year and week.
        String sql = "select count(*) from Summary as a where a.[year]*100+a.[month] > " + begin
                + " and a.[year]*100+a.[month]< " + end + " and a.memberId=" + memberId;
        try {
            GenericRawResults<String[]> rawResults = this.dao.queryRaw(sql);
            List<String[]> str = null;
            if (rawResults != null) {
                str = rawResults.getResults();
            }

            int size = str == null ? 0 : str.size();
            if (size > 0) {
                int param = Integer.parseInt(str.get(0)[0]);
                SleepLog.e(getClass(), "queryMonthBetweenArgs:" + param);
                if (param > 0) {
                    return true;
                } else
                    return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查找本地存在的数据
     */
    public List<Integer> queryExitDataOfDate(int memberId, boolean isWeek) {
        // Returns distinct year*100+week or year*100+month codes in ascending order. Codes that
        // are not positive, such as rows without filled calendar fields, are skipped.
        StringBuilder sql = new StringBuilder();
        if (isWeek) {
            sql.append("select distinct  weekYear*100+week from Summary where memberId = "
                    + memberId + " order by weekYear*100+ week");
        } else {
            sql.append("select distinct  year*100+month from Summary where memberId = " + memberId
                    + " order by year*100+ month");
        }
        List<Integer> params = new ArrayList<Integer>();
        try {
            GenericRawResults<String[]> rawResults = this.dao.queryRaw(sql.toString());
            List<String[]> str = null;
            if (rawResults != null) {
                str = rawResults.getResults();
            }

            int size = str == null ? 0 : str.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    int y = Integer.valueOf(str.get(i)[0]);
                    if (y > 0)
                        params.add(y);
                }
            }
            return params;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return params;
    }
}
