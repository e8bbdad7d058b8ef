/*
 * Keeps one user's smart clock in the "login" SharedPreferences, sends it to or deletes it from
 * the server, and drives the alarm service. Every key ends in GlobalInfo.userInfo.userId, so that
 * user must be set before any call. Two AsyncTasks post to the server off the main thread, then
 * write the outcome back on the main thread: the clock JSON, its id, and a needSync flag that is
 * set true whenever a request fails. setAlarmClock starts SleepHelperService with a set or cancel
 * action. isValidClock and isClockTime test a clock's hour and minute against a given time on
 * today's date.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarono.eonreston.R;
import com.drarono.eonreston.bean.SmartClock;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.NetWorkUtil;
import com.drarono.eonreston.utils.TraceLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟设置
 */
public class ClockHelper {
	public static final String CLOCK_TAG = "clock_";
	public static final String CONNECT_TAG = "clock_connect_";
	/**
	 * 日志信息
	 */
	private static final String TAG = ClockHelper.class.getSimpleName();

	/** 上传网络数据 */
	public static void saveClock2Server(SmartClock smartClock,
			SleepCallBack callback) {
		// SaveClockTask stores the clock locally whether or not the upload succeeds. The callback
		// then gets 0 and the clock on success, or -1 and an empty string on failure.
		new SaveClockTask(smartClock, callback).execute();
	}

	/** 删除数据 */
	public static void delClock(Context context, long clockId,
			SleepCallBack callback) {
		// With no network, the callback gets -1 and a "not connected" message, and the task is
		// cancelled before any request is made.
		new DelClockTask(context, clockId, callback).execute();
	}

	/**
	 * 存放闹钟
	 * 
	 * @param smartClock
	 */
	public static void saveClock2Local(SmartClock smartClock) {
		// commit() writes synchronously. getLocalClock reads this JSON back through
		// JsonParser.parseClock.
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		sharePre.edit()
				.putString("smartClock_" + userId, smartClock.getJson())
				.commit();
	}

	/**
	 * 存放闹钟Id
	 * 
	 * @param clockId
	 */
	public static void saveClockId2Local(long clockId) {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		sharePre.edit().putLong("smartClockId_" + userId, clockId)
				.commit();
	}

	/**
	 * 从本地取得闹钟Id
	 * 
	 * @return
	 */
	public static long getLocalClockId() {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Returns 0 when no id has been stored. After a successful delete the stored id is also 0,
		// so these two cases look the same.
		return sharePre.getLong("smartClockId_" + userId, 0);
	}

	/**
	 * Removes only the clock JSON. The id and the needSync flag under their own keys are left for
	 * the caller to update.
	 */
	private static void clearLocalClock() {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		sharePre.edit()
				.remove("smartClock_" + userId)
				.commit();
	}

	/**
	 * 闹钟设置是否需要同步
	 * 
	 * @return
	 */
	public static boolean isConfigNeedSync() {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// The flag is true after a save or delete that failed, and false after one that succeeded
		// or when nothing was ever written.
		return sharePre.getBoolean(
				"smartClock_" + userId + "_needSyc",
				false);
	}

	/**
	 * 保存闹钟设置是否需要同步
	 * 
	 * @param needSync
	 */
	public static void setConfigNeedSync(boolean needSync) {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		sharePre.edit()
				.putBoolean(
						"smartClock_" + userId
								+ "_needSyc", needSync)
				.commit();
	}

	public static void saveClockAction(ArrayList<String> clockActions) {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		String data = "";
		// A null or empty list is stored as "". Otherwise ArrayList.toString gives a bracketed,
		// comma-separated text, which getClockActions parses back as a JSONArray.
		if (clockActions != null && clockActions.size() > 0) {
			data = clockActions.toString();
		}
		int userId = GlobalInfo.userInfo.userId;
		sharePre.edit().putString("clockAction_" + userId, data)
				.commit();
	}

	public static void saveClockConnectAction(ArrayList<String> clockConnActions) {
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		String data = "";
		if (clockConnActions != null && clockConnActions.size() > 0) {
			data = clockConnActions.toString();
		}
		int userId = GlobalInfo.userInfo.userId;
		sharePre.edit()
				.putString("clockConnectAction_" + userId, data)
				.commit();
	}

	public static ArrayList<String> getClockActions() {
		ArrayList<String> clockActions = new ArrayList<String>();
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		String data = sharePre.getString("clockAction_"
				+ userId, "");
		LogUtil.showMsg(TAG + " getClockAction userId:" + userId
				+ ",data:" + data);
		try {
			// An empty string means nothing was saved or an empty list was saved, and it gives an
			// empty list. If the text does not parse, the JSONException is only printed and an
			// empty list is returned.
			if (!TextUtils.isEmpty(data)) {
				JSONArray jArray = new JSONArray(data);
				for (int i = 0, j = jArray.length(); i < j; i++) {
					clockActions.add(jArray.optString(i));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clockActions;
	}

	public static ArrayList<String> getClockConnectActions() {
		ArrayList<String> clockConnActions = new ArrayList<String>();
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		String data = sharePre.getString(
				"clockConnectAction_" + userId, "");
		LogUtil.showMsg(TAG + " getConnectClockAction userId:"
				+ userId + ",data:" + data);
		try {
			// Same read path as getClockActions, but under the "clockConnectAction_" key.
			if (!TextUtils.isEmpty(data)) {
				JSONArray jArray = new JSONArray(data);
				for (int i = 0, j = jArray.length(); i < j; i++) {
					clockConnActions.add(jArray.optString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return clockConnActions;
	}

	/**
	 * 从本地取得闹钟设置
	 * 
	 * @return
	 */
	public static SmartClock getLocalClock() {
		// Returns null when no clock is stored or when the stored text is not valid JSON.
		SmartClock smartClock = null;
		SharedPreferences sharePre = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		String data = sharePre
				.getString("smartClock_" + userId, null);

		try {
			if (!TextUtils.isEmpty(data)) {

				smartClock = JsonParser.parseClock(new JSONObject(data));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return smartClock;
	}

	/**
	 * 设置闹铃
	 * 
	 * @param context
	 * @param clock
	 */
	public static void setAlarmClock(Context context, SmartClock clock) {
		// Only enable == 1 schedules, and only if isValidClock accepts the clock at the current
		// time; the clock travels to the service as an intent extra. Any other enable value
		// cancels. An enabled clock that fails the check neither sets nor cancels anything.
		if (clock.enable == 1) {
			if (isValidClock(clock, System.currentTimeMillis())) {
				Intent intent = new Intent(context, SleepHelperService.class);
				intent.setAction("com.medicatech.pelrerex.SET_CLOCK");
				intent.putExtra("clock", clock);
				context.startService(intent);
			}
		} else {
			cancelAlarm(context);
		}
	}

	/**
	 * 取消闹铃
	 * 
	 * @param context
	 */
	public static void cancelAlarm(Context context) {
		Intent mIntent = new Intent(context, SleepHelperService.class);
		mIntent.setAction("com.medicatech.pelrerex.CANCEL_CLOCK");
		context.startService(mIntent);

	}

	/**
	 * 当前智能设备闹钟是否已经在范围内
	 * 
	 * @return
	 */
	public static boolean isClockTime(long currentTime, SmartClock clock) {
		boolean isClockTime = false;
		// The window is built on today's date. Example: clock 07:00 with remindTimeRange 30 gives
		// start 06:30:00.000 and end 07:00:00.000, both inclusive. With a range of 0, only the
		// exact millisecond of 07:00 matches.
		Calendar clockCalendar = Calendar.getInstance();
		clockCalendar.set(Calendar.HOUR_OF_DAY, clock.hour);
		clockCalendar.set(Calendar.MINUTE, clock.minute);
		clockCalendar.set(Calendar.SECOND, 0);
		clockCalendar.set(Calendar.MILLISECOND, 0);
		long endTime = clockCalendar.getTimeInMillis();// 闹钟时间

		// Calendar.add crosses midnight. A clock at 00:10 with a range of 30 starts at 23:40 on
		// the previous day.
		clockCalendar.add(Calendar.MINUTE, -clock.remindTimeRange);
		long startTime = clockCalendar.getTimeInMillis();// 闹钟开始时间

		if (currentTime >= startTime && currentTime <= endTime) {
			isClockTime = true;
			// Logs the current time in whole seconds, cast to int.
			TraceLog.LogAction((short) 2003,
					(int) (currentTime / 1000));
		}
		return isClockTime;
	}

	/**
	 * 判断闹钟是否可用
	 * 如果不是重复的闹钟，时间已经过了，则闹钟不可用
	 * 
	 * @param smartClock
	 * @param curTime
	 * @return
	 */
	public static boolean isValidClock(SmartClock smartClock, long curTime) {
		boolean isValid = false;
		// A null clock, or enable == 0, is never valid.
		if (smartClock != null && smartClock.enable != 0) {
			Calendar cal = Calendar.getInstance();
			// Seconds and milliseconds are cleared, so a clock set for 07:00 counts as passed from
			// 07:00:00.001 on.
			cal.set(Calendar.HOUR_OF_DAY, smartClock.hour);
			cal.set(Calendar.MINUTE, smartClock.minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			int repeat = smartClock.getWeekRepeat();
			// Only a one-off clock (weekRepeat 0) that has rung and whose time today has passed is
			// invalid; one set in the evening for the morning rings tomorrow. Repeating clocks are
			// always valid.
			if (repeat == 0 && smartClock.trigger && cal.getTimeInMillis() < curTime) {
				isValid = false;
			} else {
				isValid = true;
			}
		}
		return isValid;
	}

	/** 删除闹钟 */
	private static class DelClockTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private long clockId;
		private SleepCallBack callback;

		public DelClockTask(Context context, long clockId,
				SleepCallBack callback) {
			this.context = context;
			this.clockId = clockId;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the calling thread. Because AsyncTask calls onCancelled instead
			// of onPostExecute on a cancelled task, no local state changes when there is no
			// network.
			boolean isConnect = NetWorkUtil.isNetworkConnected(context);
			if (!isConnect) {
				if (callback != null) {
					callback.sleepCallBack(-1,
							context.getString(R.string.not_connect_internet));
				}
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The server identifies the clock to delete by "seqid".
			map.put("seqid", String.valueOf(clockId));
			try {
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_DELETE_SMARTCLOCK, map);
				LogUtil.showMsg(TAG + " delClock res:" + res);
				if (res != null) {
					JSONObject jObj = new JSONObject(res);
					// Only status 0 counts as success. A null response, any other status, or any
					// caught exception returns false.
					if (jObj.optInt("status") == 0) {
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// 删除失败时保留闹钟Id，等待再次同步
			setConfigNeedSync(!result);
			// The local clock JSON is removed even when the server delete fails; only the id and
			// the sync flag differ between the two outcomes.
			clearLocalClock();
			if (!result) {
				saveClockId2Local(clockId);
			} else {
				saveClockId2Local(0);
			}

			if (callback != null) {
				// Unlike SaveClockTask, the callback's object here is always null.
				callback.sleepCallBack(
						result == true ? 0
								: -1, null);
			}
		}
	}

	private static class SaveClockTask extends
			AsyncTask<Void, Void, Boolean> {
		private SmartClock clock;
		private SleepCallBack callback;

		public SaveClockTask(SmartClock clock, SleepCallBack callback) {
			this.clock = clock;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("seqid", String.valueOf(clock.id));// 记录ID
			map.put("isOpen", String.valueOf(clock.enable));//是否有效
			int weekday = clock.getWeekRepeat();
			map.put("weekday", String.valueOf(weekday));//weekday
			map.put("hour", String.valueOf(clock.hour));//hour
			map.put("minute", String.valueOf(clock.minute));//minute
			map.put("cycle", String.valueOf(clock.cycle));//轮询
			map.put("lazy", String.valueOf(clock.greedyTime));//赖床时间
			map.put("volum", String.valueOf(clock.volume));//音量
			map.put("musicSeqid", String.valueOf(clock.musicId));// 音乐ID
			// smartFlag is "0" when remindTimeRange is 0 and "1" otherwise; the range itself is
			// sent as smartOffset. Brightness is always sent as 100.
			map.put("smartFlag", clock.remindTimeRange == 0 ? "0" : "1");
			map.put("smartOffset", String.valueOf(clock.remindTimeRange));//智能唤醒区间
			map.put("lightIntensity", "100");//亮度
			try {
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_EDIT_SMARTCLOCK, map);
				LogUtil.showMsg(TAG + " editClock res:" + res
						+ ",weekday:" + weekday);
				if (res != null) {
					JSONObject jObj = new JSONObject(res);
					if (jObj.optInt("status") == 0) {
						JSONObject dataObj = jObj.optJSONObject("data");
						// The server's seqid overwrites clock.id before onPostExecute saves the
						// clock, so the stored JSON carries the id the server assigned.
						clock.id = dataObj.optInt("seqid");
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Saving locally even on failure, together with the needSync flag set to true, keeps
			// the edit for a later upload.
			saveClock2Local(clock);
			if (result) {
				setConfigNeedSync(false);
			} else {
				setConfigNeedSync(true);// 设置需要更新
			}

			if (callback != null) {
				callback.sleepCallBack(
						result == true ? 0
								: -1,
						(result == true ? clock : ""));
			}
		}
	}

}
