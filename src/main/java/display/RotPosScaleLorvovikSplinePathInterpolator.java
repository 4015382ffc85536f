/*
 * Evaluates a pose (quaternion rotation, position and scale) along a spline curve built from key
 * frames, and derives differences between poses. The keyed constructor or setKeyFrames builds a
 * LorvovikCubicSplineCurve and caches its segment count in numSegments. calcValue turns alpha into
 * a segment index and local parameter through the inherited computePathInterpolation, then reads
 * all three values from that segment. Both calcDIFF methods sample through calcValue.
 */
package display;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3f;

class RotPosScaleLorvovikSplinePathInterpolator extends LorvovikSplinePathInterpolator {
    Matrix4d tMat = new Matrix4d();
    Matrix4d sMat = new Matrix4d();

    Quat4f iQuat = new Quat4f();
    Vector3f iPos = new Vector3f();
    Point3f iScale = new Point3f();
    
    LorvovikCubicSplineCurve cubicSplineCurve = new LorvovikCubicSplineCurve();
    LorvovikCubicSplineSegment []cubicSplineSegments;

    /**
     * Zero until a curve is built from at least two key frames; while zero, calcValue and both
     * calcDIFF methods return at once and leave their output arguments unchanged.
     */
    int numSegments;
    
    RotPosScaleLorvovikSplinePathInterpolator(){}

    public RotPosScaleLorvovikSplinePathInterpolator(LorvovikKeyFrame[] keyframes) {
	super(keyframes);
	cubicSplineCurve = new LorvovikCubicSplineCurve(keyFrames);
	numSegments = cubicSplineCurve.numSegments;
    }

    public void setKeyFrames(LorvovikKeyFrame[] keyframes) {
	super.setKeyFrames(keyframes);
	if (keyframes.length >= 2) {
	    cubicSplineCurve = new LorvovikCubicSplineCurve(keyFrames);
	    numSegments = cubicSplineCurve.numSegments;
	}else{
	    numSegments = 0;
	}
    }

    public void calcValue(float alpha, 
	    Quat4f quat, Vector3f pos, Point3f scale, boolean resetPos) {		 
	if (numSegments == 0) {
	    return;
	}
	
	LorvovikInterpolatorData data = new LorvovikInterpolatorData();
	data.alphaValue = alpha;
	 
	computePathInterpolation(data); 

	// The segment index is lowerKnot minus one; e.g. lowerKnot 3 with currentU 0.5 evaluates
	// segment 2 at u = 0.5.
	int cn = data.lowerKnot-1;
	if (cn == 0 && data.currentU == 0.0f) {      
	    // start of the path: take the values of key frame 1 directly
	    quat.set(keyFrames[1].quat);
	    pos.set(keyFrames[1].position);
	    scale.set(keyFrames[1].scale);
	    quat.normalize();
	    return;
	}
	
	LorvovikCubicSplineSegment cubicSplineSegment = cubicSplineCurve.getSegment(cn);
	cubicSplineSegment.getInterpolatedQuaternion(data.currentU,quat,resetPos);
	cubicSplineSegment.getInterpolatedPositionVector(data.currentU,pos);
	cubicSplineSegment.getInterpolatedScale(data.currentU,scale);
	quat.normalize();
    }
    
    
    public void calcDIFF(float alpha, float delta, Quat4f qt, Vector3f pt, Point3f s, boolean resetPos) {		 
	if (numSegments == 0) {
	    return;
	}
	
	Quat4f quat = new Quat4f();
	Quat4f quat_node = new Quat4f();
	Vector3f pos = new Vector3f();
	Vector3f pos_node = new Vector3f();
	Point3f scale = new Point3f();
	Point3f scale_node = new Point3f();
	
	float alpha1 = 0;
	float delta1 = 0;
	
	// pick the two sample points; before the start the first one is 0,
	// from the end on both samples lie at alpha
	if (alpha < 0) {
	    alpha1 = 0;
	    delta1 = 0 + delta;
	} else if (alpha >= 1) {
	    alpha1 = alpha;
	    delta1 = alpha;
	} else {
	    alpha1 = alpha;
	    delta1 = alpha + delta;
	}
	
	// Example: alpha 0.3 and delta 0.1 sample 0.3 and 0.4; alpha 1.2 samples 1.2 twice, giving the
	// identity rotation and zero differences.
	calcValue(alpha1, quat, pos, scale, resetPos);
	calcValue(delta1, quat_node, pos_node, scale_node, resetPos);
	
	Quat4f br3 = new Quat4f(quat);
	
	// qt = inverse(first) * second rotates the first sample's orientation onto the second; pt and
	// s are second minus first.
	quat.inverse();
	qt.mul(quat, quat_node);
	qt.normalize();
	pt.sub(pos_node, pos);
	s.sub(scale_node, scale);
	br3.mul(qt);
 
    }

    public void calcDIFF(float alpha, Quat4f q, Vector3f p, Point3f s, Quat4f qt, Vector3f pt, Point3f s1, boolean resetPos) {		 
	if (numSegments == 0) {
	    return;
	}
	
	Quat4f quat = new Quat4f();
	Vector3f pos = new Vector3f();
	Point3f scale = new Point3f();

	calcValue(alpha, quat, pos, scale, resetPos);

	// Copying q before inverting leaves the caller's quaternion unchanged; qt then rotates q onto
	// the curve's orientation at alpha.
	Quat4f br3 = new Quat4f(q);
	
	br3.inverse();
	qt.mul(br3, quat);
	qt.normalize();
	pt.sub(pos, p);
	s1.sub(scale, s);
 
    }
    
    public void setLimitRotation(BodySegment body) {
	// Uses the curve's own segment count, not the cached numSegments.
	for(int i=0;i<cubicSplineCurve.numSegments;i++){
	    LorvovikCubicSplineSegment segment = cubicSplineCurve.getSegment(i);
	    segment.setLimitRotation(body);
	}
    }
    

}
