/*
 * Runs the sleep-stage points through Bazier.createCurve1 and walks the curve in step with them.
 * Each point must appear on the curve with the same x and a y within 0.01. Between two neighbours
 * the curve must stay inside their y range. The curve must end at the doubled end anchor, and x
 * must rise strictly along it.
 */
package com.drarono.eonreston.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarono.eonreston.server.Bazier.CvPoint;

import java.util.List;

import org.junit.Test;

/** The curve of the sleep-stage chart through the points DetailServer builds. */
public class BazierTest {

	@Test
	public void curvePassesThroughEachPointWithXIncreasing() {
		// as DetailServer: fallen asleep at y 0, stage levels times 1000, a bed event, and the end anchor twice
		CvPoint[] points = { new CvPoint(60, 0, -101, 0), new CvPoint(900, 3000), new CvPoint(2400, 1000),
				new CvPoint(3000, 3000), new CvPoint(3060, 0, -103, 0), new CvPoint(4200, 2000),
				new CvPoint(6000, 0, -102, 0), new CvPoint(6180, -500), new CvPoint(6180, -500) };
		List<CvPoint> curve = new Bazier().createCurve1(points);

		int at = 0;
		for (int i = 0; i < points.length - 1; i++) {
			CvPoint p = points[i];
			CvPoint q = points[i + 1];
			// at only moves forward, as the points are taken in x order. If a point's x is missing
			// from the curve, the exact-x assertion fails at the next larger x.
			while (curve.get(at).x < p.x) {
				at++;
			}
			assertEquals("x of point " + i, p.x, curve.get(at).x, 0f);
			assertEquals("y of point " + i, p.y, curve.get(at).y, 0.01f);
			// between two points the curve stays within their levels: no stage above awake or below deep
			for (int k = at; k < curve.size() && curve.get(k).x <= q.x; k++) {
				float y = curve.get(k).y;
				assertTrue("overshoot at x " + curve.get(k).x, y >= Math.min(p.y, q.y) - 0.01f && y <= Math.max(p.y, q.y) + 0.01f);
			}
		}
		assertEquals(6180f, curve.get(curve.size() - 1).x, 0f);
		assertEquals(-500f, curve.get(curve.size() - 1).y, 0.01f);
		// Strictly greater, so a repeated x, even from the doubled end anchor, fails.
		for (int k = 1; k < curve.size(); k++) {
			assertTrue("x increases at " + k, curve.get(k).x > curve.get(k - 1).x);
		}
	}
}
