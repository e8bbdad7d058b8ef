/*
 * Syncs a member's remark records with the server over HTTP and stores them locally through
 * RemarkBeanDao. up() runs uploadRemark on an UpLoadThread and reports the boolean outcome to the
 * caller's Handler as message what=0. down() builds a time window that starts just after the saved
 * "RemarkTime" preference, then starts a DownThread. That thread fetches page by page, inserts
 * each remark and moves the saved time forward. The thread stops when stopDownLoad is set, when a
 * response lacks data, or after the last page.
 */
package com.drarono.eonreston.utils;

import android.os.Handler;
import android.os.SystemClock;

import com.drarono.eonreston.bean.RemarkBean;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.RemarkBeanDao;
import com.drarono.eonreston.dao.RemarkTimePreference;
import com.drarono.eonreston.httpUtils.Gson_UpRemarks;
import com.drarono.eonreston.httpUtils.Gson_downRemarks;
import com.drarono.eonreston.bean.HttpResult;
import com.drarono.eonreston.ui.SleepApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemarkUtil {

	private static final String TAG = RemarkUtil.class.getSimpleName();

	/**
	 * Shared between the caller and a running DownThread, which checks it before each page
	 * request.
	 */
	private boolean stopDownLoad = false;

	/**
	 * 设置是否停止下载备注
	 * 
	 * @param b
	 */
	public void setStopDownLoad(boolean b) {
		stopDownLoad = b;
	}

	public void up(List<RemarkBean> list, int memberId, Handler handler) {
		if (NetWorkUtil.isNetworkConnected(SleepApplication.getScreenManager())) {
			UpLoadThread t = new UpLoadThread(list, memberId, handler);
			t.start();
		} else {
			// Offline the upload fails at once, so the caller's progress dialog closes.
			handler.obtainMessage(0, false).sendToTarget();
		}
	}

	public void down(int memberId) {
		LogCustom.w(TAG, "---down--1--" + System.currentTimeMillis());
		if (NetWorkUtil.isNetworkConnected(SleepApplication.getScreenManager())) {
			stopDownLoad = false;
			RemarkTimePreference my = new RemarkTimePreference(
					SleepApplication.getScreenManager());
			// The stored value is the start time of the last saved remark, so adding 1 starts the
			// window just after it.
			int startTime = my.getInt("RemarkTime", memberId) + 1;
			int endTime = TimeUtill.Millis2Second(TimeUtill.getCalendar(-100)
					.getTimeInMillis());

			SleepLog.e(getClass(), "下载备注：" + startTime);

			// The saved time is read for memberId, but the thread requests remarks for the current
			// user's member ID.
			DownThread d = new DownThread(startTime, endTime,
					SleepApplication.getScreenManager().getCurrentUserMemberID());
			d.start();
		}

	}

	public class UpLoadThread extends Thread {
		private List<RemarkBean> list;
		private int memberId;
		private Handler handler;

		public UpLoadThread(List<RemarkBean> list, int memberId, Handler handler) {
			this.list = list;
			this.memberId = memberId;
			this.handler = handler;
		}

		@Override
		public void run() {
			boolean b = uploadRemark(list, memberId);
			handler.obtainMessage(0, b).sendToTarget();
		}
	}

	/**
	 * 上传备注，成功后更新本地数据并返回true
	 * 
	 * @param list
	 * @param memberId
	 */
	public boolean uploadRemark(List<RemarkBean> list, int memberId) {

		if (list == null) {
			return false;
		}
		Gson_UpRemarks upRemark = new Gson_UpRemarks();
		upRemark.setRemarkList(list);
		Gson gson = new Gson();
		// The JSON sent is the list itself and is posted as the remarkList field.
		String json = gson.toJson(list);
		SleepLog.e(json);
		Map<String, String> data = new HashMap<String, String>();
		data.put("memberId", String.valueOf(memberId));
		data.put("remarkList", json);
		String result = "";
		try {
			// After a network error, result stays "" and HttpResult.parse decides the outcome;
			// only a parsed status of 0 counts as success.
			result = HttpUtil.sendPost(WebUrlConfig.UPLOAD_Remark_URL, data);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		HttpResult re = HttpResult.parse(result);
		SleepLog.e("上传Result:" + result);
		if (re != null && re.getStatus() == 0) {
			RemarkBean bean;
			for (int i = 0; i < list.size(); i++) {
				bean = list.get(i);
				// On success each remark is marked with state 0 and inserted again so the local
				// copy records the upload.
				bean.setState(0);
				RemarkBeanDao dao = new RemarkBeanDao();
				dao.insert(bean, memberId);
			}
			return true;
		}
		return false;
	}

	/**
	 * 下载备注线程
	 * 
	 */
	public class DownThread extends Thread {
		private int startTime;
		private int endTime;
		private int memberNo;

		public DownThread(int startTime, int endTime, int memberNo) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.memberNo = memberNo;
		}

		@Override
		public void run() {
			LogCustom.w(TAG, "---down--2--" + System.currentTimeMillis());
			Gson_downRemarks his;
			String responseStr;
			List<RemarkBean> remarks;
			int page = 1;
			// The local startTime hides the field, which is why the request uses this.startTime.
			// It is measured in thread CPU time, not wall-clock time.
			long startTime = SystemClock.currentThreadTimeMillis();
			while (true) {
				if (stopDownLoad) {
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("memberId", String.valueOf(memberNo));
				params.put("startTime", String.valueOf(this.startTime));
				params.put("endTime", String.valueOf(endTime));
				params.put("page", String.valueOf(page));
				params.put("order", String.valueOf(1));
				responseStr = "";
				try {
					responseStr = HttpUtil.sendPost(
							WebUrlConfig.DOWNLOAD_Remark_URL, params);
					LogCustom.i(TAG, "---DownThread--responseStr: "
							+ responseStr);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				his = Gson_downRemarks.parse(responseStr);
				if (his == null || his.getData() == null) {
					return;
				}
				remarks = his.getData().getRecordList();
				if (remarks == null) {
					return;
				}
				RemarkBeanDao dao = new RemarkBeanDao();
				RemarkTimePreference my = new RemarkTimePreference(
						SleepApplication.getScreenManager());
				for (RemarkBean bean : remarks) {
					dao.insert(bean, memberNo);
					// The saved time moves forward after every insert, so a stopped download
					// resumes from the last stored remark.
					my.setInt("RemarkTime", bean.getStartTime(), memberNo);
				}
				page++;
				// The loop ends after the page the server reports as the last one.
				if (his.getData().getTargetPage() >= his.getData()
						.getTotalPages()) {
					long endTime = SystemClock.currentThreadTimeMillis();
					// A run that finishes early is padded to at least 2000 ms. For example, 500 ms
					// elapsed gives a sleep of 1500 ms.
					if (endTime - startTime < 2000) {
						try {
							Thread.sleep(2000 + startTime - endTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
		}
	}
}
