/*
 * Checks how Java 3D and vecmath compose translation and rotation matrices, printing each matrix
 * and asserting where the origin lands. A pure translation moves the origin to (100, 200, 0).
 * Putting a 90° Z rotation to the left of that translation moves it to (-200, 100, 0), shown once
 * with Transform3D and again with Matrix4d. The disp helper prints a Transform3D row by row.
 */
package core;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import junit.framework.TestCase;

/**
 * Tests for Transform3D
 */
public class TestSegmentLine extends TestCase {

    /**
     * constructor
     *
     * @param testName String: test name
     */
    public TestSegmentLine(String testName) {
        super(testName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Test of getTransform3D method
     */
    public void testGetTransform3D() {
        Transform3D m = new Transform3D();
        m.setTranslation(new Vector3d(100, 200, 0));

        this.disp(m);

        Point3d pt = new Point3d();
        m.transform(pt);
        assertEquals(100, pt.x, 0f);
        assertEquals(200, pt.y, 0f);
        assertEquals(0, pt.z, 0f);

        // Matrix3d
        Matrix3d m3 = new Matrix3d();
        m3.setIdentity();
        Matrix3d m3rot = new Matrix3d();
        m3rot.rotZ(Math.toRadians(90));
        // Identity times a 90° Z rotation is just that rotation, which setRotation then places in
        // a Transform3D.
        m3.mul(m3rot);
        Transform3D m3t = new Transform3D();
        m3t.setRotation(m3);
        System.out.println(zkmToString(""));
        this.disp(m3t);

        // rotation
        Transform3D rot = new Transform3D();
        rot.rotZ(Math.toRadians(90));
        System.out.println(zkmToString(""));
        this.disp(rot);

        // move * rot
        System.out.println(zkmToString(""));
        // m becomes translation times rotation, so points are rotated first and then moved by
        // (100, 200, 0).
        m.mul(rot);
        this.disp(m);

        // rot * move
        System.out.println(zkmToString(""));
        // setTranslation replaces only the translation part and keeps m's rotation, and rotation
        // leaves the origin fixed, so m still sends the origin to (100, 200, 0).
        m.setTranslation(new Vector3d(100, 200, 0));
        // rot becomes rotation times m. The origin goes to (100, 200, 0) through m, then the 90° Z
        // rotation maps (x, y) to (-y, x), giving (-200, 100, 0).
        rot.mul(m);
        this.disp(rot);
        pt = new Point3d();
        rot.transform(pt);
        assertEquals(-200, pt.x, 0f);
        // cos 90° is not exactly zero in floating point, so y is compared with a small tolerance.
        assertEquals(100, pt.y, 0.001);
        assertEquals(0, pt.z, 0f);

        // rot * move
        Matrix4d m4 = new Matrix4d();
        m4.setIdentity();
        Matrix4d m4rot = new Matrix4d();
        m4rot.rotZ(Math.toRadians(90));
        m4.mul(m4rot);
        // Resetting to identity first matters; otherwise the earlier rotation would stay in m4rot
        // and be applied a second time.
        m4rot.setIdentity();
        m4rot.setTranslation(new Vector3d(100, 200, 0));
        m4.mul(m4rot);
        pt = new Point3d();
        m4.transform(pt);
        assertEquals(-200, pt.x, 0f);
        assertEquals(100, pt.y, 0.001);
        assertEquals(0, pt.z, 0f);

        if (SegmentJoint.a) {
            SegmentPoint.a = !SegmentPoint.a;
        }

    }

    private void disp(Transform3D v) {
        Matrix4f m = new Matrix4f();
        // The matrix is copied into single-precision floats, so the printed values carry float
        // rounding.
        v.get(m);
        int i = 0;
        while (i < 4) {
            System.out.print(zkmToString(""));
            int j = 0;
            while (j < 4) {
                System.out.print(m.getElement(i, j));
                System.out.print(" ");
                j++;
            }
            System.out.println("");
            i++;
        }
    }

    private static String zkmToString(String val) {
        char[] cc = val.toCharArray();
        int len = cc.length, i = 0;
        boolean b = len != 1;
        while (true) {
            if (b) {
                if (i >= len) {
                    return (new String(cc));
                }
                b = false;
                continue;
            }
            char cx = cc[i];
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 96;
                    break;
            }
            cc[i] = (char) (cx ^ key);
            i++;
            b = true;
        }
    }

}
