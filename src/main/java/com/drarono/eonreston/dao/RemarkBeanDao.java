/*
 * Saves and reads RemarkBean rows through an ORMLite Dao. insert attaches the member id and then
 * either creates a row or updates the one with the same start time. queryByStartTime never returns
 * null: when nothing matches or the query fails, it returns a new bean holding only the start
 * time.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.RemarkBean;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.SleepLog;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class RemarkBeanDao {
	private Dao<RemarkBean, String> dao;
	public RemarkBeanDao(){
		try {
			 dao = SleepApplication.getScreenManager().getDBHelper().getDao(RemarkBean.class);
		} catch (SQLException e) {
			dao=null;
		}
	}
	public void insert(RemarkBean bean,int memberNo){
		bean.setMemberId(memberNo);
		try {
			// The lookup uses the current user's member id from the application, not memberNo. A
			// placeholder bean has no remark, so in that case a new row is created.
			RemarkBean re=queryByStartTime(bean.getStartTime());
			if(re.getRemark()==null){
				dao.create(bean);
			}else{
				bean.setId(re.getId());
				int result=dao.update(bean);
				SleepLog.e("插入数据为："+result);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Filters on state only, across all members, and returns null on a query error.
	 */
	public List<RemarkBean> queryByState(byte state){
		List<RemarkBean> list = null;
		try {
			list = dao.queryBuilder().where().eq("state", state).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	public RemarkBean queryByStartTime(int startTime){
		List<RemarkBean> list = null;
		RemarkBean bean=null;
		try {
			list = dao.queryBuilder().where().eq("startTime", startTime).and().eq("memberId", SleepApplication.getScreenManager().getCurrentUserMemberID()).query();
			if(list!=null&&list.size()>0){
				SleepLog.e("获取成功"+list.get(0).getRemark()+",等级："+list.get(0).getLevel());
				bean= list.get(0);
			}else{
				bean=new RemarkBean();
				bean.setStartTime(startTime);
			}
		} catch (SQLException e) {
			bean=new RemarkBean();
			bean.setStartTime(startTime);
		}
		return bean;
	}

}
