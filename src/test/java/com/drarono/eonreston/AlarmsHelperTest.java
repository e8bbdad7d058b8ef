package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.net.ConnectivityManager;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ListView;

import com.drarono.eonreston.server.impl.AppDeviceServerImpi;
import com.drarono.eonreston.ui.AlarmActivity;
import com.drarono.eonreston.ui.EditClockActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.SelectMusicActivity;
import com.drarono.eonreston.ui.SleepHelperModelActivity;
import com.drarono.eonreston.ui.help.ClockHelper;
import com.drarono.eonreston.ui.help.SleepHelperService;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.view.YesNoDialog;
import com.drarono.eonreston.view.wheelview.WheelView;
import com.drarono.eonreston.ui.SleepRemindActivity;
import com.drarono.eonreston.ui.SmartClockActivity;
import com.drarono.eonreston.ui.SplashActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import cloud.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensorManager;

/** Smart alarm clocks, the sleep helper and the bedtime reminder of a phone-only user, from the start. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsHelperTest extends AppHost.ScreenTest {

	/** Starts the app with a saved account and follows it to the main screen. */
	static MainActivity login(String account) throws Exception {
		AppHost.cloud().addAccount(account, "secret1", "Sleeper");
		return relogin(account);
	}

	/** A fresh start of the app with an account already on the cloud, followed to the main screen. */
	static MainActivity relogin(String account) throws Exception {
		AppHost.start();
		AppHost.saveLogin(account, "secret1");
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		// the monitoring guide comes up over the live page once; the user reads it and closes it
		AppHost.reportsLoaded(screen);
		Dialog guide = ShadowDialog.getLatestDialog();
		if (guide != null && guide.isShowing()) {
			guide.findViewById(R.id.btn_iknow).performClick();
		}
		// and lets the reports page finish loading before going elsewhere
		AppHost.run(1500);
		return (MainActivity) screen;
	}

	/** Opens the sleep helper tab from the left menu. */
	static void openHelperTab(MainActivity main) throws Exception {
		main.findViewById(R.id.sleep_helper).performClick();
		AppHost.run(500);
	}

	/** The row of the music picker's list that shows the named track. */
	static View musicRow(Activity select, String name) {
		ListView list = (ListView) select.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The screen goes off (the sleep page's animations are not drawn), the phone's night starts from the sleep page,
	 * and the page's music switch plays the helper.
	 */
	static CheckBox nightWithTheHelper(MainActivity main) throws Exception {
		ShadowChoreographer.setPaused(true);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		AppHost.run(1500);
		CheckBox music = (CheckBox) main.findViewById(R.id.cb_music);
		music.performClick();
		AppHost.run(500);
		return music;
	}

	/** The service the app plays through (its device server is one for the JVM, bound in the first test). */
	static SleepHelperService player() {
		return AppDeviceServerImpi.getInstance(RuntimeEnvironment.getApplication()).getSleepHelperService();
	}

	/** Keeps a test that sets a clock to this minute clear of the next minute. */
	static void awayFromMinuteEnd() throws InterruptedException {
		int sec = Calendar.getInstance().get(Calendar.SECOND);
		if (sec > 40) {
			Thread.sleep((61 - sec) * 1000L);
		}
	}

	/** The system's minute tick, as it reaches the receivers registered for it. */
	static void tick() throws InterruptedException {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHost.run(200);
	}

	/** What the system tells of the running task: the app's, with the given screen on top of the main screen. */
	static void runningTask(Activity top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top.getComponentName();
		task.baseActivity = new ComponentName(top, MainActivity.class);
		shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Drags a view to the right by dx, as a finger does. */
	static void drag(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
	}

	@Test
	public void clockSavedRungSnoozedAndDismissed() throws Exception {
		MainActivity main = login("clock@example.com");
		openHelperTab(main);
		main.findViewById(R.id.smart_clock).performClick();
		Activity list = AppHost.next(3000);
		AppHost.run(1000);
		awayFromMinuteEnd();
		list.findViewById(R.id.iv_right).performClick();
		Activity edit = AppHost.next(3000);
		assertEquals(EditClockActivity.class, edit.getClass());
		// the new clock is set to now, every day; the user saves it
		edit.findViewById(R.id.iv_right).performClick();
		AppHost.run(2000);
		Calendar now = Calendar.getInstance();
		Map<String, Object> saved = AppHost.cloud().user("clock@example.com").clocks.values().iterator().next();
		assertEquals(now.get(Calendar.HOUR_OF_DAY), saved.get("hour"));
		assertEquals(now.get(Calendar.MINUTE), saved.get("minute"));
		assertEquals(1, saved.get("isOpen"));
		assertTrue(edit.isFinishing());
		// the service keeps the clock, in the foreground
		assertNotNull(shadowOf(AppHost.service()).getLastForegroundNotification());
		SleepHelperService service = player();

		// the minute comes: the alarm rings with its music
		tick();
		Activity alarm = AppHost.next(3000);
		assertEquals(AlarmActivity.class, alarm.getClass());
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		AppHost.run(500);
		AppHost.screenshot(alarm);
		assertTrue(service.isPlaying());

		// a tap snoozes it for its 5 minutes, then it rings again
		alarm.findViewById(R.id.parent).performClick();
		AppHost.run(1500);
		assertFalse(service.isPlaying());
		assertTrue(((TextView) alarm.findViewById(R.id.tv_tips)).getText().toString().contains("-4:5"));
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
		assertTrue(service.isPlaying());
		assertEquals(alarm.getString(R.string.click_sleep), ((TextView) alarm.findViewById(R.id.tv_tips)).getText().toString());

		// dragging the handle away dismisses it: the music stops, the main screen comes back
		runningTask(alarm);
		drag(alarm.findViewById(R.id.close_alarm), 300);
		AppHost.run(500);
		assertFalse(service.isPlaying());
		assertTrue(alarm.isFinishing());
		// the screen is no longer kept on, though the alarm rang twice
		assertFalse(screenOn.isHeld());
		Activity back = AppHost.next(2000);
		assertEquals(MainActivity.class, back.getClass());

		// an alarm screen opened with no clock closes and leaves the music alone
		ActivityController<AlarmActivity> stray = Robolectric.buildActivity(AlarmActivity.class).setup();
		assertTrue(stray.get().isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		stray.destroy();
	}

	@Test
	public void clockStaysSetAfterALogInThatBringsAClockTurnedOffAfterIt() throws Exception {
		// the account holds a clock every day and, saved after it, one that is turned off
		AppHost.cloud().addAccount("clocks@example.com", "secret1", "Sleeper");
		for (int seq = 1; seq <= 2; seq++) {
			cloudClock("clocks@example.com", seq, seq == 1 ? 1 : 0, 127);
		}
		relogin("clocks@example.com");
		// the service keeps the first clock, in the foreground
		assertNotNull(shadowOf(AppHost.service()).getLastForegroundNotification());
	}

	@Test
	public void oneOffClockWhoseTimeHasPassedTodayStaysSetForTomorrow() throws Exception {
		// it is about noon; the account holds a clock at 07:00 on no day of the week
		TimeZone zone = aboutNoon();
		try {
			AppHost.cloud().addAccount("once@example.com", "secret1", "Sleeper");
			cloudClock("once@example.com", 1, 1, 0);
			relogin("once@example.com");
			// the service keeps the clock, in the foreground
			assertNotNull(shadowOf(AppHost.service()).getLastForegroundNotification());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A clock the account holds in the cloud, at 07:00 on the days set in weekday (one bit a day). */
	static void cloudClock(String account, int seq, int isOpen, int weekday) throws Exception {
		Map<String, Object> clock = new HashMap<String, Object>();
		clock.put("seqid", seq);
		clock.put("isOpen", isOpen);
		clock.put("weekday", weekday);
		clock.put("hour", 7);
		clock.put("minute", 0);
		AppHost.cloud().user(account).clocks.put(seq, clock);
	}

	/** Makes the default zone one where it is about noon now; returns the zone it replaces. */
	static TimeZone aboutNoon() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - System.currentTimeMillis() / 60000 % 1440) * 60000, "noon"));
		return zone;
	}

	/** Slides a switch to on (right) or off (left), as a finger does. */
	static void slide(View v, boolean on) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, on ? v.getWidth() - 1 : 0, 1, 0));
	}

	@Test
	public void reminderSavedPostedAndArmedForNextWeek() throws Exception {
		MainActivity main = login("remind@example.com");
		openHelperTab(main);
		main.findViewById(R.id.sleep_remind).performClick();
		Activity remind = AppHost.next(3000);
		assertEquals(SleepRemindActivity.class, remind.getClass());
		slide(remind.findViewById(R.id.sleep_remind_switch), true);
		((WheelView) remind.findViewById(R.id.minute)).setCurrentItem(30);
		AppHost.screenshot(remind);
		remind.findViewById(R.id.iv_right).performClick();
		AppHost.until(() -> remind.isFinishing());
		assertTrue(remind.isFinishing());
		Map<String, Object> saved = AppHost.cloud().user("remind@example.com").remind;
		assertEquals(1, saved.get("flag"));
		assertEquals(30, saved.get("minute"));

		// armed for every day of the week, each one weekly
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		assertEquals(7, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// its time comes: the notification is posted, and that day's alarm stays for the next week
		alarms.fireAlarm(alarm);
		AppHost.run(200);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(main.getString(R.string.notify_sleep_remind_title), shadowOf(n).getContentTitle());
		assertEquals(7, alarms.getScheduledAlarms().size());
		assertEquals(alarm.getTriggerAtMs() + AlarmManager.INTERVAL_DAY * 7, alarms.getScheduledAlarms().get(6).getTriggerAtMs());
	}

	@Test
	public void helperMusicDownloadedPlayedAndSettingSaved() throws Exception {
		byte[] rain = new byte[4000];
		Arrays.fill(rain, (byte) 7);
		int rainId = AppHost.cloud().addMusic(false, "Rain", "mp3", rain);
		MainActivity main = login("helper@example.com");
		openHelperTab(main);
		main.findViewById(R.id.sleep_model).performClick();
		Activity model = AppHost.next(3000);
		assertEquals(SleepHelperModelActivity.class, model.getClass());
		AppHost.run(1000);

		// the music list of the cloud: the new track is downloaded from its file host and played
		model.findViewById(R.id.select_music).performClick();
		Activity select = AppHost.next(3000);
		assertEquals(SelectMusicActivity.class, select.getClass());
		AppHost.run(500);
		musicRow(select, "Rain").findViewById(R.id.btn).performClick();
		Dialog byMobile = ShadowDialog.getLatestDialog();
		// on mobile data the app asks first
		if (byMobile instanceof YesNoDialog && byMobile.isShowing()) {
			byMobile.findViewById(R.id.btn_ok).performClick();
		}
		AppHost.run(2000);
		AppHost.screenshot(select);
		File file = new File(SelectMusicActivity.SLEEP_MUSIC_DIR, rainId + ".mp3");
		assertEquals(rain.length, file.length());
		assertTrue(player().isPlaying());
		select.findViewById(R.id.iv_left).performClick();
		assertTrue(select.isFinishing());
		shadowOf(model).receiveResult(new Intent(model, SelectMusicActivity.class), shadowOf(select).getResultCode(),
				shadowOf(select).getResultIntent());

		// 30 minutes of it
		model.findViewById(R.id.continuetime).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((WheelView) time.findViewById(R.id.wv_data)).setCurrentItem(2);
		time.findViewById(R.id.submit).performClick();
		model.findViewById(R.id.iv_right).performClick();
		AppHost.run(1500);
		assertTrue(model.isFinishing());
		assertFalse(player().isPlaying());
		Map<String, Object> saved = AppHost.cloud().user("helper@example.com").aiding;
		assertEquals(rainId, saved.get("musicSeqid"));
		assertEquals(30, saved.get("aidingTime"));
		assertEquals(0, saved.get("smartStopFlag"));

		// the next start reads them back at its login
		relogin("helper@example.com");
		assertEquals(rainId, GlobalInfo.sleepConfig.musicId);
		assertEquals(30, GlobalInfo.sleepConfig.continueTime);
	}

	/** The clock list's first row, tapped. */
	static Activity tapClock(Activity list) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return AppHost.next(3000);
	}

	/** Back on the clock list from the edit screen: the list resumes and reloads. */
	static void backTo(Activity list, Activity edit) throws Exception {
		AppHost.closeFinished(edit);
		AppHost.controller(list).pause().resume();
		AppHost.run(1000);
	}

	@Test
	public void clockEditedAndDeleted() throws Exception {
		MainActivity main = login("edit@example.com");
		openHelperTab(main);
		main.findViewById(R.id.smart_clock).performClick();
		Activity list = AppHost.next(3000);
		AppHost.run(1000);
		list.findViewById(R.id.iv_right).performClick();
		Activity edit = AppHost.next(3000);
		edit.findViewById(R.id.iv_right).performClick();
		AppHost.run(1500);
		backTo(list, edit);
		User user = AppHost.cloud().user("edit@example.com");
		int seq = user.clocks.keySet().iterator().next();

		// the row opens the clock: half an hour later, on weekdays only
		edit = tapClock(list);
		assertEquals(EditClockActivity.class, edit.getClass());
		int minute = (GlobalInfo.clocks.get(0).minute + 30) % 60;
		((WheelView) edit.findViewById(R.id.minute)).setCurrentItem(minute);
		edit.findViewById(R.id.w6).performClick();
		edit.findViewById(R.id.w7).performClick();
		edit.findViewById(R.id.iv_right).performClick();
		AppHost.run(1500);
		backTo(list, edit);
		AppHost.screenshot(list);
		Map<String, Object> saved = user.clocks.get(seq);
		assertEquals(1, user.clocks.size());
		assertEquals(minute, saved.get("minute"));
		assertEquals(0x1f, saved.get("weekday"));
		assertEquals(minute, ClockHelper.getLocalClock().minute);
		View row = ((ListView) list.findViewById(R.id.list)).getAdapter().getView(0, null, null);
		assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString().endsWith(":" + String.format("%02d", minute)));
		assertEquals(list.getString(R.string.workday), ((TextView) row.findViewById(R.id.tv_selected)).getText().toString());

		// its switch in the list turns it off
		slide(((ListView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.sb_switch), false);
		AppHost.run(1500);
		assertEquals(0, user.clocks.get(seq).get("isOpen"));

		// and deletes it
		edit = tapClock(list);
		edit.findViewById(R.id.btn_delete).performClick();
		AppHost.run(1500);
		assertTrue(edit.isFinishing());
		backTo(list, edit);
		assertTrue(user.clocks.isEmpty());
		assertTrue(GlobalInfo.clocks.isEmpty());
		assertNull(ClockHelper.getLocalClock());
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_guide).getVisibility());
	}


	/**
	 * The phone's accelerometer under the pillow: a still sleeper, a sample every 10 ms of real time, and on request
	 * minutes of a still or restless sleeper at 32 samples a second of the night, faster than real time.
	 */
	static class Pillow extends Thread {
		private final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		private volatile boolean restless;
		private volatile int fast;

		Pillow() {
			setDaemon(true);
			start();
		}

		void sleeper(int minutes, boolean restless) throws InterruptedException {
			this.restless = restless;
			fast = minutes * 60 * 32;
			while (fast > 0) {
				Thread.sleep(5);
			}
			this.restless = false;
			Thread.sleep(300);
			AppHost.run(300);
		}

		public void run() {
			for (long n = 0; !isInterrupted(); ) {
				boolean burst = fast > 0, move = burst && restless;
				for (int i = 0; i < (burst ? 32 : 1); i++, n++) {
					double s = n / 32.0;
					float[] v = move
							? new float[] { (float) (3 * Math.sin(2 * Math.PI * 0.7 * s)), (float) (2 * Math.cos(2 * Math.PI * 0.4 * s)), (float) (9.2 + Math.sin(2 * Math.PI * 1.1 * s)) }
							: new float[] { 0.05f, 0.02f, (float) (9.8 + 0.03 * Math.sin(2 * Math.PI * 0.25 * s)) };
					sensors.sendSensorEventToListeners(new SensorEvent(AppHost.accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, n, v));
				}
				if (burst) {
					fast -= 32;
				}
				try {
					Thread.sleep(burst ? 1 : 10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Test
	public void smartClockRingsEarlyWhenTheSleeperWakesInItsWindow() throws Exception {
		// the app takes a clock's window on today's date: the test runs where it is about noon, so the clock and its window fall on one day
		TimeZone zone = aboutNoon();
		Pillow pillow = new Pillow();
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("guide", Context.MODE_PRIVATE).edit()
					.putBoolean("isLaunchAPP", true).commit();
			MainActivity main = login("wake@example.com");
			// the phone monitors the night
			main.findViewById(R.id.img_can_click_startsleep).performClick();
			AppHost.run(1500);
			assertTrue(AppHost.service().getAppRealTimeServer().getCollectState());
			// (the sleep page's animations are not drawn)
			ShadowChoreographer.setPaused(true);

			// in bed, the sleeper sets a smart clock from the sleep page: 21 minutes on, waking up to 20 minutes early
			main.findViewById(R.id.ll_needSetAlarm).performClick();
			Activity list = AppHost.next(3000);
			AppHost.run(1000);
			list.findViewById(R.id.iv_right).performClick();
			Activity edit = AppHost.next(3000);
			awayFromMinuteEnd();
			Calendar at = Calendar.getInstance();
			at.add(Calendar.MINUTE, 21);
			WheelView apm = (WheelView) edit.findViewById(R.id.apm);
			if (apm.getVisibility() == View.VISIBLE) {
				((WheelView) edit.findViewById(R.id.hour)).setCurrentItem((at.get(Calendar.HOUR) + 11) % 12);
				apm.setCurrentItem(at.get(Calendar.AM_PM));
			} else {
				((WheelView) edit.findViewById(R.id.hour)).setCurrentItem(at.get(Calendar.HOUR_OF_DAY));
			}
			((WheelView) edit.findViewById(R.id.minute)).setCurrentItem(at.get(Calendar.MINUTE));
			edit.findViewById(R.id.select_wakeup_timerange).performClick();
			Dialog range = ShadowDialog.getLatestDialog();
			((WheelView) range.findViewById(R.id.wv_data)).setCurrentItem(1);
			range.findViewById(R.id.submit).performClick();
			edit.findViewById(R.id.iv_right).performClick();
			AppHost.run(1500);
			Map<String, Object> saved = AppHost.cloud().user("wake@example.com").clocks.values().iterator().next();
			assertEquals(at.get(Calendar.HOUR_OF_DAY), saved.get("hour"));
			assertEquals(20, saved.get("smartOffset"));
			AppHost.closeFinished(edit);
			list.findViewById(R.id.iv_left).performClick();
			AppHost.closeFinished(list);

			// before the window: the sleeper tosses, then falls asleep; nothing rings
			pillow.sleeper(1, true);
			pillow.sleeper(13, false);
			tick();
			assertNull(AppHost.next(500));

			// the window opens: asleep, still nothing; then the sleeper stirs and the clock rings, before its time
			Thread.sleep((61 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L);
			tick();
			pillow.sleeper(2, false);
			assertNull(AppHost.next(500));
			pillow.sleeper(1, true);
			Activity alarm = AppHost.next(3000);
			assertEquals(AlarmActivity.class, alarm.getClass());
			assertTrue(Calendar.getInstance().before(at));
			AppHost.run(500);
			assertTrue(player().isPlaying());
		} finally {
			pillow.interrupt();
			ShadowChoreographer.setPaused(false);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void helperPlayedStoppedPausedAndEndedByItsTime() throws Exception {
		// the placement guide was seen on an earlier night, and the helper plays 15 minutes
		RuntimeEnvironment.getApplication().getSharedPreferences("guide", Context.MODE_PRIVATE).edit()
				.putBoolean("isLaunchAPP", true).commit();
		AppHost.cloud().addAccount("play@example.com", "secret1", "Sleeper");
		User user = AppHost.cloud().user("play@example.com");
		user.aiding = new java.util.LinkedHashMap<String, Object>();
		user.aiding.put("aidingTime", 15);
		user.aiding.put("smartStopFlag", 0);
		MainActivity main = relogin("play@example.com");
		try {
			// the sleep page's music switch plays the helper and stops it
			CheckBox music = nightWithTheHelper(main);
			assertTrue(player().isPlaying());
			assertTrue(music.isChecked());
			music.performClick();
			AppHost.run(500);
			assertFalse(player().isPlaying());
			assertFalse(music.isChecked());

			// played again, its 15 minutes end it, and the switch goes off
			music.performClick();
			AppHost.run(500);
			shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.MINUTES);
			assertTrue(player().isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
			AppHost.run(200);
			assertFalse(player().isPlaying());
			assertFalse(music.isChecked());

			// played again: choosing other music on the helper page pauses it, and leaving that page resumes it
			music.performClick();
			AppHost.run(500);
			assertTrue(player().isPlaying());
			openHelperTab(main);
			main.findViewById(R.id.sleep_model).performClick();
			Activity model = AppHost.next(3000);
			AppHost.run(1000);
			model.findViewById(R.id.select_music).performClick();
			assertFalse(player().isPlaying());
			Activity select = AppHost.next(3000);
			AppHost.run(500);
			select.findViewById(R.id.iv_left).performClick();
			AppHost.closeFinished(select);
			model.findViewById(R.id.iv_left).performClick();
			AppHost.run(500);
			assertTrue(model.isFinishing());
			assertTrue(player().isPlaying());
		} finally {
			ShadowChoreographer.setPaused(false);
		}
	}

	@Test
	public void reminderSavedOfflineIsSentWhenTheNetworkComesBack() throws Exception {
		MainActivity main = login("resend@example.com");
		openHelperTab(main);
		main.findViewById(R.id.sleep_remind).performClick();
		Activity remind = AppHost.next(3000);
		slide(remind.findViewById(R.id.sleep_remind_switch), true);
		// the cloud cannot be reached: the reminder is kept on the phone only
		AppHost.cloud().stop();
		remind.findViewById(R.id.iv_right).performClick();
		AppHost.until(() -> remind.isFinishing());
		assertTrue(remind.isFinishing());
		AppHost.cloud().start();
		assertNull(AppHost.cloud().user("resend@example.com").remind);

		// the network comes back: the main screen sends it
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.until(() -> AppHost.cloud().user("resend@example.com").remind != null);
		assertEquals(1, AppHost.cloud().user("resend@example.com").remind.get("flag"));
	}

	@Test
	public void helperOnSmartStopEndsTenMinutesAfterTheSleeperFallsAsleep() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("guide", Context.MODE_PRIVATE).edit()
				.putBoolean("isLaunchAPP", true).commit();
		MainActivity main = login("smart@example.com");
		assertTrue(GlobalInfo.sleepConfig.isSmartStop());
		Pillow pillow = new Pillow();
		try {
			CheckBox music = nightWithTheHelper(main);
			// the sleeper tosses, then lies still until the phone finds them asleep
			pillow.sleeper(1, true);
			pillow.sleeper(13, false);
			shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.MINUTES);
			assertTrue(player().isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
			AppHost.run(200);
			assertFalse(player().isPlaying());
			assertFalse(music.isChecked());
		} finally {
			pillow.interrupt();
			ShadowChoreographer.setPaused(false);
		}
	}
}
