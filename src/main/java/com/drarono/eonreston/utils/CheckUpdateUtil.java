/*
 * Asks the update server, on a background thread, for the newest app and device firmware versions
 * and stores them in GlobalInfo.appVerInfo and GlobalInfo.bleVerInfo. checkUpdateAsync starts
 * CheckUpdateTask. Its doInBackground runs the blocking POST and the parsing, and its
 * onPostExecute passes the outcome to the callback.
 */
package com.drarono.eonreston.utils;

import android.os.AsyncTask;

import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.SleepCallBack;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtil {
	private static final String TAG = CheckUpdateUtil.class.getSimpleName();

	public static void checkUpdateAsync(SleepCallBack cb) {
		new CheckUpdateTask(cb).execute(new Void[0]);
	}

	private static boolean checkUpdate() {
		String res = null;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", GlobalInfo.language);
		params.put("platform", "1");
		// The current version code is cast to int, so any fractional part is dropped.
		params.put("appVer",String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
		params.put("status",String.valueOf(3));

		try {
			// Network errors are only printed; res stays null and the method returns false.
			res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_UPDATE, params);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (res != null) {
				JSONObject json = new JSONObject(res);
				int status = json.optInt("status");
				// Only status 0 counts as success; any other status returns false without changing
				// GlobalInfo.
				if (status == 0) {
					json = json.optJSONObject("data");
					JSONObject appVer = json.optJSONObject("newestApp");
					if (appVer != null) {
						GlobalInfo.appVerInfo.newVerCode = appVer.optInt("appVerCode");
						GlobalInfo.appVerInfo.newVerName = appVer.optString("appVerName");
						GlobalInfo.appVerInfo.updateInfo = appVer.optString("descr");
						GlobalInfo.appVerInfo.fileUrl = appVer.optString("url");
						// updateType is only ever raised to 2 here; a non-forced reply keeps its
						// earlier value.
						if (appVer.optInt("force") == 1) {
							GlobalInfo.appVerInfo.updateType = 2;
						}
					}

					JSONArray deviceVers = json.optJSONArray("deviceVersions");
					int length = 0;
					// A missing array leaves length 0, so the loop is skipped.
					if (deviceVers != null) {
						length = deviceVers.length();
					}

					for (int i = 0; i < length; i++) {
						JSONObject deviceVer = deviceVers.optJSONObject(i);
						// Only entries with devType 1 are applied; if several match, the last one
						// wins.
						if (deviceVer.optInt("devType") == 1) {//蓝牙设备
							GlobalInfo.bleVerInfo.crcBin = deviceVer.optLong("crcBin");
							GlobalInfo.bleVerInfo.crcDes = deviceVer.optLong("crcDes");
							GlobalInfo.bleVerInfo.newVerCode = (float) deviceVer.optDouble("devVer");
							GlobalInfo.bleVerInfo.newVerName = deviceVer.optString("devVer");
							GlobalInfo.bleVerInfo.updateInfo = deviceVer.optString("descr");
							GlobalInfo.bleVerInfo.fileUrl = deviceVer.optString("url");
							float forcedVer = (float) deviceVer.optDouble("forcedVer");
							// Forced when forcedVer equals the offered version; a missing
							// forcedVer reads as NaN from optDouble, and NaN never compares equal.
							if(forcedVer == GlobalInfo.bleVerInfo.newVerCode){
								GlobalInfo.bleVerInfo.updateType = 2;
							}
						}
					}
					// Returns true even when neither version block is present.
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static final class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {
		private SleepCallBack cb;

		CheckUpdateTask(SleepCallBack cb) {
			this.cb = cb;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return checkUpdate();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Reports 0 for success and 256 for failure, with an empty message.
			if (cb != null)
				cb.sleepCallBack(result ? 0 : 256, "");
		}
	}

}
