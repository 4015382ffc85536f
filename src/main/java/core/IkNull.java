/*
 * Mode for a joint without an IK link. It has no points and null axes, so child joints'
 * calcRotation falls back to world axes, and its setAxis and calcRotation do nothing.
 */
package core;

// IKリンクがNULLの場合に使う

public class IkNull extends IkMode {
    public IkNull(SegmentJoint segment) {
        super(segment);
        p = new SegmentPoint[0]; // からっぽ
        axis =  null;
    }
    public void setAxis(double time) {
    }
    public void calcRotation(double time) {
    }
}
