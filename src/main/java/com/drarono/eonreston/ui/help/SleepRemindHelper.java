/*
 * Keeps a user's sleep-reminder setting in three places: a JSON string in the "login" preferences
 * keyed by the current user id, a server copy sent by a background POST, and AlarmManager alarms
 * that fire SleepRemindReceiver. saveConfig2Server writes the local copy once the POST finishes.
 * It also records in a per-user flag whether the server still lacks the setting, so a later caller
 * can check isConfigNeedSync and send it again. setRemind does not touch storage; it rebuilds all
 * alarms from the setting it is given.
 */
package com.drarono.eonreston.ui.help;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.JsonParser;
import com.drarono.eonreston.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepRemindHelper {
	private static final String TAG = SleepRemindHelper.class.getSimpleName();

	// 保存提醒设置到服务器
	public static void saveConfig2Server(BaseClock sleepRemind,
			SleepCallBack callback) {
		// Returns at once; the POST runs off the main thread and the callback is invoked later on
		// the main thread from onPostExecute.
		new SaveConfigTask(sleepRemind, callback).execute();
	}

	// 保存提醒设置到本地
	public static void saveConfig2Local(BaseClock sleepRemind) {
		// The key is "sleepRemind_" plus the user id, so each account on the device keeps its own
		// setting; commit writes synchronously before returning.
		SharedPreferences pref = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit()
				.putString("sleepRemind_" + userId, sleepRemind.getJson())
				.commit();
	}

	// 配置是否需要同步到服务器
	public static boolean isConfigNeedSync() {
		SharedPreferences pref = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Defaults to false, so a user who never saved a setting is treated as already in sync.
		return pref.getBoolean("sleepRemind_" + userId + "_needSyc", false);
	}

	public static void setConfigNeedSync(boolean need) {
		SharedPreferences pref = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit().putBoolean("sleepRemind_" + userId + "_needSyc", need)
				.commit();
	}

	// 获取本地配置
	public static BaseClock getLocalConfig() {
		// Stays null when nothing is stored for this user or the stored JSON fails to parse, so
		// callers must handle a null result.
		BaseClock sleepRemind = null;
		SharedPreferences pref = SleepApplication.getScreenManager()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		String json = pref.getString("sleepRemind_" + userId, null);
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jo = new JSONObject(json);
				sleepRemind = JsonParser.parseSleepRemind(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sleepRemind;
	}

	/**
	 * Sends one setting to the server, then saves it locally whatever the outcome and turns the
	 * result into the sync flag and a callback code.
	 */
	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {

		private BaseClock sleepRemind;
		private SleepCallBack callback;

		public SaveConfigTask(BaseClock sleepRemind, SleepCallBack callback) {
			this.sleepRemind = sleepRemind;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The server receives four form fields as strings: the enable flag, the weekday value
			// from getWeekRepeat, the hour and the minute.
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("flag", String.valueOf(sleepRemind.enable));
			args.put("weekday", String.valueOf(sleepRemind.getWeekRepeat()));
			args.put("hour", String.valueOf(sleepRemind.hour));
			args.put("minute", String.valueOf(sleepRemind.minute));
			try {
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_SET_SLEEP_REMIND_CONFIG, args);
				LogUtil.showMsg(TAG + " setSleepRemind res:" + res
						+ ",repeat:" + sleepRemind.getWeekRepeat());
				// Success needs a non-null reply whose JSON "status" is 0; optInt returns 0 when
				// the key is missing, so a reply without a status also counts as success.
				if (res != null) {
					JSONObject jo = new JSONObject(res);
					if (jo.optInt("status") == 0) {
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
			// Any network or parse exception falls through to false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The local save comes first so the setting survives a failed upload; needSync is then
			// set to the inverse of the result, and the callback gets 0 for success or -1 for
			// failure, with no data.
			saveConfig2Local(sleepRemind);
			if (result.booleanValue()) {
				setConfigNeedSync(false);
			} else {
				setConfigNeedSync(true);
			}
			if (callback != null) {
				callback.sleepCallBack(result ? 0 : -1, null);
			}
		}

	}

	// 设置提醒
	public static void setRemind(Context context, BaseClock sleepRemind) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(context.ALARM_SERVICE);

		// Cancels actions sleepRemind_0 to sleepRemind_7: 0 is the one-shot alarm and 1 to 7 are
		// the weekday alarms set below. PendingIntents are matched on their action, so each cancel
		// targets one alarm even though all use request code 0.
		for (int i = 0; i < 8; i++) {
			Intent intent = new Intent(context, SleepRemindReceiver.class);
			intent.setAction("sleepRemind_" + i);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(sender);
		}

		// When the reminder is disabled, the loop above has already removed every alarm and
		// nothing new is scheduled.
		if (sleepRemind.enable == 1) {
			long intervalMillis = 0;
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			if (sleepRemind.getWeekRepeat() > 0) {
				intervalMillis = AlarmManager.INTERVAL_DAY * 7;
				// Index i maps to a Calendar weekday: i from 0 to 5 becomes 2 to 7 (Monday to
				// Saturday) and i 6 becomes 1 (Sunday); for example repeat[0] set gives
				// DAY_OF_WEEK 2, Monday.
				for (int i = 0; i < 7; i++) {
					if (sleepRemind.repeat[i] == 1) {
						Calendar clanderCal = Calendar.getInstance();
						clanderCal.set(year, month, day, sleepRemind.hour,
								sleepRemind.minute, 0);
						int calWeek = 1;
						if (i < 6) {
							calWeek = i + 2;
						}
						// Moving to that weekday within the current week can land in the past; in
						// that case the start is pushed one week ahead so setRepeating does not
						// fire at once for a past time.
						clanderCal.set(Calendar.DAY_OF_WEEK, calWeek);
						if (clanderCal.getTimeInMillis() <= System
								.currentTimeMillis()) {
							clanderCal.add(Calendar.WEEK_OF_MONTH, 1);
						}
						Intent intent = new Intent(context,
								SleepRemindReceiver.class);
						intent.putExtra("hour", sleepRemind.hour);
						intent.putExtra("minute", sleepRemind.minute);
						// The action sleepRemind_(i+1) gives each weekday its own PendingIntent,
						// so the weekly alarms for different days coexist instead of replacing one
						// another.
						intent.setAction("sleepRemind_" + (i + 1));
						PendingIntent sender = PendingIntent.getBroadcast(
								context, 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
								clanderCal.getTimeInMillis(),
								intervalMillis, sender);
					}
				}
			} else {
				Calendar clanderCal = Calendar.getInstance();
				clanderCal.set(year, month, day, sleepRemind.hour,
						sleepRemind.minute, 0);
				// With no repeat days, a single alarm is set for today's hour and minute, or for
				// tomorrow if that time has passed; for example, 22:30 requested at 23:00 fires at
				// 22:30 the next day.
				if (clanderCal.getTimeInMillis() <= System.currentTimeMillis()) {
					clanderCal.add(Calendar.DAY_OF_YEAR, 1);
				}
				Intent intent = new Intent(context, SleepRemindReceiver.class);
				intent.putExtra("hour", sleepRemind.hour);
				intent.putExtra("minute", sleepRemind.minute);
				intent.setAction("sleepRemind_0");
				PendingIntent sender = PendingIntent.getBroadcast(context, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// From API 19, plain set() may be deferred by the system, so setExact keeps the
				// reminder on time.
				if (Build.VERSION.SDK_INT >= 19) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP,
							clanderCal.getTimeInMillis(), sender);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP,
							clanderCal.getTimeInMillis(), sender);
				}
			}
		}
	}
}
