/*
 * Derives a joint's axes at a given time from an apex point p1 and a base made of p2 and p3. The
 * base direction p3-to-p2 becomes the first axis. The vector from the base midpoint to p1 is
 * combined with it through IK.cross2 to give the third axis, and IK.cross2 of the third and first
 * gives the second. rotateAxis then applies initial_direction.
 */
package core;

import display.IK;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Ik3PointsV extends IkMode {

    SegmentPoint p1 = null;
    SegmentPoint p2 = null;
    SegmentPoint p3 = null;

    public Ik3PointsV(SegmentJoint segment, SegmentPoint p1, SegmentPoint p2,
            SegmentPoint p3) {
        super(segment);
        setSegmentPoints(p1, p2, p3);
    }

    public void setSegmentPoints(SegmentPoint p1, SegmentPoint p2,
            SegmentPoint p3) {
        p = new SegmentPoint[3];

        p[0] = p1;
        p[1] = p2;
        p[2] = p3;

        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public void setAxis(double time) {
        Vector3d side = new Vector3d();
        Vector3d vec = new Vector3d();
        Point3d p1_pt = p1.getCached3DPoint(time);
        Point3d p2_pt = p2.getCached3DPoint(time);
        Point3d p3_pt = p3.getCached3DPoint(time);

        side.sub(p2_pt, p3_pt);

        vec.add(p2_pt, p3_pt);
        // Averaging p2 and p3 gives the base midpoint, for example (0,0,0) and (2,0,0) give
        // (1,0,0). With p1 at (1,3,0), vec then becomes (0,3,0).
        vec.scale(0.5);
        vec.sub(p1_pt, vec);

        vec.set(IK.cross2(side, vec));

        side.normalize();
        vec.normalize();

        axis[0] = side;
        axis[1] = IK.cross2(vec, side);
        axis[2] = vec;

        rotateAxis();
    }

}
