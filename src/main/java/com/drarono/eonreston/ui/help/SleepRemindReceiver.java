/*
 * Turns a sleep-reminder alarm broadcast into a notification that shows the reminder time in the
 * user's clock format. Tapping it opens a screen picked from the saved login state. The hour and
 * minute come from the broadcast extras. The tap target depends on whether auto-login credentials
 * are stored, whether the app is running and whether AlarmActivity is reported running.
 */
package com.drarono.eonreston.ui.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.drarono.eonreston.R;
import com.drarono.eonreston.ui.AlarmActivity;
import com.drarono.eonreston.ui.Login1Activity;
import com.drarono.eonreston.ui.Login2Activity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.StringUtil;
import com.drarono.eonreston.utils.TimeUtill;

import java.util.Calendar;

public class SleepRemindReceiver extends BroadcastReceiver {

	private String TAG = SleepRemindReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent data) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String action = data.getAction();
		// Both values are read as byte extras with 0 as the default, so missing extras show as
		// 00:00 in 24-hour form.
		byte hour = data.getByteExtra("hour", (byte) 0);
		byte minute = data.getByteExtra("minute", (byte) 0);
		Calendar calendar = Calendar.getInstance();
		// The current time is built only for the log line below.
		String sysTime = StringUtil.DF_2.format(calendar.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ StringUtil.DF_2.format(calendar.get(Calendar.MINUTE));
		String uTime = "";
		if (DateFormat.is24HourFormat(context)) {
			uTime = StringUtil.DF_2.format(hour) + ":" + StringUtil.DF_2.format(minute);
		} else {
			String timeUnit = "";
			// In 12-hour mode the AM/PM label comes from the hour and minute; Simplified Chinese
			// puts the label before the time, and other locales put it after.
			if (TimeUtill.isAM(hour, minute)) {
				timeUnit = context.getString(R.string.am);
			} else {
				timeUnit = context.getString(R.string.pm);
			}
			if (SleepUtil.isSimpleChinese(context)) {
				uTime = timeUnit + " " + TimeUtill.getHour12(hour) + ":"
						+ StringUtil.DF_2.format(minute);
			} else {
				uTime = TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute)
						+ " " + timeUnit;
			}
		}
		String title = context.getString(R.string.notify_sleep_remind_title);
		String msg = context.getString(R.string.notify_sleep_remind_msg, uTime);
		LogUtil.showMsg(TAG + " onReceive---------systime:" + sysTime + ",utime:"
				+ uTime + ",action:" + action);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		int smallIcon = R.drawable.ic_launcher;
		builder.setSmallIcon(smallIcon);

		SharedPreferences pref = context.getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		// autoLogin defaults to true, so login is assumed unless it was explicitly turned off; the
		// stored account and password must both be non-empty as well.
		boolean isLogin = pref.getBoolean("autoLogin", true);
		String account = pref.getString("account", "");
		String password = pref.getString("password", "");
		Intent intent = null;
		// Without credentials the tap goes to Login1Activity. With them, a running app opens
		// AlarmActivity if it is running and MainActivity otherwise, and a stopped app opens
		// Login2Activity.
		if (isLogin && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			if (SleepUtil.isAppRunning(context)) {
				if (SleepUtil.isActivityRunning(context, AlarmActivity.class.getName())) {
					LogUtil.showMsg(TAG + " login alarm run------------");
					intent = new Intent(context, AlarmActivity.class);
				} else {
					LogUtil.showMsg(TAG + " login run------------");
					intent = new Intent(context, MainActivity.class);
				}
			} else {
				intent = new Intent(context, Login2Activity.class);
				LogUtil.showMsg(TAG + " login not run------------");
			}

		} else {
			intent = new Intent(context, Login1Activity.class);
			LogUtil.showMsg(TAG + " not login ------------");
		}
		// NEW_TASK is needed to start an activity from a receiver context; the "from" extra tells
		// the opened screen that the launch came from this reminder.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", "sleepRemind");

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND);

		Notification n = builder.build();
		// The fixed id 0 makes each reminder replace the previous one instead of stacking.
		int sleepRemindNotifyId = 0;
		nm.cancel(sleepRemindNotifyId);
		nm.notify(sleepRemindNotifyId, n);
	}

}
