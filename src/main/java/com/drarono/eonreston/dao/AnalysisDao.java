/*
 * Stores Analysis rows through an ORMLite Dao taken from the application's database helper, with
 * member id and start time identifying a row. create fills the year, month, week and week-year
 * fields from the start time and time zone, then inserts or updates. The week and month queries
 * filter on those same fields, so create and the queries must agree on which field holds which
 * value.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.TimeUtill;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class AnalysisDao {
	private Dao<Analysis, String> dao;
	public AnalysisDao() {
		// If getDao throws, the error is only printed and dao stays null.
		try {
			dao=SleepApplication.getScreenManager().getDBHelper().getDao(Analysis.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置自动提交 true 设置自动提交 false 禁止自动提交
	 */
	public void setAutoCommit(boolean isAutoCommit){
		try {
			dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(), isAutoCommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void create(Analysis analsys,float timeZone) throws SQLException{
		//如果存在该数据就更新
		Analysis analy=queryData(analsys.getMemberId(),analsys.getStartTime());
		// Index 3 of the returned array is not stored here, and weekYear comes from index 4.
		short[]  args=TimeUtill.getSleepTimeInfo(analsys.getStartTime(),timeZone);
		analsys.setYear(args[0]);
		analsys.setMonth((byte) args[1]);
		analsys.setWeek((byte) args[2]);
		analsys.setWeekYear(args[4]);
		// An existing row for the same member and start time is overwritten under its id, so no
		// duplicate row is created.
		if(analy==null){
			dao.create(analsys);
		}else{
			analsys.setId(analy.getId());
			dao.update(analsys);
		}
	}
	/**
	 * Returns the first match or null; a query error is printed and also yields null.
	 */
	public Analysis queryData(int uid,int startTime){
		try {
			List<Analysis>list= dao.queryBuilder().where().eq("memberId", uid).and().eq("startTime", startTime).query();
			if(list!=null&&list.size()>0){
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**按周查询
	 * @param year
	 * @param week
	 * @param uid
	 * @return
	 */
	public List<Analysis> queryWeekData(int year,int week,int uid){
		// Stays null when the query fails, so callers then get null rather than an empty list.
		List<Analysis>list=null;
		try {
			list = dao.queryBuilder().where().eq("memberId", uid).and().eq("weekYear", year).and().eq("week", week).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	/**按月份查询
	 * @param year
	 * @param month
	 * @param uid
	 * @return
	 */
	public List<Analysis> queryMonthData(int year,int month,int uid){
		List<Analysis> list=null;
		try {
			list = dao.queryBuilder().where().eq("memberId", uid).and().eq("year", year).and().eq("month", month).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	

}
