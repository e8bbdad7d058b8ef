/*
 * Feeds PhoneSleepJni a simulated night of accelerometer samples at 32 Hz and reads back its
 * report. Each sample first takes the app state and alarm value from the JNI, then passes through
 * phoneSleep. The night is 90 still minutes, 15 restless ones and 90 still again. SleepOver ends
 * the night. The result must span 195 minutes, count as a night, have percentages summing to 100,
 * and show stages that follow the motion.
 */
package com.renledex.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.drarono.eonreston.utils.SleepUtil;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A night monitored by the phone: accelerometer samples into libAlgorithm_ACT, a night out that the report accepts. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSleepJniTest {

	private static final int HZ = 32;

	/** Feeds the given minutes of samples at 32 Hz as AppRealtimeServer's worker does; returns the last live result. */
	private static Algorithm_OUT_ACT feed(PhoneSleepJni jni, Random rnd, int minutes, double move) {
		Algorithm_IN_ACT in = new Algorithm_IN_ACT();
		Algorithm_OUT_ACT out = null;
		// 90 minutes is 90 × 60 × 32 = 172800 samples.
		for (int s = 0; s < minutes * 60 * HZ; s++) {
			in.Flag_Control = jni.getAppState();
			// in g, phone flat on the mattress: gravity on z, sensor noise, and the sleeper's movement
			in.X_Data = rnd.nextGaussian() * (0.002 + move);
			in.Y_Data = rnd.nextGaussian() * (0.002 + move);
			in.Z_Data = 1 + rnd.nextGaussian() * (0.002 + move);
			in.Alarm_Duration = jni.getAlartBegin();
			out = jni.phoneSleep(in);
		}
		return out;
	}

	@Test
	public void stillRestlessStillNightMakesAReport() {
		PhoneSleepJni jni = new PhoneSleepJni();
		// AppRealtimeServer.startSleep(false)
		jni.setAppState(PhoneSleepJni.STATUS_SLEEP);
		// Memory is freed before it is initialised, in the order AppRealtimeServer.startSleep
		// uses.
		jni.freeMemory();
		jni.initMemory();
		// A fixed seed keeps the noise and the results the same on every run.
		Random rnd = new Random(7);
		Algorithm_OUT_ACT live = feed(jni, rnd, 90, 0);
		assertEquals("asleep: the sleep-helper music may stop", 0, live.getFlag_Sleep_Music());
		// A movement of 0.05 g on each axis, on top of the 0.002 g noise, marks the restless
		// stretch.
		live = feed(jni, rnd, 15, 0.05);
		assertEquals("awake again", 1, live.getFlag_Sleep_Music());
		feed(jni, rnd, 90, 0);
		// AppRealtimeServer.stopSleep
		jni.SleepOver();

		// what AppDeviceServerImpi.downHistory and ClientAnalyzeData.analyzeAppRealData take
		assertTrue(jni.SleepCountTime() > 0);
		Algorithm_OUT_ACT night = jni.getSleepResult();
		assertNotNull(night);
		int minutes = night.getTotal_Monitor_Time();
		// 90 + 15 + 90 = 195 monitored minutes, one state per minute.
		assertEquals(195, minutes);
		assertEquals(minutes, night.getSleep_State().length);
		assertEquals(minutes, night.getMotion_State().length);
		assertTrue("filed as a night in the week and month reports", SleepUtil.judgeNight(minutes * 60));
		assertEquals(100, night.getWake_Pecentage() + night.getLight_Sleep_Pecentage() + night.getTrans_Sleep_Pecentage()
				+ night.getDeep_Sleep_Pecentage());
		assertTrue(night.getSleep_Score() > 0 && night.getSleep_Score() <= 100);

		// the stages follow the motion: asleep when still, awake while restless
		short[] stage = night.getSleep_State();
		// Minutes 60 and 170 lie in the still stretches. Minute 97 lies in the restless one,
		// minutes 90 to 104.
		assertEquals(0, stage[0]);
		assertTrue(stage[60] >= 2 && stage[170] >= 2);
		assertEquals(0, stage[97]);
		assertTrue(night.getMotion_State()[97] > 0);
		assertEquals(0, night.getMotion_State()[60]);
		assertTrue(night.getDeep_Sleep_Pecentage() > 0);
		assertTrue(night.getWake_Times() >= 1);
	}
}
