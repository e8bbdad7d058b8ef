/*
 * Runs RestOnHelper and PillowHelper over a made-up night. night builds four per-minute rows with
 * a few restless stretches. A 420-minute night must get one stage per minute, a sleep time over
 * 300 minutes, stage percentages summing to 100 and a score in 1..100, and average rates near the
 * row values. A 120-minute night must get counts only.
 */
package com.pelrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrerex.impi.pillow.PillowHelper;
import com.pelrerex.impi.reston.RestOnHelper;

import org.junit.Test;

/** The night analysis of the RestOn and Pillow algorithms on made-up per-minute records. */
public class SleepAnalysisTest {

	/** Per-minute breath, heart, status and status value: restless at the start, once in the night and at the end. */
	private static byte[][] night(int minutes) {
		// The rows are breath, heart, status and status value, one entry per minute.
		byte[][] rec = new byte[4][minutes];
		for (int i = 0; i < minutes; i++) {
			// Restless minutes are 0–19, 201–214 and the last 14. For 420 minutes those are
			// 406–419, 48 minutes in all.
			boolean restless = i < 20 || (i > 200 && i < 215) || i > minutes - 15;
			rec[0][i] = (byte) (restless ? 18 : 14);
			rec[1][i] = (byte) (restless ? 72 : 58);
			// Every third restless minute has status 4, and its value row holds 2. All other
			// minutes are 0 in both rows.
			rec[2][i] = (byte) (restless && i % 3 == 0 ? 4 : 0);
			rec[3][i] = (byte) (rec[2][i] == 4 ? 2 : 0);
		}
		return rec;
	}

	@Test
	public void fullNightGetsStagesAndScore() throws Exception {
		for (SleepHelper helper : new SleepHelper[] { new RestOnHelper(), new PillowHelper() }) {
			byte[][] rec = night(420);
			SleepAnalysis s = helper.SleepAnaly(1700000000L, 8 * 3600, 1, 0, rec[0], rec[1], rec[2], rec[3]);
			String name = helper.getClass().getSimpleName();
			assertEquals(name, 420, s.SleepStages.length);
			assertTrue(name + " sleep time " + s.mdSleepAllTime, s.mdSleepAllTime > 300 && s.mdSleepAllTime <= 420);
			// A tolerance of 1 allows for rounding of the four percentages.
			assertEquals(name, 100, s.MdDeepSleepPerc + s.MdLightSleepPerc + s.MdRemSleepPerc + s.MdWakeSleepPerc, 1);
			assertTrue(name + " score " + s.QualityScale, s.QualityScale > 0 && s.QualityScale <= 100);
			// The average is (48 × 72 + 372 × 58) / 420 = 25032 / 420 ≈ 59.6 for heart. For breath
			// it is (48 × 18 + 372 × 14) / 420 ≈ 14.5.
			assertEquals(name, 59, s.MdAverHeartRate, 2);
			assertEquals(name, 14, s.MdAverBreathRate, 1);
		}
	}

	@Test
	public void shortNightGetsOnlyCounts() throws Exception {
		// 120 minutes holds only the first restless stretch and the last 14 minutes, since the
		// middle stretch starts after minute 200.
		byte[][] rec = night(120);
		SleepAnalysis s = new RestOnHelper().SleepAnaly(1700000000L, 8 * 3600, 1, 0, rec[0], rec[1], rec[2], rec[3]);
		assertNull(s.SleepStages);
		assertEquals(0, s.QualityScale);
		assertTrue(s.MdBodyMoveCnt > 0);
	}
}
