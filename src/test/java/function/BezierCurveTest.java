/*
 * Builds BezierCurve objects from (time, value) keys. The tests check that the curve meets each
 * key, stays between neighbouring values, gives equal values for mirrored keys, maps alpha onto
 * its time span, and drops a deleted key.
 */
package function;

import junit.framework.TestCase;

public class BezierCurveTest extends TestCase {

    /**
     * Adds one BezierPoint per row, then calls updateCurve(true) once before any value is read.
     */
    private BezierCurve curve(double[][] keys) {
        BezierCurve c = new BezierCurve();
        for (double[] k : keys) {
            c.addPoint(new BezierPoint(k[0], k[1]));
        }
        c.updateCurve(true);
        return c;
    }

    public void testCurvePassesThroughItsKeysAndStaysBetweenThem() {
        BezierCurve c = curve(new double[][] {{0, 0}, {10, 10}, {20, 0}});
        assertEquals(0.0, c.calcValueTime(0), 1e-6);
        assertEquals(10.0, c.calcValueTime(10), 1e-6);
        assertEquals(0.0, c.calcValueTime(20), 1e-6);
        double mid = c.calcValueTime(5);
        assertTrue("value between keys: " + mid, mid > 0 && mid < 10);
        // The keys are mirrored about time 10, so times 5 and 15 give the same value.
        assertEquals(c.calcValueTime(5), c.calcValueTime(15), 1e-6);
        assertEquals(20.0, c.getMaxKnot(), 0);
        // Alpha 0.5 of the maximum knot 20 is time 10, whose key value is 10.
        assertEquals(10.0, c.calcValueAlpha(0.5), 1e-6);
    }

    public void testDeletedKeyNoLongerShapesTheCurve() {
        BezierCurve c = curve(new double[][] {{0, 2}, {10, 8}, {20, 2}});
        // deletePoint removes the key at time 10, and updateCurve runs again before values are
        // read; the two keys left, both at 2, give 2 at time 10.
        c.deletePoint(10);
        c.updateCurve(true);
        assertEquals(2.0, c.calcValueTime(10), 1e-6);
        assertEquals(2, c.getNumKeyframe());
    }
}
