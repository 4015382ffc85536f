/*
 * Checks RotPosScaleLorvovikSplinePathInterpolator, the path built from the LorvovikKeyFrame array
 * given to setKeyFrames. The keys are read back with getKeyFrames. Then calcValue is sampled at
 * each knot and between knots, checking the x position, the y scale and the rotation angle taken
 * from the quaternion. A second key set replaces the first on the same interpolator, so
 * setKeyFrames may be called again after sampling.
 */
package display;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import junit.framework.TestCase;

/** The spline path through a joint's keyframes that playback (PolygonBody.setAlpha) reads. */
public class SplineInterpolationTest extends TestCase {

    public void testThePathPassesThroughEachKeyAndRunsBetweenThem() {
        Quat4f turned = new Quat4f();
        turned.set(new AxisAngle4f(0, 0, 1, (float) Math.PI / 2));
        LorvovikKeyFrame[] keys = {key(0, 0, new Quat4f(0, 0, 0, 1)), key(0.5f, 1, turned), key(1, 2, turned)};
        RotPosScaleLorvovikSplinePathInterpolator path = new RotPosScaleLorvovikSplinePathInterpolator();
        path.setKeyFrames(keys);
        LorvovikKeyFrame[] back = new LorvovikKeyFrame[3];
        path.getKeyFrames(back);
        // getKeyFrames fills the caller's array with the very key objects passed in.
        assertSame(keys[2], back[2]);

        Quat4f q = new Quat4f();
        Vector3f pos = new Vector3f();
        Point3f scale = new Point3f();
        // Each row is a knot and the x of the key there; every key has unit scale, so the y scale
        // must be 1 at each knot.
        float[][] atKey = {{0, 0}, {0.5f, 1}, {1, 2}};
        for (float[] k : atKey) {
            path.calcValue(k[0], q, pos, scale, false);
            assertEquals(k[1], pos.x, 1e-5f);
            assertEquals(1, scale.y, 1e-5f);
        }
        path.calcValue(0.25f, q, pos, scale, false);
        assertTrue(String.valueOf(pos.x), pos.x > 0 && pos.x < 1);
        // The rotation angle is 2·acos(|w|), and Math.min keeps rounding above 1 from giving NaN.
        // For the 90° key, w = cos 45° ≈ 0.7071, so the angle comes out as π/2.
        double angle = 2 * Math.acos(Math.min(1, Math.abs(q.w)));
        // At 0.25 the path lies between the identity key and the 90° key, so the angle must stay
        // 0.1 rad away from both ends.
        assertTrue(String.valueOf(angle), angle > 0.1 && angle < Math.PI / 2 - 0.1);
        path.calcValue(0.75f, q, pos, scale, false);
        assertTrue(String.valueOf(pos.x), pos.x > 1 && pos.x < 2);
        // Both keys from knot 0.5 to 1 carry the same 90° turn, so the angle stays π/2.
        assertEquals(Math.PI / 2, 2 * Math.acos(Math.min(1, Math.abs(q.w))), 1e-3);

        // keys unevenly spaced along a steady motion: the path between them keeps that motion
        path.setKeyFrames(new LorvovikKeyFrame[] {key(0, 0, turned), key(0.2f, 2, turned), key(0.6f, 6, turned), key(1, 10, turned)});
        // The x values lie on x = 10·knot (0.2 → 2, 0.6 → 6), so knot 0.4 must give 4.
        path.calcValue(0.4f, q, pos, scale, false);
        assertEquals(4, pos.x, 1e-4f);
    }

    /**
     * Builds a key at the given knot with position (x, 0, 0), rotation q and scale (1, 1, 1); the
     * remaining arguments are left 0.
     */
    private static LorvovikKeyFrame key(float knot, float x, Quat4f q) {
        return new LorvovikKeyFrame(knot, 0, new Point3f(x, 0, 0), q, new Point3f(1, 1, 1), 0, 0, 0);
    }
}
