/*
 * Builds the axes of a joint whose rotation is limited to one axis of its parent. The p1-to-p2
 * direction is reshaped against the parent's X, Y or Z axis, or against the world axis when there
 * is no parent IK mode. restrictAngle then zeroes the other two Euler components. The fixedX,
 * fixedY and fixedZ flags pick the case: this class sets X, and its Y and Z subclasses switch to
 * their own axis. Unlike the three-point modes, setAxis here never calls rotateAxis, and
 * initial_direction instead decides the sign of the limb direction.
 */
package core;

import display.IK;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Ik3PointsXFix extends IkMode {

    SegmentPoint p1 = null;
    SegmentPoint p2 = null;
    SegmentPoint p3 = null;

    /**
     * After any constructor in this file runs, exactly one of these flags is true.
     */
    protected boolean fixedX = false;
    protected boolean fixedY = false;
    protected boolean fixedZ = false;

    public Ik3PointsXFix(SegmentJoint segment, SegmentPoint p1, SegmentPoint p2) {
        super(segment);
        setSegmentPoints(p1, p2);
        fixedX = true;
    }

    public void setSegmentPoints(SegmentPoint p1, SegmentPoint p2) {
        p = new SegmentPoint[2];

        p[0] = p1;
        p[1] = p2;

        this.p1 = p1;
        this.p2 = p2;
    }

    public void setAxis(double time) {
        Vector3d side = new Vector3d();
        Vector3d vec = new Vector3d();//新しい軸
        Vector3d[] p_axis = null;		//親のaxis
        Point3d p1_pt = p1.getCached3DPoint(time);
        Point3d p2_pt = p2.getCached3DPoint(time);
        SegmentJoint p_segjoint=null;
        IkMode p_ik=null;

        side.sub(p2_pt, p1_pt);
        side.normalize();

        p_segjoint=segment.getParent();
        // A joint without a parent, or whose parent has no IK mode, is measured against the world
        // X, Y and Z unit vectors.
        if(p_segjoint!=null){p_ik=segment.getParent().getIk();}
        if (p_ik == null) {
            p_axis = new Vector3d[3];
            p_axis[0] = new Vector3d(1, 0, 0);
            p_axis[1] = new Vector3d(0, 1, 0);
            p_axis[2] = new Vector3d(0, 0, 1);
        } else {
            p_axis = p_ik.axis;
        }

        //Y軸固定
        if(fixedY){
        	 vec=new Vector3d(p_axis[1]);
        	 side = IK.cross2(IK.cross2(vec, side), vec);
        	 side.normalize();
        	 axis[0]=side;
        	 axis[1]=vec;
        	 axis[2] = IK.cross2(vec,side);
        }
        //X方向固定
        if(fixedX){
            // For 'y' the limb direction is flipped before it is placed in the second slot, so the
            // frame points the other way along the limb.
            if (initial_direction == 'y') side.negate();
            vec = new Vector3d(p_axis[0]);
            side = IK.cross2(IK.cross2(vec, side), vec);
            side.normalize();
            axis[0] = vec;
            axis[1] = side;
            axis[2] = IK.cross2(vec, side);
        }
        //Z軸固定
        if(fixedZ){
            // In Z-fixed mode only x, X, y and Y are handled. For z or Z no branch runs and axis
            // keeps its previous vectors.
            if (initial_direction == 'x' || initial_direction == 'X') {
                if (initial_direction == 'X') side.negate();
                vec=new Vector3d(p_axis[2]);
                side = IK.cross2(IK.cross2(vec, side), vec);
                side.normalize();
                axis[0]=side;
                axis[1]=IK.cross2(side, vec);
                axis[2]=vec;
            }
            if (initial_direction == 'y' || initial_direction == 'Y') {
                if (initial_direction == 'y') side.negate();
                vec=new Vector3d(p_axis[2]);
                side = IK.cross2(IK.cross2(vec, side), vec);
                side.normalize();
                axis[0] = IK.cross2(side, vec);
                axis[1] = side;
                axis[2] = vec;
            }
        }
    }
    /**
     * Keeps only the component of the fixed axis, for example with fixedX the angles (0.3, 0.1,
     * -0.2) become (0.3, 0, 0).
     */
    protected void restrictAngle(Vector3d dest) {
        if (fixedX) {dest.y = 0; dest.z=0;}
        if (fixedY) {dest.x = 0; dest.z=0;}
        if (fixedZ) {dest.x = 0; dest.y=0;}

    }

}
