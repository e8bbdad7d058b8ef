/*
 * Runs a whole phone-only night. The app listens to the accelerometer, which Accelerometer feeds
 * from its own thread, while the test advances the app's clock one minute for each minute of
 * samples delivered. Monitoring starts through the placement guide and runs behind the black
 * NoneActivity for 240 minutes, with a restless stretch from minute 100 to 140. It ends with the
 * get-up tap, after which the test checks the stored Summary, the score shown and the stage list
 * of the night the cloud received.
 */
package com.drarono.eonreston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.ui.AppMonitorGuideActivity;
import com.drarono.eonreston.ui.MainActivity;
import com.drarono.eonreston.ui.NoneActivity;
import com.drarono.eonreston.ui.SplashActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** A night monitored by the phone alone: start, the placement test, the accelerometer night, get up, the day report. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNightTest extends AppHost.ScreenTest {

	/**
	 * Samples per second of the night; a minute is HZ * 60 = 1920 samples.
	 */
	private static final int HZ = 32;

	@Test
	public void phoneNightFromStartToItsDayReport() throws Exception {
		int userId = AppHost.cloud().addAccount("phone@example.com", "secret1", "Phone");
		MainActivity main = mainScreen("phone@example.com", "secret1");
		Accelerometer sensor = new Accelerometer();
		sensor.start();

		// start: the first time, the placement test (the phone is moved: the leads light), then monitoring starts
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		Activity guide = AppHost.next(3000);
		assertEquals(AppMonitorGuideActivity.class, guide.getClass());
		// Main is paused while the guide runs its test.
		AppHost.controller(main).pause();
		View test = guide.findViewById(R.id.bt_test_start);
		// Restless from the first sample with no end, so the leads light during the placement
		// test.
		sensor.restlessFrom = 0;
		test.performClick();
		// Real time for the thread to deliver samples before the app's clock runs.
		Thread.sleep(300);
		AppHost.run(1000);
		assertTrue(bright(guide, R.id.lead1) || bright(guide, R.id.lead2) || bright(guide, R.id.lead3));
		test.performClick();
		AppHost.run(500);
		assertTrue(guide.isFinishing());

		// the night (the screen is off, no frames drawn): still 100 min, restless 40 min, still 100 min
		sensor.night(100, 140);
		ShadowChoreographer.setPaused(true);
		AppHost.controller(main).resume();
		// the hidden setting (SettingFragment hides its switch) keeps the phone's screen black while it monitors
		main.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("appMonitorForeground", true).commit();
		// With that setting on, the screen-off broadcast brings up the black NoneActivity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Activity black = AppHost.next(2000);
		assertEquals(NoneActivity.class, black.getClass());
		// Minute m is advanced only after the thread has delivered more than m full minutes of
		// samples: delivered 3840 is two minutes of 1920, so m can reach 2. Each step then runs
		// what the main looper has due.
		for (int m = 0; m < 240;) {
			if (sensor.delivered / (HZ * 60) > m) {
				m++;
				ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				Thread.sleep(1);
			}
		}
		// A second screen-off ends the black screen.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.run(1000);
		assertTrue(black.isFinishing());

		main.findViewById(R.id.iv_getup).performClick();
		// the score's page shows before the night has loaded into it
		AppHost.until(() -> main.findViewById(R.id.tv_score) != null && ((TextView) main.findViewById(R.id.tv_score)).length() > 0);
		TextView score = (TextView) main.findViewById(R.id.tv_score);
		Summary summ = new SummaryDao().queryLastData(userId, true);
		// the phone kept monitoring (still) until the get-up tap, a minute or so after the 240 of the script
		assertTrue(summ.getRecordCount() >= 240 && summ.getRecordCount() <= 245);
		// The Summary's source is -1 for this phone night.
		assertEquals(-1, summ.getSource());
		assertEquals(String.valueOf(summ.getScore()), score.getText().toString());
		List<Map<String, Object>> nights = AppHost.cloud().nights(userId);
		assertEquals(1, nights.size());
		@SuppressWarnings("unchecked")
		List<Number> stages = (List<Number>) ((Map<String, Object>) nights.get(0).get("detail")).get("sleepState");
		assertEquals(summ.getRecordCount(), stages.size());
		// Minute 60 lies in the first still stretch and must hold stage 3; minute 120 lies in the
		// restless stretch, minutes 100 to 140, and must hold 0.
		assertEquals(3, stages.get(60).intValue());
		assertEquals(0, stages.get(120).intValue());
	}

	private static boolean bright(Activity activity, int id) {
		ImageView lead = (ImageView) activity.findViewById(id);
		// A lead counts as lit when its drawable was made from leading_bright.
		return shadowOf(lead.getDrawable()).getCreatedFromResId() == R.drawable.leading_bright;
	}

	/**
	 * Logs in an account that already exists on the cloud and returns the main screen once its
	 * reports have loaded; it creates nothing on the cloud.
	 */
	static MainActivity mainScreen(String email, String password) throws Exception {
		AppHost.start();
		AppHost.saveLogin(email, password);
		AppHost.launch(SplashActivity.class);
		Activity screen = AppHost.next(5000);
		while (screen != null && !(screen instanceof MainActivity)) {
			screen = AppHost.next(10000);
		}
		assertNotNull(screen);
		AppHost.reportsLoaded(screen);
		return (MainActivity) screen;
	}

	/** The phone's accelerometer: while the app listens, it delivers the phone's motion at 32 samples a second of the night, faster than real time. */
	static class Accelerometer extends Thread {
		/**
		 * Count of samples sent, which the test reads to pace the clock; night() sets it back to
		 * 0.
		 */
		volatile long delivered;
		/** Samples of the motion, still before restlessFrom and after restlessTo (minutes). */
		volatile int restlessFrom = Integer.MAX_VALUE, restlessTo = Integer.MAX_VALUE;

		Accelerometer() {
			// A daemon, so the never-ending loop does not keep the JVM alive after the tests.
			setDaemon(true);
		}

		void night(int from, int to) {
			// restlessFrom goes to MAX_VALUE first and gets its value last, so no sample is
			// counted as restless until the new count and end are in place.
			restlessFrom = Integer.MAX_VALUE;
			delivered = 0;
			restlessTo = to;
			restlessFrom = from;
		}

		public void run() {
			ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
			long t = 0;
			while (true) {
				// Sends nothing while the app has no listener registered, so no sample is counted
				// before monitoring starts.
				if (sensors.getListeners().isEmpty()) {
					SystemClockSleep(1);
					continue;
				}
				// A burst of one second of the night, then a 1 ms sleep, so the night runs far
				// faster than real time.
				for (int i = 0; i < HZ; i++) {
					long n = delivered;
					double s = n / (double) HZ;
					// Minutes become sample counts: restlessFrom 100 is sample 192000 and
					// restlessTo 140 is sample 268800; 60L keeps the product in long.
					boolean restless = n >= restlessFrom * 60L * HZ && n < restlessTo * 60L * HZ;
					float[] v = restless
							? new float[] { (float) (3 * Math.sin(2 * Math.PI * 0.7 * s)), (float) (2 * Math.cos(2 * Math.PI * 0.4 * s)), (float) (9.2 + Math.sin(2 * Math.PI * 1.1 * s)) }
							: new float[] { 0.05f, 0.02f, (float) (9.8 + 0.03 * Math.sin(2 * Math.PI * 0.25 * s)) };
					// Event time moves 1,000,000,000 / 32 = 31,250,000 ns per sample, one second
					// of night per 32 samples.
					t += 1000000000L / HZ;
					sensors.sendSensorEventToListeners(new SensorEvent(AppHost.accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, t, v));
					// n was read once, so the restless check and the new count use the same sample
					// number.
					delivered = n + 1;
				}
				SystemClockSleep(1);
			}
		}

		private static void SystemClockSleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// An interrupt ends only this sleep; the loop goes on.
				return;
			}
		}
	}
}
