/*
 * Turns the scattered points of a chart into a dense list of points along a smooth curve.
 * createCurve1 sorts and de-duplicates the input, works out a slope for every segment and a
 * clamped tangent for every point, and then samples one cubic segment per neighbouring pair, eight
 * samples each, followed by the last point. CvPoint is the point type both going in and coming
 * out; the curve code never reads its status fields, and the points it creates leave them at 0.
 */
package com.drarono.eonreston.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Smooth curve through the points of the sleep-stage chart (DetailServer). Between each pair of
 * neighbouring points it draws a cubic Bezier segment whose inner control points sit at a third
 * and two thirds of the way along x, with slopes chosen as in monotone cubic interpolation
 * (Fritsch-Carlson): the curve passes through every point, x grows steadily along it, and it never
 * overshoots above or below its neighbouring points.
 */
public class Bazier {
	/** curve samples per segment between two points */
	private static final int STEPS = 8;

	/**
	 * The curve through the given points, as sample points in order of x. The points are taken
	 * in order of x; a point with the same x as the one before it adds nothing.
	 */
	public List<CvPoint> createCurve1(CvPoint[] controlPoints) {
		List<CvPoint> curve = new ArrayList<CvPoint>();
		// Null or empty input gives an empty list, never null.
		if (controlPoints == null || controlPoints.length == 0) {
			return curve;
		}
		// Sorting a clone leaves the caller's array in its own order.
		CvPoint[] sorted = controlPoints.clone();
		Arrays.sort(sorted, new Comparator<CvPoint>() {
			@Override
			public int compare(CvPoint a, CvPoint b) {
				return Float.compare(a.x, b.x);
			}
		});
		// drop points that repeat an x
		List<CvPoint> pts = new ArrayList<CvPoint>();
		for (CvPoint p : sorted) {
			// Strictly greater keeps the first point of each x, so every later delta divides by a
			// positive width.
			if (pts.isEmpty() || p.x > pts.get(pts.size() - 1).x) {
				pts.add(p);
			}
		}
		int n = pts.size();
		// A single point, or many sharing one x, gives that one point back; with no segment there
		// is no slope to compute.
		if (n == 1) {
			curve.add(new CvPoint(pts.get(0).x, pts.get(0).y));
			return curve;
		}
		// slopes of the straight lines between neighbours
		float[] delta = new float[n - 1];
		for (int i = 0; i < n - 1; i++) {
			delta[i] = (pts.get(i + 1).y - pts.get(i).y) / (pts.get(i + 1).x - pts.get(i).x);
		}
		// tangent at each point: 0 at a peak, a valley or a flat part, else the mean of both sides
		float[] m = new float[n];
		// Each end tangent takes the slope of its only segment.
		m[0] = delta[0];
		m[n - 1] = delta[n - 2];
		for (int i = 1; i < n - 1; i++) {
			// Example: slopes 1 and 0 multiply to 0, so the middle tangent is 0; slopes 2 and 4
			// give 3.
			m[i] = delta[i - 1] * delta[i] <= 0 ? 0 : (delta[i - 1] + delta[i]) / 2;
		}
		// limit the tangents so that no segment overshoots
		for (int i = 0; i < n - 1; i++) {
			// A flat segment forces both of its end tangents to 0, so the segment is a straight
			// line and cannot bulge.
			if (delta[i] == 0) {
				m[i] = 0;
				m[i + 1] = 0;
				continue;
			}
			// a and b are the tangents measured against the segment's own slope; when the point
			// (a, b) lies outside the circle of radius 3 (s above 9), both are scaled back onto
			// it.
			float a = m[i] / delta[i];
			float b = m[i + 1] / delta[i];
			float s = a * a + b * b;
			if (s > 9) {
				// Example: a = b = 3 gives s = 18 and t about 0.707, so both ratios become about
				// 2.12 and a² + b² is 9.
				float t = (float) (3 / Math.sqrt(s));
				m[i] = t * a * delta[i];
				m[i + 1] = t * b * delta[i];
			}
		}
		for (int i = 0; i < n - 1; i++) {
			CvPoint p0 = pts.get(i);
			CvPoint p3 = pts.get(i + 1);
			// Control points sit at x + h and x + 2h with heights that follow the end tangents;
			// e.g. from (0,0) to (3,3) with tangents 1 and 0, h = 1, y1 = 1 and y2 = 3.
			float h = (p3.x - p0.x) / 3;
			float y1 = p0.y + m[i] * h;
			float y2 = p3.y - m[i + 1] * h;
			for (int k = 0; k < STEPS; k++) {
				// t runs from 0 up to 7/8; t = 1 is left out because it is the start of the next
				// segment, so no point is doubled.
				float t = (float) k / STEPS;
				float u = 1 - t;
				// the x control points are evenly spaced, so x is linear in t
				float x = p0.x + (p3.x - p0.x) * t;
				// Cubic Bernstein form; in the example above, t = 0.5 gives y = 0.375 + 1.125 +
				// 0.375 = 1.875.
				float y = u * u * u * p0.y + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * p3.y;
				curve.add(new CvPoint(x, y));
			}
		}
		// The last point is added once at the end, so n points give (n - 1) * STEPS + 1 samples,
		// e.g. 17 for 3 points.
		CvPoint last = pts.get(n - 1);
		curve.add(new CvPoint(last.x, last.y));
		return curve;
	}

	/**
	 * A chart point. status and statusValues carry the bed events of DetailServer (-101 asleep,
	 * -102 got up, -103 left the bed, -104 back in bed with the time away).
	 */
	public static class CvPoint {
		public float x;
		public float y;
		public int status;
		public int statusValues;

		public CvPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public CvPoint(float x, float y, int status, int statusValues) {
			this.x = x;
			this.y = y;
			this.status = status;
			this.statusValues = statusValues;
		}
	}
}
