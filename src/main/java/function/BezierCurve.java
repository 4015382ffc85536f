/*
 * Keeps key frames ordered by their knot (time) in a synchronized sorted map, and rebuilds from
 * them one cubic Bezier segment for each adjacent pair of frames so that calcValueTime can
 * interpolate a value at any time. addPoint, deletePoint and changePointTime change only the map.
 * The keyFrames snapshot, the segments and the knot range are refreshed only by loadCurve or
 * updateCurve, so one of them must run after edits and before evaluating. updateCurve first
 * recomputes each frame's handle offsets from its neighbours' spacing, while loadCurve reuses the
 * offsets already stored.
 */
package function;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import util.TimeComparator;

public class BezierCurve {
    private BezierPoint[] keyFrames;
    /**
     * Keyed by the frame's knot as a Double, so two frames with the same knot cannot coexist and
     * the later put replaces the earlier one; values iterate in ascending knot order.
     */
    private SortedMap keyTree = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));
    /**
     * Frame count at the last rebuild, not the live map size; calcValueTime branches on it.
     */
    private int keyLength = 0;
    private double maxknot = 0;
    private double minknot = 0;
    /**
     * Starts at the opposite extremes so that the first value compared replaces both bounds; these
     * only widen, since neither rebuild resets them.
     */
    private double maxval = -Double.MAX_VALUE;
    private double minval = Double.MAX_VALUE;
    @SuppressWarnings("unused")
	private double totalCurveLength = 0;
    private BezierSegment[] bezierSegment;
    /**
     * Always keyLength - 1 after a rebuild with at least two frames, and indexes bezierSegment.
     */
    public int numSegments = 0;
    /**
     * indicates whether the curve has updated
     */
    public  boolean updated = false;
    public boolean weightedTangent = false;

    public BezierCurve() {
    }

    /**
     * Constructs a new curve object using an array of control points. The
     * knots of the key frames must not be in descending order.
     * 
     * @param pt
     *            array of key frames
     */
    public BezierCurve(BezierPoint[] pt) {
        resetPoints(pt);
    }

    /**
     * Rejects input whose knots go down anywhere before touching any point, but the map has
     * already been cleared by then; equal neighbouring knots pass the check and the later one wins
     * in the map.
     */
    public void resetPoints(BezierPoint[] pt) {

        keyTree.clear();
        for (int i = 0; i < pt.length; i++) {
            if (i > 0 && pt[i].knot < pt[i - 1].knot) {
                // Thrown when a frame's knot is lower than the one before it, e.g. knots 0, 2, 1
                // fail at the third frame.
                throw new IllegalArgumentException(decodeLiteral(""));
            }
        }
        for (int i = 0; i < pt.length; i++) {
            // Each input is wrapped in a new BezierPoint built from it and bound to this curve, so
            // the map holds these rather than the caller's array entries.
            BezierPoint bp = new BezierPoint(pt[i]);
            bp.setBCurve(this);
            keyTree.put(new Double(pt[i].knot), bp);
            if (pt[i].value > maxval) {
                maxval = pt[i].value;
            }
            if (pt[i].value < minval) {
                minval = pt[i].value;
            }
        }
        // Passing false keeps stored handle offsets except on frames flagged ctrlptNew, whose
        // handles are rebuilt from their neighbours.
        updateCurve(false);
    }

    /**
     * Gets the number of key frames in this curve
     * 
     * @return number of key frames
     */
    public int getNumKeyframe() {
        return keyTree.size();
    }

    /**
     * Adds a new key frame to the curve. If the frame contains the same time as
     * some existing key frames, the old one will be replaced
     * 
     * @param aframe
     *            new key frame
     */
    public synchronized BezierPoint addPoint(BezierPoint aframe) {
        aframe.setBCurve(this);

        BezierPoint curve = (BezierPoint) keyTree
                .put(new Double(aframe.knot), aframe);

        // The displaced frame is unbound so that it no longer refers to this curve.
        if (curve != null)
            curve.setBCurve(null);

        return curve;
    }

    /**
     * Deletes a key frame from the curve. If the specified time does not contain
     * a key frame, nothing is done.
     * 
     * @param knot
     *            time of the key frame to be deleted
     * @return deleted frame, otherwise, it returns null
     */
    public synchronized BezierPoint deletePoint(double knot) {

        BezierPoint retPt = (BezierPoint) keyTree.remove(new Double(knot));
        if (retPt != null) {
            retPt.setBCurve(null);
        }
        return retPt;
    }

    /**
     * Removes the frame, sets its knot and re-adds it, returning it, or null if no frame sat at
     * oldknot. If another frame already occupies newknot, addPoint detaches that frame and its
     * return value is dropped here.
     */
    public synchronized BezierPoint changePointTime(double oldknot, double newknot) {

        BezierPoint p = (BezierPoint) keyTree.remove(new Double(oldknot));

        if (p != null) {
            p.knot = newknot;
            addPoint(p);
        } else {
            return null;
        }
        return p;
    }

    /**
     * Delete all the knots and reset the max and min values
     */
    public synchronized void deleteAllPoint() {
        // Unbinds every frame before clearing, then puts every range and cache field back to its
        // starting value.
        Iterator it = keyTree.values().iterator();

        while (it.hasNext()) {
            ((BezierPoint) it.next()).setCurve(null);
        }
        keyTree.clear();
        keyFrames = null;
        keyLength = 0;

        maxknot = 0;
        minknot = 0;

        maxval = -Double.MAX_VALUE;
        minval = Double.MAX_VALUE;
        totalCurveLength = 0;
        bezierSegment = null;
        numSegments = 0;
    }

    /**
     * Gets the key frame with some specified time
     * 
     * @param knot
     *            specified time
     * @return key frame with specified time
     */
    public BezierPoint getPoint(double knot) {
        return (BezierPoint) keyTree.get(new Double(knot));
    }

    /**
     * Builds the curve segments between adjacent frames from the current
     * control points of the key frames
     */
    public synchronized void loadCurve() {
        Object[] kf = keyTree.values().toArray();
        keyLength = keyTree.size();

        // With zero or one frame there is no segment, so everything except keyLength keeps its old
        // value.
        if (keyLength < 2) {
            return;
        }
        keyFrames = new BezierPoint[keyLength];
        System.arraycopy(kf, 0, keyFrames, 0, keyLength);

        maxknot = keyFrames[keyLength - 1].knot;
        minknot = keyFrames[0].knot;

        numSegments = keyLength - 1;
        if ( bezierSegment!= null)
        	bezierSegment = null;
        bezierSegment = new BezierSegment[numSegments];

        for (int i = 0; i < keyLength - 1; i++) {

            // Control points of segment i: bc0 is frame i shifted by its out-handle (ctrl2) and
            // bc1 is frame i+1 shifted by its in-handle (ctrl1), each scaled by that frame's
            // weight. E.g. knot 4, ctrl2xoff 1, weight 2 gives bc0.knot 6.
            BezierPoint bc0 = new BezierPoint(keyFrames[i]);
            BezierPoint bc1 = new BezierPoint(keyFrames[i + 1]);
            bc0.knot += keyFrames[i].ctrl2xoff * keyFrames[i].weight;
            bc0.value += keyFrames[i].ctrl2yoff * keyFrames[i].weight;
            bc1.knot += keyFrames[i + 1].ctrl1xoff * keyFrames[i + 1].weight;
            bc1.value += keyFrames[i + 1].ctrl1yoff * keyFrames[i + 1].weight;
            bezierSegment[i] = new BezierSegment(keyFrames[i], bc0, bc1,
                    keyFrames[i + 1]);
        }

        for (int i = 0; i < keyFrames.length; i++) {
            if (keyFrames[i].value > maxval) {
                maxval = keyFrames[i].value;
            }
            if (keyFrames[i].value < minval) {
                minval = keyFrames[i].value;
            }
        }

        updated = true;
    }

    /**
     * Computes the tangent vectors from the knots' distribution, and then
     * compute the curve segments between adjacent frames
     * 
     * @param force
     *            if is true, it will reset the auxillary control points
     */
    public synchronized void updateCurve(boolean force) {
        Object[] kf = keyTree.values().toArray();
        keyLength = keyTree.size();

        if (keyLength < 2) {
            return;
        }
        keyFrames = new BezierPoint[keyLength];
        System.arraycopy(kf, 0, keyFrames, 0, keyLength);

        maxknot = keyFrames[keyLength - 1].knot;
        minknot = keyFrames[0].knot;

        numSegments = keyLength - 1;
        if ( bezierSegment!= null)
        	bezierSegment = null;
        bezierSegment = new BezierSegment[numSegments];
        double tension = 0.1f;

        if (force) {
            for (int i = 0; i < keyLength; i++) {
                // End frames get handles pointing along the chord to their single neighbour. E.g.
                // frames (0,0) and (3,6) give the first frame ctrl2 = (1,2) and ctrl1 = (-1,-2).
                if (i == 0) // first point
                {
                    keyFrames[i].ctrl2xoff = (keyFrames[i + 1].knot - keyFrames[i].knot) / 3f;
                    keyFrames[i].ctrl2yoff = (keyFrames[i + 1].value - keyFrames[i].value) / 3f;
                    keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl2xoff;
                    keyFrames[i].ctrl1yoff = -keyFrames[i].ctrl2yoff;
                } else if (i == keyLength - 1) { // last point
                    keyFrames[i].ctrl1xoff = -(keyFrames[i].knot - keyFrames[i - 1].knot) / 3f;
                    keyFrames[i].ctrl1yoff = -(keyFrames[i].value - keyFrames[i - 1].value) / 3f;
                    keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl1xoff;
                    keyFrames[i].ctrl2yoff = -keyFrames[i].ctrl1yoff;

                } else { // in the middle
                    double dx, dy, slope;
                    // Middle frames take the slope of the chord between both neighbours. E.g.
                    // neighbours (0,0) and (6,12) around a frame at knot 2 give slope 2, ctrl1 =
                    // (-2/3, -4/3) and ctrl2 = (4/3, 8/3).
                    dx = keyFrames[i + 1].knot - keyFrames[i - 1].knot;
                    dy = keyFrames[i + 1].value - keyFrames[i - 1].value;
                    slope = dy / dx;
                    keyFrames[i].ctrl1xoff = (keyFrames[i - 1].knot - keyFrames[i].knot) / 3f;
                    keyFrames[i].ctrl1yoff = slope * keyFrames[i].ctrl1xoff;
                    keyFrames[i].ctrl2xoff = (keyFrames[i + 1].knot - keyFrames[i].knot) / 3f;
                    keyFrames[i].ctrl2yoff = slope * keyFrames[i].ctrl2xoff;
                }
                // Clearing the flag means later calls with force false keep this frame's slope
                // instead of recomputing it.
                keyFrames[i].ctrlptNew = false;
            }
        } else {
            for (int i = 0; i < keyLength; i++) {
                if (keyFrames[i].ctrlptNew) {
                    if (i == 0) // first point
                    {
                        keyFrames[i].ctrl2xoff = (keyFrames[i + 1].knot - keyFrames[i].knot) / 3f;
                        keyFrames[i].ctrl2yoff = (keyFrames[i + 1].value - keyFrames[i].value) / 3f;
                        keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl2xoff;
                        keyFrames[i].ctrl1yoff = -keyFrames[i].ctrl2yoff;
                    } else if (i == keyLength - 1) { // last point
                        keyFrames[i].ctrl1xoff = -(keyFrames[i].knot - keyFrames[i - 1].knot) / 3f;
                        keyFrames[i].ctrl1yoff = -(keyFrames[i].value - keyFrames[i - 1].value) / 3f;
                        keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl1xoff;
                        keyFrames[i].ctrl2yoff = -keyFrames[i].ctrl1yoff;

                    } else { // in the middle
                        double dx, dy, slope;
                        dx = keyFrames[i + 1].knot - keyFrames[i - 1].knot;
                        dy = keyFrames[i + 1].value - keyFrames[i - 1].value;
                        slope = dy / dx;
                        keyFrames[i].ctrl1xoff = (keyFrames[i - 1].knot - keyFrames[i].knot) / 3f;
                        keyFrames[i].ctrl1yoff = slope * keyFrames[i].ctrl1xoff;
                        keyFrames[i].ctrl2xoff = (keyFrames[i + 1].knot - keyFrames[i].knot) / 3f;
                        keyFrames[i].ctrl2yoff = slope * keyFrames[i].ctrl2xoff;
                    }
                    keyFrames[i].ctrlptNew = false;
                } else {
                    // For frames already set up, the handle keeps its old slope and only its x
                    // length is rescaled to a third of the current gap. E.g. old ctrl2 (0.5, 1)
                    // has slope 2, and a gap of 3 turns it into (1, 2).
                    if (i == 0) // first point
                    {
                        double dx = keyFrames[i + 1].knot - keyFrames[i].knot;
                        double oldslope = keyFrames[i].ctrl2yoff / keyFrames[i].ctrl2xoff;
                        keyFrames[i].ctrl2xoff = dx / 3f;
                        keyFrames[i].ctrl2yoff = oldslope * keyFrames[i].ctrl2xoff;
                        keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl2xoff;
                        keyFrames[i].ctrl1yoff = -keyFrames[i].ctrl2yoff;

                    } else if (i == keyLength - 1) // last point
                    {
                        double dx = keyFrames[i].knot - keyFrames[i - 1].knot;
                        double oldslope = keyFrames[i].ctrl1yoff / keyFrames[i].ctrl1xoff;
                        keyFrames[i].ctrl1xoff = -dx / 3f;
                        keyFrames[i].ctrl1yoff = oldslope * keyFrames[i].ctrl1xoff;
                        keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl1xoff;

                        keyFrames[i].ctrl2yoff = -keyFrames[i].ctrl1yoff;

                    } else { // in the middle
                        // In-handle and out-handle of a middle frame keep separate slopes, so a
                        // frame with differing slopes keeps them through this rescale.
                        double oldslope = keyFrames[i].ctrl1yoff / keyFrames[i].ctrl1xoff;
                        keyFrames[i].ctrl1xoff = (keyFrames[i - 1].knot - keyFrames[i].knot) / 3.0F;
                        keyFrames[i].ctrl1yoff = oldslope * keyFrames[i].ctrl1xoff;

                        oldslope = keyFrames[i].ctrl2yoff / keyFrames[i].ctrl2xoff;
                        keyFrames[i].ctrl2xoff = (keyFrames[i + 1].knot - keyFrames[i].knot) / 3.0F;
                        keyFrames[i].ctrl2yoff = oldslope * keyFrames[i].ctrl2xoff;
                    }
                    if (keyFrames[i].breakTangent || i == keyLength - 1) {
                        continue;
                    }
                    if (i != 0 && keyFrames[i].ctrl1yoff / keyFrames[i].ctrl1xoff
                            != keyFrames[i].ctrl2yoff / keyFrames[i].ctrl2xoff) {
                    }
                }
            }
        }

        // flip the tangents of unbroken frames whose in-handle lies after the out-handle
        for (int i = 0; i < keyLength - 1; i++) {
            new BezierPoint(keyFrames[i]);
            if (!keyFrames[i].breakTangent && keyFrames[i].ctrl1xoff > keyFrames[i].ctrl2xoff) {
                double oldyoff = keyFrames[i].ctrl1yoff;
                keyFrames[i].ctrl1xoff = -keyFrames[i].ctrl1xoff;
                keyFrames[i].ctrl2xoff = -keyFrames[i].ctrl2xoff;
                keyFrames[i].ctrl1yoff = keyFrames[i].ctrl2yoff;
                keyFrames[i].ctrl2yoff = oldyoff;
            }
        }

        for (int i = 0; i < keyLength - 1; i++) {
            BezierPoint bc0 = new BezierPoint(keyFrames[i]);
            BezierPoint bc1 = new BezierPoint(keyFrames[i + 1]);
            bc0.knot += keyFrames[i].ctrl2xoff * keyFrames[i].weight;
            bc0.value += keyFrames[i].ctrl2yoff * keyFrames[i].weight;
            bc1.knot += keyFrames[i + 1].ctrl1xoff * keyFrames[i + 1].weight;
            bc1.value += keyFrames[i + 1].ctrl1yoff * keyFrames[i + 1].weight;
            bezierSegment[i] = new BezierSegment(keyFrames[i], bc0, bc1,
                    keyFrames[i + 1]);
        }

        for (int i = 0; i < keyFrames.length; i++) {
            if (keyFrames[i].value > maxval) {
                maxval = keyFrames[i].value;
            }
            if (keyFrames[i].value < minval) {
                minval = keyFrames[i].value;
            }
        }

        updated = true;
    }

    /**
     * Computes the point's value at location where alpha is the proportion
     * along the whole curve's life
     * 
     * @param alpha
     *            [0.0,1.0],the proportion of a frame's life
     * @return Point's value at some point on the curve
     */
    public double calcValueAlpha(double alpha) {
        // Maps alpha linearly onto the knot range of the last rebuild. E.g. knots 2 to 10 with
        // alpha 0.25 evaluate at time 4.
        return calcValueTime(minknot + (maxknot - minknot) * alpha);
    }

    /**
     * Computes the point's value at some time
     * 
     * @param knot
     *            the time to compute the point's value
     * @return the point's value at some point on the curve
     */
    public double calcValueTime(double knot) {
        double valueTime = 0;

        // Defaults to the last segment, which is used when no compared key frame lies at or after
        // the knot.
        int segment = numSegments - 1;
        if (keyLength == 0) {
            return valueTime;
        }
        if (keyLength == 1) {
            // With a single frame the curve is flat at that frame's value.
            return ((BezierPoint) keyTree.get(keyTree.firstKey())).value;
        }
        // Picks the segment ending at the first frame whose knot is at or above the time. E.g.
        // knots 0,1,2,3 and time 1.5 give segment 1. A time before the start gives segment 0, and
        // a time past keyFrames[numSegments-1] keeps the last segment, so the final frame is never
        // compared.
        for (int i = 1; i < numSegments; i++) {
            if (knot > keyFrames[i].knot) {
                continue;
            } else {
                segment = i - 1;
                break;
            }
        }

        // The exact start time returns the first frame's stored value directly instead of going
        // through the segment.
        if (segment == 0 && knot == minknot) {
            valueTime = keyFrames[0].value;
        } else {
            valueTime = bezierSegment[segment].getInterpolatedValue(knot);
        }

        return valueTime;
    }

    public double getMaxKnot() {
        return maxknot;
    }

    public double getMinKnot() {
        return minknot;
    }

    /**
     * Returns the frames currently in the map in ascending knot order, including edits not yet
     * rebuilt.
     */
    public BezierPoint[] getCtrlPoints() {
        BezierPoint[] cps = (BezierPoint[]) keyTree.values().toArray(
                new BezierPoint[0]);
        return cps;
    }

    /**
     * Hands the current map frames to the array constructor, which wraps each one in a new
     * BezierPoint and rebuilds with force false; the max and min values are recomputed from those
     * frames.
     */
    public BezierCurve getCopy() {
        BezierCurve bcv;
        Object[] kf = keyTree.values().toArray();

        BezierPoint[] pt = new BezierPoint[kf.length];
        for (int i = 0; i < kf.length; i++) {
            pt[i] = (BezierPoint) kf[i];
        }
        bcv = new BezierCurve(pt);

        return bcv;
    }

    public double getMaxValue() {
        return maxval;
    }

    public double getMinValue() {
        return minval;
    }

    /**
     * Returns the map's key set view, so it reflects later additions and deletions.
     */
    public Set getKeys() {
        return keyTree.keySet();
    }

	/**
	 * Combines each character with a key chosen by its position modulo 5 using XOR, so the same
	 * call applied twice restores the input. Positions 0 to 3 use their own listed keys and
	 * position 4 keeps the default of 124.
	 */
	private static String decodeLiteral(String encoded) {
        char[] encodedChars = encoded.toCharArray();

        int i = 0;
        while (i < encodedChars.length) {
            int cipherKey = 124;
            switch (i % 5) {
            case 0:
            	cipherKey = 122;
                break;
            case 1:
                cipherKey = 63;
                break;
            case 2:
            	cipherKey = 46;
                break;
            case 3:
            	cipherKey = 85;
                break;
            }

            encodedChars[i] = (char) (encodedChars[i] ^ cipherKey);
            i++;
        }

        return new String(encodedChars);
    }
}
