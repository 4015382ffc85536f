/*
 * Exercises the core skeleton on a chain: Top at the origin, Mid 100 above, Tip 100 above Mid.
 * Each test first gives the IK setup, one line per joint naming a class and an axis letter, then
 * keys 2D points, which are lifted to 3D and turned into joint rotations.
 */
package core;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import junit.framework.TestCase;
import util.LorvovikPoint;

/** The core skeleton: 2D keyframes to 3D, IK rotations, CoG and height. */
public class SkeletonTest extends TestCase {

    SegmentPointTop top;
    SegmentPointBranch mid;
    SegmentPointEnd tip;

    protected void setUp() {
        top = new SegmentPointTop("Top", "tail", new Vector3d());
        mid = new SegmentPointBranch("Mid", new Vector3d(0, 100, 0), top, top);
        tip = new SegmentPointEnd("Tip", new Vector3d(0, 100, 0), mid, top);
    }

    /**
     * Keys top, mid and tip at time t in that order, a positive third value meaning near, then
     * computes 3D points before the rotations that depend on them.
     */
    private void keys(double t, double[]... xyNear) {
        SegmentPoint[] points = {top, mid, tip};
        for (int i = 0; i < points.length; i++) {
            points[i].put2DKeyframePoint(t, new LorvovikPoint(xyNear[i][0], xyNear[i][1], xyNear[i][2] > 0));
        }
        top.calc3d(t);
        top.calcRotation(t);
    }

    public void testTwoDKeyframesGiveThreeDPointsAndTheOverFlag() {
        top.createIk(new StringBuffer("Top core.IkNull Y\nMid core.IkNull Y\n"));
        keys(0, new double[] {100, 300, 1}, new double[] {100, 200, 1}, new double[] {100, 200, 1});
        assertEquals(new Vector3d(100, 300, 0), top.getTranslation(0));
        // Mid's 2D point lies a full bone length from top, so it stays in the image plane at z =
        // 0.
        assertEquals(new Point3d(100, 200, 0), mid.getCached3DPoint(0));
        // Tip's 2D point coincides with Mid's, so its whole 100 goes into depth, on the near side.
        assertEquals(new Point3d(100, 200, 100), tip.getCached3DPoint(0));
        keys(1, new double[] {0, 0, 1}, new double[] {0, 50, 1}, new double[] {0, 300, 0});
        assertFalse(mid.get2DKeyframePoint(1).over);
        assertTrue(tip.get2DKeyframePoint(1).over);
        // Mid is 50 from top in 2D with a bone of 100, so depth is √(100² − 50²) ≈ 86.6; Tip is
        // 250 away, beyond its 100, hence over.
        assertEquals(Math.sqrt(100 * 100 - 50 * 50), mid.getCached3DPoint(1).z, 1e-9);
        double x = top.getTranslation(0.5).x;
        // Top moves from x 100 to 0 between the keys at 0 and 1.
        assertTrue("between the keys: " + x, x > 0 && x < 100);
    }

    public void testIkFixedAxisModesGiveTheJointRotations() {
        top.createIk(new StringBuffer("Top core.Ik3PointsXFix Y Top Mid\nMid core.Ik3PointsXFix Y Mid Tip\n"));
        // the tail hangs down, its tip bent towards the viewer
        keys(0, new double[] {100, 300, 1}, new double[] {100, 200, 1}, new double[] {100, 200, 1});
        assertEquals(180.0, Math.abs(top.getEulerDeg(0).x), 1e-6);
        assertEquals(90.0, Math.abs(mid.getEulerDeg(0).x), 1e-6);
        assertEquals(0.0, mid.getEulerDeg(0).y, 1e-9);
        assertEquals(0.0, mid.getEulerDeg(0).z, 1e-9);
        // the tip bent sideways as well: only its turn about the fixed X axis counts
        keys(1, new double[] {100, 300, 1}, new double[] {100, 200, 1}, new double[] {150, 150, 1});
        // Tip offset (50, −50) in 2D with length 100 leaves depth √5000 ≈ 70.7; the turn about X
        // is atan(70.7 / 50) = atan(√2) ≈ 54.7°, which equals acos(1/√3).
        assertEquals(Math.toDegrees(Math.acos(1 / Math.sqrt(3))), Math.abs(mid.getEulerDeg(1).x), 1e-6);
        assertEquals("Mid core.Ik3PointsXFix Y Mid Tip\n", mid.getIk().getIkString());
        assertEquals("Top core.Ik3PointsXFix Y Top Mid\nMid core.Ik3PointsXFix Y Mid Tip\n", top.getFileContentsIK());
    }

    public void testIkThreePointsTurnsTheJointToThePlaneOfItsPoints() {
        // The extra end site is keyed by hand, since keys only handles top, mid and tip.
        SegmentPointEnd side = new SegmentPointEnd("Side", new Vector3d(100, 0, 0), top, top);
        top.createIk(new StringBuffer("Top core.Ik3Points Y Top Mid Side\nMid core.IkNull Y\n"));
        top.put2DKeyframePoint(0, new LorvovikPoint(0, 0, true));
        mid.put2DKeyframePoint(0, new LorvovikPoint(0, 100, true));
        side.put2DKeyframePoint(0, new LorvovikPoint(100, 0, true));
        tip.put2DKeyframePoint(0, new LorvovikPoint(0, 200, true));
        top.calc3d(0);
        top.calcRotation(0);
        assertEquals(90.0, Math.abs(top.getEulerDeg(0).y), 1e-6);
        assertEquals(0.0, top.getEulerDeg(0).x, 1e-6);
        assertEquals(0.0, mid.getEulerDeg(0).x, 0);
    }

    public void testAnIkSettingWithoutADirectionIsRefused() {
        try {
            // Q is not an accepted axis letter, and the test accepts only an Error.
            top.createIk(new StringBuffer("Top core.IkNull Q\nMid core.IkNull Y\n"));
            fail();
        } catch (Error expected) {
        }
    }

    public void testCentreOfGravityAndHeight() {
        top.createIk(new StringBuffer("Top core.IkNull Y\nMid core.IkNull Y\n"));
        keys(0, new double[] {100, 300, 1}, new double[] {100, 200, 1}, new double[] {100, 100, 1});
        top.weightRatio = 0.5;
        mid.weightRatio = 0.5;
        mid.lengthRatio = 0.5;
        tip.lengthRatio = 0.5;
        assertEquals(new Point3d(100, 200, 0), top.calcCoG(0));
        assertEquals(100.0, top.getLowestY(0), 0);
        assertEquals(200.0, top.getHeight(), 0);
        top.setHeight(180);
        assertEquals(180.0, top.getHeight(), 1e-9);
        // Height 180 leaves the tip 90: 180 × 0.5, or its 100 scaled by 180 / 200.
        assertEquals(90.0, tip.getLength(), 1e-9);
    }
}
