/*
 * Runs on its own thread. When timeFormat differs from the value held by SleepDataRemarkDao, it
 * stores the new value and posts it as "timeType" to URL_EDIT_USER_EXT_INFO; an equal value ends
 * the run with no request. Because the value is stored before the post, a failed post is not
 * retried by a later task with the same format.
 */
package com.drarono.eonreston.utils;

import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.SleepDataRemarkDao;

import java.util.HashMap;

public class TimeFormatTask extends Thread {

	private String TAG = TimeFormatTask.class.getSimpleName();
	private int timeFormat;

	public TimeFormatTask(int format) {
		this.timeFormat = format;
	}

	@Override
	public void run() {
		super.run();

		SleepDataRemarkDao remark = new SleepDataRemarkDao();
		

		if (remark.getTimeFormt() != timeFormat) {
			remark.setTimeFormat(timeFormat);
			
		}else{
			return;
		}
		try {
			 String web_url = WebUrlConfig.URL_EDIT_USER_EXT_INFO;
			HashMap<String, String>  argmts = new HashMap<String, String>();
			argmts.put("timeType", String.valueOf(timeFormat));
			String res = HttpUtil.sendPost(web_url, argmts);
			LogUtil.showMsg(TAG + " timeFormat task res:" + res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
