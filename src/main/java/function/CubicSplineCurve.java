/*
 * Stores control points sorted by knot and turns them into a chain of cubic segments for looking
 * up values over time. Points enter through resetPoints or the constructor, or one at a time
 * through addPoint, deletePoint and changePointTime. The padded array, segment array, knot range
 * and key count change only when updateCurve runs, so callers must run it after edits before
 * calcValueTime sees them. calcValueTime finds the two keys that bracket a time and asks the
 * segment between them for the value at the local fraction.
 */
package function;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import util.TimeComparatorFloat;

public class CubicSplineCurve {
		/**
		 * Sorted points with the first and last repeated at each end, so every segment has a
		 * neighbour on both sides.
		 */
		private BezierPoint[] keyFrames;
		/**
		 * Points keyed by knot rounded to float; knots that round to the same float share one
		 * entry.
		 */
		private SortedMap keyTree;
		/**
		 * Number of keys as of the last updateCurve, not the live map size.
		 */
		private int keyLength;
		private double maxknot;
		private double minknot;
		/**
		 * Running extremes of point values; resetPoints and updateCurve only widen them, and only
		 * deleteAllPoint resets them.
		 */
		private double maxval;
		private double minval;
		private double totalCurveLength;	
		private CubicSplineSegment[] cubicSplineSegment;	
		public int numSegments;
		public boolean updated; 

		public CubicSplineCurve() {
			super();
			this.keyTree = Collections.synchronizedSortedMap(new TreeMap(
					new TimeComparatorFloat()));
			this.keyLength = 0;
			maxknot = 0f;
			minknot = 0f;
			maxval = Float.MIN_VALUE;
			minval = Float.MAX_VALUE;
			totalCurveLength = 0f;
			cubicSplineSegment = null;
			numSegments = 0;
			updated = false;
		}

		public CubicSplineCurve(BezierPoint[] points) {
			this();
			this.resetPoints(points);
		}

		/**
		 * Rejects fewer than two points or knots that decrease; equal knots pass the check, and
		 * the later point then replaces the earlier one in the map.
		 */
		public void resetPoints(BezierPoint[] points) {
			keyTree.clear();
			int len = points.length;
			if (len < 2)
				throw new IllegalArgumentException(decodeString(""));
			for (int i = 0; i < points.length; i++) {
				if ((i > 0) && (points[i].knot < points[i - 1].knot))
					throw new IllegalArgumentException(decodeString(""));
			}
			for (int i = 0; i < points.length; i++) {
				// Each point is copied and bound to this curve, so the caller's array stays
				// separate from the stored points.
				BezierPoint m = new BezierPoint(points[i]);
				m.setCurve(this);
				keyTree.put(new Float(points[i].knot), m);
				if (points[i].value > maxval)
					maxval = points[i].value;
				if (points[i].value < minval)
					minval = points[i].value;
			}
			this.updateCurve();
		}

		public int getNumKeyframe() {
			return keyLength;
		}

		/**
		 * Stores the point under its knot, unbinding and returning any point it displaced; the
		 * segments stay stale until updateCurve.
		 */
		public synchronized BezierPoint addPoint(BezierPoint m) {
			m.setCurve(this);
			BezierPoint orig = (BezierPoint) keyTree.put(new Float(m.knot), m);
			if (orig != null)
				orig.setCurve(null);
			return orig;
		}

		public synchronized BezierPoint deletePoint(double value) {
			BezierPoint orig = (BezierPoint) keyTree.remove(new Float(
					(float) value));
			if (orig != null)
				orig.setCurve(null);
			return orig;
		}

		/**
		 * Returns null and changes nothing if no point sits at the from knot.
		 */
		public synchronized BezierPoint changePointTime(double from, double to) {
			BezierPoint orig = (BezierPoint) keyTree.remove(new Float(
					(float) from));

			if (orig == null)
				return null;

			orig.knot = to;
			this.addPoint(orig);
			return orig;
		}

		public synchronized void deleteAllPoint() {
			for (BezierPoint m : (Collection<BezierPoint>) keyTree.values()) {
				m.setCurve(null);
			}
			keyTree.clear();
			keyFrames = null;
			keyLength = 0;
			maxknot = 0f;
			minknot = 0f;
			maxval = Float.MIN_VALUE;
			minval = Float.MAX_VALUE;
			totalCurveLength = 0f;
			cubicSplineSegment = null;
			numSegments = 0;
		}

		public BezierPoint getPoint(double expectedKnot) {
			return (BezierPoint) keyTree.get(new Float((float) expectedKnot));
		}

		private void computeTotalCurveLength() {
			totalCurveLength = 0.0f;
			for (int i = 0; i < numSegments; i++)
				totalCurveLength += cubicSplineSegment[i].length;
		}

		public synchronized void updateCurve() {
			// count number of knots
			Object[] objarray = keyTree.values().toArray();
			keyLength = keyTree.size();
			if (keyLength < 2)
				return;

			// Example: keys A, B, C give [A, A, B, C, C], so segment 0 takes (A, A, B, C) and
			// segment 1 takes (A, B, C, C).
			keyFrames = new BezierPoint[keyLength + 2];
			System.arraycopy(objarray, 0, keyFrames, 1, keyLength);
			
			keyFrames[0] = (BezierPoint) objarray[0];
			keyFrames[keyLength + 1] = (BezierPoint) objarray[keyLength - 1];

			maxknot = keyFrames[keyLength + 1].knot;
			minknot = keyFrames[0].knot;

			// allocate memory for segments
			numSegments = keyLength - 1;

			// clean up curves
			if (cubicSplineSegment != null)
				cubicSplineSegment = null;
		
			cubicSplineSegment = new CubicSplineSegment[numSegments];

			// create curves for segments
			int p1 = 1, p2 = 2, p3 = 3;

			// Segment i interpolates between keyFrames[i+1] and keyFrames[i+2], that is, between
			// sorted keys i and i+1.
			for (int i = 0; i < numSegments; i++, p1++, p2++, p3++) {
				cubicSplineSegment[i] = new CubicSplineSegment(keyFrames[i],
						keyFrames[p1], keyFrames[p2], keyFrames[p3]);
			}

			// compute bounding box

			for (int i = 0; i < keyFrames.length; i++) {
				if (keyFrames[i].value > maxval)
					maxval = keyFrames[i].value;
				if (keyFrames[i].value < minval)
					minval = keyFrames[i].value;
			}
			updated = true;
		}

		/**
		 * Maps alpha in [0, 1] linearly onto the knot range; with knots 2 to 6, alpha 0.25 gives
		 * time 3.
		 */
		public double calcValueAlpha(double alpha) {
			return this.calcValueTime(minknot + alpha * (maxknot - minknot));
		}

		public double calcValueTime(double time) {
			if (keyLength == 0)
				return 0.0f;
			if (keyLength == 1)
				return ((BezierPoint) keyTree.get(keyTree.firstKey())).value;
			// The scan stops at the first key whose knot is not below time, capped at the last
			// key. With knots 0, 1, 2 and time 1.5, index ends at 3, curveNum is 2 and t is 0.5 in
			// segment 1; time 0.5 gives index 2, segment 0 and t 0.5.
			int index = 1;
			while ((index < keyLength)
					&& (time > keyFrames[index].knot)) {
				index++;
			}
			int curveNum = 0;
			double t = 0;
			// A time at or before the first knot leaves index at 1 and returns the first key's
			// value.
			if (index == 1) {
				curveNum = index;
				t = 0;
			} else {
				curveNum = index - 1;
				t = (time - keyFrames[index - 1].knot)
						/ (keyFrames[index].knot - keyFrames[index - 1].knot);
			}
			// Past the last knot, for example time 5 with knots 0, 1, 2, t is 4 and is clamped to
			// 1, giving the last key's value.
			if (t > 1) {
				if (index == keyLength)
					t = 1;
				curveNum = index - 1;
			}
			return (curveNum != 1)
					? cubicSplineSegment[curveNum - 1].getInterpolatedValue(t)
					: (t != 0) ? cubicSplineSegment[0].getInterpolatedValue(t)
							: keyFrames[1].value;
		}

		public double getMaxKnot() {
			return maxknot;
		}

		public double getMinKnot() {
			return minknot;
		}

		/**
		 * Returns the stored point objects themselves in knot order, so changing them changes this
		 * curve.
		 */
		public BezierPoint[] getCtrlPoints() {
			Object[] objarray = keyTree.values().toArray();
			BezierPoint[] points = new BezierPoint[objarray.length];
			for (int i = 0; i < objarray.length; i++)
				points[i] = (BezierPoint) objarray[i];
			return points;
		}

		/**
		 * The new curve copies each point in resetPoints, so it shares no points with this one.
		 */
		public CubicSplineCurve getCopy() {
			Object[] objarray = keyTree.values().toArray();
			BezierPoint[] points = new BezierPoint[objarray.length];
			for (int i = 0; i < objarray.length; i++)
				points[i] = (BezierPoint) objarray[i];
			return new CubicSplineCurve(points);
		}

		public double getMaxValue() {
			return maxval;
		}

		public double getMinValue() {
			return minval;
		}

		/**
		 * Live key view backed by the synchronized map; later edits show through it.
		 */
		public Set getKeys() {
			return keyTree.keySet();
		}

		// undoes the XOR scrambling of a string literal
		private static String decodeString(String s) {
			// XORs each character with a key that repeats every five positions, so applying it
			// twice restores the input.
			char[] cs = s.toCharArray();
			int i = 0;
			while (i < cs.length) {
				int key;
				switch (i % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 125;
					break;
				}
				cs[i] = (char) (cs[i] ^ key);
				i++;
			}
			return new String(cs);
		}
	}
