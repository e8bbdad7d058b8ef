/*
 * Posts to WebUrlConfig.UploadTimeZONE with no arguments, but only when the stored phone time zone
 * differs from TimeUtill.GetTimeZone(). The request runs on a new thread, and the current zone is
 * stored only after a non-null response, so a failed upload is tried again on the next call.
 */
package com.drarono.eonreston.utils;

import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.SleepDataRemarkDao;

import java.io.IOException;
import java.net.MalformedURLException;

public class UpLoadTimeZone {

	public void uploadTimeZone() {
		final SleepDataRemarkDao remark = new SleepDataRemarkDao();
		float timeZone = remark.getPhoneTimeZone();
		if (timeZone == TimeUtill.GetTimeZone()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String res = HttpUtil.sendPost(WebUrlConfig.UploadTimeZONE, null);
					LogUtil.showMsg("UploadTimeZONE res:" + res);
					if (res != null) {
						remark.setPhoneTimeZone(TimeUtill.GetTimeZone());
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			};

		}.start();
	}
}
