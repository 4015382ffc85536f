/*
 * Same fixed-axis mode, limited to the parent's Z axis instead of X.
 */
package core;

public class Ik3PointsZFix extends Ik3PointsXFix{
	 public Ik3PointsZFix(SegmentJoint segment, SegmentPoint p1, SegmentPoint p2) {
    	super(segment, p1, p2);
    	fixedZ=true;fixedX=false;
    }

}
