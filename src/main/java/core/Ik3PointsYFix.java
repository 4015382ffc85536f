/*
 * Same fixed-axis mode, limited to the parent's Y axis instead of X.
 */
package core;

public class Ik3PointsYFix extends Ik3PointsXFix{
    public Ik3PointsYFix(SegmentJoint segment, SegmentPoint p1, SegmentPoint p2) {
    	super(segment, p1, p2);
    	fixedY=true;fixedX=false;
    }

}
