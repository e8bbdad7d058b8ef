/*
 * Saves and reads Detail rows through an ORMLite Dao taken from the application's database helper.
 * create stamps date fields derived from the start time, then inserts or updates by member id and
 * start time. Reads pass each row through Detail2Detail, which rebuilds the object from its
 * saveInfo text. Callers therefore get the parsed object rather than the raw row.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.TimeUtill;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DetailDao {
	private Dao<Detail, String> dao;
	public  DetailDao() {
		try {
			dao=SleepApplication.getScreenManager().getDBHelper().getDao(Detail.class);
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
	/**
	 * 插入数据
	 */
	public void create(Detail details,float timeZone) throws SQLException{
		// Date fields are set before the lookup, so the insert and the update both carry them.
		short[]  args=TimeUtill.getSleepTimeInfo(details.getStartTime(),timeZone);
		details.setYear(args[0]);
		details.setMonth((byte) args[1]);
		details.setWeek((byte) args[2]);
		details.setWeekYear(args[4]);
		Detail de=queryData(details.getMemberId(), details.getStartTime());
		// Matching on member and start time keeps one row per session; a match is updated under
		// its own id.
		if(de==null){
			dao.create(details);
		}else{
			details.setId(de.getId());
			dao.update(details);
		}
	}
	/**
	 *按会员ID、开始时间查询详情数据
	 */
	public Detail queryData(int uid,int startTime){
		if(startTime==1446811479){
			System.out.println("1446811479");
		}
		Detail detail = null;
		// Up to three attempts are made. After each miss, including the last one and any failed
		// query, the thread sleeps 200 ms, so a row that is not found blocks the caller for about
		// 600 ms.
		for (int i = 0; i < 3; i++) {	
			try {
				List<Detail>list= dao.queryBuilder().where().eq("memberId", uid).and().eq("startTime", startTime).query();
				
				if(list!=null&&list.size()>0){
					detail = list.get(0);
					// The returned object is the one parsed from saveInfo, with the row's id,
					// member and date fields copied back.
					detail=Detail2Detail(detail);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (detail != null) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return detail;
	}
	public Detail Detail2Detail(Detail de){
		Detail detail=de.parseJson(de.getSaveInfo());
		detail.setId(de.getId());
		detail.setMemberId(de.getMemberId());
		detail.setMonth(de.getMonth());
		detail.setWeek(de.getWeek());
		detail.setStartTime(de.getStartTime());
		detail.setYear(de.getYear());
		detail.setWeekYear(de.getWeekYear());
		return detail;
	}
	/**按周查询
	 * @param year
	 * @param week
	 * @param uid
	 * @return
	 */
	public List<Detail> queryWeekData(int year,int week,int uid){
		try {
			// Each element is replaced in place with its parsed form; on a query error the method
			// returns null.
			List<Detail> lst= dao.queryBuilder().where().eq("weekYear", year).and().eq("week", week).and().eq("memberId", uid).query();
			if(lst!=null){
				for (int i = 0; i < lst.size(); i++) {
					lst.set(i, Detail2Detail(lst.get(i)));
				}
			}
			return lst;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
