/*
 * Derives a joint's axes from four points, read in reverse so that the field p1 feeds the local
 * p4_pt and so on. The forward axis is the midpoint of p2 and p3 minus the midpoint of p4 and p1.
 * The vertical axis is the midpoint of p1 and p2 minus that of p3 and p4, keeping only y.
 * IK.cross2 of the two gives the third axis, and rotateAxis is not applied.
 */
package core;

import display.IK;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Ik4PointsPlane extends IkMode {

    SegmentPoint p1 = null;
    SegmentPoint p2 = null;
    SegmentPoint p3 = null;
    SegmentPoint p4 = null;

    public Ik4PointsPlane(SegmentJoint segment, SegmentPoint p1,
            SegmentPoint p2, SegmentPoint p3, SegmentPoint p4) {
        super(segment);
        setSegmentPoints4(p1, p2, p3, p4);
    }

    public void setSegmentPoints4(SegmentPoint p1, SegmentPoint p2,
            SegmentPoint p3, SegmentPoint p4) {
        p = new SegmentPoint[4];

        p[0] = p1;
        p[1] = p2;
        p[2] = p3;
        p[3] = p4;

        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    public void setAxis(double time) {
        Vector3d r = new Vector3d();
        Vector3d h = new Vector3d();
        Vector3d f = new Vector3d();
        Point3d p4_pt = p1.getCached3DPoint(time);
        Point3d p3_pt = p2.getCached3DPoint(time);
        Point3d p2_pt = p3.getCached3DPoint(time);
        Point3d p1_pt = p4.getCached3DPoint(time);

        h.add(p4_pt, p3_pt);
        r.add(p2_pt, p1_pt);
        r.sub(h, r);
        r.scale(0.5);
        // Zeroing x and z leaves r purely vertical. With p1 and p2 at y=2 and p3 and p4 at y=0, r
        // is (0,2,0) and normalizes to (0,1,0).
        r.x = 0;
        r.z = 0;

        h.add(p3_pt, p2_pt);
        f.add(p1_pt, p4_pt);
        f.sub(h, f);
        f.scale(0.5);

        h.set(IK.cross2(f, r));

        h.normalize();
        r.normalize();
        f.normalize();

        axis[0] = f;
        axis[1] = r;
        axis[2] = h;
    }

}
