/*
 * Builds one segment of a keyframe animation curve between the second and third of four keyframes,
 * with the outer two shaping the end tangents. The constructor copies the keyframes, derives
 * tangent weights from tension, continuity and bias, and fits cubic polynomials for position,
 * scale and quaternion components, plus three rotation vectors for the rotation. The segment's arc
 * length is then computed by Gauss-Legendre quadrature. Callers sample position, scale or rotation
 * at a parameter in [0,1], and getInterpolatedValue maps a time fraction to an arc-length
 * fraction. setLimitRotation can store a corrected middle rotation that getInterpolatedQuaternion
 * routes through when its torsoLimit flag is set.
 */
package display;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import util.Logger;

public class LorvovikCubicSplineSegment {
  // cubic polynomial coefficients for scale and rotation
  Point3f e0, e1, e2, e3;
  /**
   * f0 to f3 are the rotation cubic, fitted one quaternion component at a time exactly like the
   * position cubic; e0 to e3 above are the scale cubic.
   */
  Quat4f f0, f1, f2, f3;
  // cubic polynomial coefficients for position
  Point3f c0, c1, c2, c3;
  // vector to store intermediate rotations
  Vector3f omega1, omega2, omega3;
  /**
   * Receives a copy of p1's quaternion in computeQuaternionCoefficients.
   */
  Quat4f quat0 = new Quat4f();
  // 5 point Gauss-Legendre nodes and weights on [0,1]
  static final double modRoot[] =
                           {0.046910077,0.230765345,0.5,0.769234655,0.953089922};
  /**
   * The five weights sum to 1, so the weighted sum of speeds at the nodes approximates the
   * integral over [0,1]; computeLength rescales nodes and result for a shorter interval.
   */
  static final double modCoeff[] =
                          {0.118463442,0.239314335,0.284444444,0.239314335,0.118463442};
  /**
   * Copies of the four keyframes; every sampling method and setLimitRotation reads only indices 1
   * and 2, the segment's ends.
   */
  LorvovikKeyFrame keyFrame[] = new LorvovikKeyFrame[4];
  // tangent weights from tension, continuity and bias
  float ddb, dda, dsb, dsa;
  /**
   * Arc length of the whole segment, filled by the four-keyframe constructor and used as the
   * divisor in getInterpolatedValue.
   */
  float length;
  /**
   * 1 means straight-line interpolation, in which case no polynomial coefficients are computed and
   * they stay null.
   */
  int linear;
  // limited rotation in the middle of the segment, or null if not limited
  Quat4f halfRotation = null;

  /**
   * Leaves keyFrame entries and all coefficients null; with length 0, getInterpolatedValue returns
   * its input unchanged.
   */
  LorvovikCubicSplineSegment() {
  	length = 0;
  }

  /**
   * The segment runs from p1 to p2; prev1 and next1 only shape the tangents at those two ends.
   */
  LorvovikCubicSplineSegment(LorvovikKeyFrame prev1, LorvovikKeyFrame p1, LorvovikKeyFrame p2, LorvovikKeyFrame next1) {
    keyFrame[0] = new LorvovikKeyFrame(prev1);    // prev1, p1, p2 and next1 are 4 keyframes
    keyFrame[1] = new LorvovikKeyFrame(p1);       // make copies of the keyframes;
    keyFrame[2] = new LorvovikKeyFrame(p2);
    keyFrame[3] = new LorvovikKeyFrame(next1);
    // Only p2's flag decides whether the segment is linear; p1's flag is not read.
    if (p2.linear != 1)
      linear = 0;
    else {
      linear = 1;
      length = computeLength(1.0f);
      return;
    }
    // Order matters: the first call sets ddb, dda, dsb and dsa, which both later calls read, and
    // the Hermite step flips quaternion signs on the passed-in keyframes before the quaternion
    // step copies them.
    computeCommonCoefficients(prev1, p1, p2, next1);
    computeHermiteCoefficients(prev1, p1, p2, next1);
    computeQuaternionCoefficients(prev1, p1, p2, next1);
    length = computeLength(1.0f);
  }

  // compute the tangent weights (ddb etc.) from tension, continuity and bias
  private void computeCommonCoefficients(LorvovikKeyFrame prev1, LorvovikKeyFrame p1, LorvovikKeyFrame p2, LorvovikKeyFrame next1) {
    // first term
    float rm1 = 1 - p1.tension;
    float rm2 = 1 - p1.continuity;
    float rm3 = 1 - p1.bias;
    float rp1 = 1 + p1.continuity;
    float rp2 = 1 + p1.bias;
    // With tension, continuity and bias all 0 the four weights are 1; tension 0.5 alone halves all
    // of them to 0.5.
    ddb = rm1*rm2*rm3;
    dda = rm1*rp1*rp2;
    // second term
    rm1 = 1 - p2.tension;
    rm2 = 1 - p2.continuity;
    rm3 = 1 - p2.bias;
    rp1 = 1 + p2.continuity;
    rp2 = 1 + p2.bias;
    // At p2 the continuity sign is swapped relative to p1: dsb pairs (1+c) with (1-b), whereas ddb
    // pairs (1-c) with (1-b).
    dsb = rm1*rp1*rm3;
    dsa = rm1*rm2*rp2;
  }

  /**
   * Four-dimensional dot product; a negative value means the two quaternions lie in opposite
   * hemispheres.
   */
  private double sclrProduct(Quat4f p, Quat4f q) {
  	return p.w*q.w + p.x*q.x + p.y*q.y + p.z*q.z;
  }

 // compute all the spline coefficients together
 private void computeHermiteCoefficients(LorvovikKeyFrame prev1, LorvovikKeyFrame p1, LorvovikKeyFrame p2,
                                          LorvovikKeyFrame next1) {
 // check whether adjacent elements of keyframes all have the same sign
    double R = sclrProduct(p1.quat, p2.quat);
    // q and -q give the same rotation, so flipping a sign to make the dot product non-negative
    // lets the component-wise cubic take the shorter way round. The flips change the quaternions
    // of the keyframes passed in, not the copies in keyFrame. p2 is aligned to p1 first, so the
    // later check of next1 compares against the already-flipped p2.
    int sign = (R<0) ? -1 : ((R == 0) ? 0 : 1);
    if ( sign < 0) {
    			// negate p2 if quaternions on either side have different signs
           p2.quat.w *= -1; p2.quat.x *= -1; p2.quat.y *= -1; p2.quat.z *= -1;
    }
    R = sclrProduct(prev1.quat, p1.quat);
    sign = (R<0) ? -1 : ((R == 0) ? 0 : 1);
    if ( sign < 0) {
                // negate prev1 if quaternions on either side have different signs
           prev1.quat.w *= -1; prev1.quat.x *= -1; prev1.quat.y *= -1; prev1.quat.z *= -1;
    }
    R = sclrProduct(p2.quat, next1.quat);
    sign = (R<0) ? -1 : ((R == 0) ? 0 : 1);
    if ( sign < 0) {
                // negate next1 if quaternions on either side have different signs
           next1.quat.w *= -1; next1.quat.x *= -1; next1.quat.y *= -1; next1.quat.z *= -1;
    }

    // Chord from p1 to p2 for position (r1d1), scale (r2d1) and quaternion (quat1d1); every
    // tangent below is built from these.
    Point3f r1d1 = new Point3f();
    Point3f r2d1 = new Point3f();
    Quat4f quat1d1 = new Quat4f();
    float deltd, deltds;

    // differences between p2 and p1
    r1d1.x	= p2.position.x - p1.position.x;
    r1d1.y	= p2.position.y - p1.position.y;
    r1d1.z	= p2.position.z - p1.position.z;
    r2d1.x	= p2.scale.x - p1.scale.x;
    r2d1.y	= p2.scale.y - p1.scale.y;
    r2d1.z	= p2.scale.z - p1.scale.z;
    quat1d1.w	= p2.quat.w - p1.quat.w;
    quat1d1.x	= p2.quat.x - p1.quat.x;
    quat1d1.y	= p2.quat.y - p1.quat.y;
    quat1d1.z	= p2.quat.z - p1.quat.z;
    // first term of Hermite coefficients
    Point3f r1 = new Point3f();
    Point3f r2 = new Point3f();
    Quat4f quat1 = new Quat4f();
    // Start tangent at p1. When prev1 shares p1's knot, the previous chord has no time span, so
    // the tangent is the chord scaled by the mean weight; zero TCB gives delta_k = 1 and a tangent
    // equal to the chord.
    if (p1.knot == prev1.knot) {
       		// second form
 		float delta_k = .5f*(dda+ddb);
		r1.x 	= delta_k*r1d1.x;
		r1.y 	= delta_k*r1d1.y;
		r1.z 	= delta_k*r1d1.z;
    		r2.x	= delta_k*r2d1.x;
    		r2.y	= delta_k*r2d1.y;
    		r2.z	= delta_k*r2d1.z;
    		quat1.w = delta_k*quat1d1.w;
    		quat1.x = delta_k*quat1d1.x;
    		quat1.y = delta_k*quat1d1.y;
    		quat1.z = delta_k*quat1d1.z;
    } else {                				// first form
        	deltd = p2.knot - p1.knot;
        	deltds = p2.knot - prev1.knot;
        	// Example: knots 0, 1, 2 give k = (2-1)/(2-0) = 0.5, so with all weights 1 the tangent
        	// is the average of the incoming and outgoing chords.
        	float k = deltd/deltds;
    		r1.x 	= k * (ddb*r1d1.x	+ dda*(p1.position.x	- prev1.position.x ));
    		r1.y 	= k * (ddb*r1d1.y	+ dda*(p1.position.y	- prev1.position.y ));
    		r1.z 	= k * (ddb*r1d1.z	+ dda*(p1.position.z	- prev1.position.z ));
    		r2.x	= k * (ddb*r2d1.x	+ dda*(p1.scale.x	- prev1.scale.x	));
    		r2.y	= k * (ddb*r2d1.y	+ dda*(p1.scale.y	- prev1.scale.y	));
    		r2.z	= k * (ddb*r2d1.z	+ dda*(p1.scale.z	- prev1.scale.z	));
    		quat1.w = k * (ddb*quat1d1.w + dda*(p1.quat.w	- prev1.quat.w	));
    		quat1.x = k * (ddb*quat1d1.x + dda*(p1.quat.x	- prev1.quat.x	));
    		quat1.y = k * (ddb*quat1d1.y + dda*(p1.quat.y	- prev1.quat.y	));
    		quat1.z = k * (ddb*quat1d1.z + dda*(p1.quat.z	- prev1.quat.z	));
    }

    // second term of Hermite coefficients
    Point3f r1d0 = new Point3f();
    Point3f r2d0 = new Point3f();
    Quat4f quat1d0 = new Quat4f();
    // End tangent at p2, mirroring the start tangent but using the chord to next1 and the dsb/dsa
    // weights.
    if (p2.knot == next1.knot) {
       		// second form
 		float delta_k = .5f*(dsa+dsb);
		r1d0.x 	= delta_k*r1d1.x;
		r1d0.y 	= delta_k*r1d1.y;
		r1d0.z 	= delta_k*r1d1.z;
    		r2d0.x	= delta_k*r2d1.x;
    		r2d0.y	= delta_k*r2d1.y;
    		r2d0.z	= delta_k*r2d1.z;
    		quat1d0.w = delta_k*quat1d1.w;
    		quat1d0.x = delta_k*quat1d1.x;
    		quat1d0.y = delta_k*quat1d1.y;
    		quat1d0.z = delta_k*quat1d1.z;
    } else {                				// first form
        	deltd = p2.knot - p1.knot;
        	deltds = next1.knot - p1.knot;
        	// Example: knots 1, 2, 3 give k = (2-1)/(3-1) = 0.5.
        	float k = deltd/deltds;
    		r1d0.x 	= k * (dsb *(next1.position.x	- p2.position.x ) + dsa*r1d1.x	);
    		r1d0.y 	= k * (dsb *(next1.position.y	- p2.position.y ) + dsa*r1d1.y	);
    		r1d0.z 	= k * (dsb *(next1.position.z	- p2.position.z ) + dsa*r1d1.z	);
    		r2d0.x	= k * (dsb *(next1.scale.x	- p2.scale.x 	) + dsa*r2d1.x	);
    		r2d0.y	= k * (dsb *(next1.scale.y	- p2.scale.y 	) + dsa*r2d1.y	);
    		r2d0.z	= k * (dsb *(next1.scale.z	- p2.scale.z	) + dsa*r2d1.z	);
    		quat1d0.w = k * (dsb*(next1.quat.w	- p2.quat.w	) + dsa*quat1d1.w);
    		quat1d0.x = k * (dsb*(next1.quat.x	- p2.quat.x	) + dsa*quat1d1.x);
    		quat1d0.y = k * (dsb*(next1.quat.y	- p2.quat.y	) + dsa*quat1d1.y);
    		quat1d0.z = k * (dsb*(next1.quat.z	- p2.quat.z	) + dsa*quat1d1.z);
    }
  // Compute the cubic polynomial coefficients
  	c0 = new Point3f();
   	// Hermite form with D the chord, T1 the start and T2 the end tangent: c0=P1, c1=T1,
   	// c2=3D-2T1-T2, c3=-2D+T1+T2. Check: at t=1 the sum is P1+D=P2, and the derivative c1+2c2+3c3
   	// equals T2.
   	c0.x = p1.position.x;
   	c0.y = p1.position.y;
   	c0.z = p1.position.z;
    	c1 = new Point3f();
   	c1.x = r1.x;
   	c1.y = r1.y;
   	c1.z = r1.z;
    	c2 = new Point3f();
  	c2.x = 3*r1d1.x	- 2*r1.x	- r1d0.x;
  	c2.y = 3*r1d1.y	- 2*r1.y	- r1d0.y;
  	c2.z = 3*r1d1.z	- 2*r1.z	- r1d0.z;
    	c3 = new Point3f();
  	c3.x = -2*r1d1.x	+ r1.x	+ r1d0.x;
  	c3.y = -2*r1d1.y	+ r1.y	+ r1d0.y;
  	c3.z = -2*r1d1.z	+ r1.z	+ r1d0.z;

    	// Scale uses the same Hermite form with its own chord and tangents.
    	e0 = new Point3f();
   	e0.x = p1.scale.x;
   	e0.y = p1.scale.y;
   	e0.z = p1.scale.z;
   	e1 = new Point3f();
   	e1.x = r2.x;
   	e1.y = r2.y;
   	e1.z = r2.z;
   	e2 = new Point3f();
  	e2.x = 3*r2d1.x	- 2*r2.x	- r2d0.x;
  	e2.y = 3*r2d1.y	- 2*r2.y	- r2d0.y;
  	e2.z = 3*r2d1.z	- 2*r2.z	- r2d0.z;
    	e3 = new Point3f();
  	e3.x = -2*r2d1.x	+ r2.x	+ r2d0.x;
  	e3.y = -2*r2d1.y	+ r2.y	+ r2d0.y;
  	e3.z = -2*r2d1.z	+ r2.z	+ r2d0.z;

    	// Quaternion components are fitted as four independent cubics; nothing here renormalises
    	// them.
    	f0 = new Quat4f();
   	f0.w = p1.quat.w;
   	f0.x = p1.quat.x;
   	f0.y = p1.quat.y;
   	f0.z = p1.quat.z;
   	f1 = new Quat4f();
   	f1.w = quat1.w;
   	f1.x = quat1.x;
   	f1.y = quat1.y;
   	f1.z = quat1.z;
   	f2 = new Quat4f();
  	f2.w = 3*quat1d1.w	- 2*quat1.w	- quat1d0.w;
  	f2.x = 3*quat1d1.x	- 2*quat1.x	- quat1d0.x;
  	f2.y = 3*quat1d1.y	- 2*quat1.y	- quat1d0.y;
  	f2.z = 3*quat1d1.z	- 2*quat1.z	- quat1d0.z;
    	f3 = new Quat4f();
  	f3.w = -2*quat1d1.w	+ quat1.w	+ quat1d0.w;
  	f3.x = -2*quat1d1.x	+ quat1.x	+ quat1d0.x;
  	f3.y = -2*quat1d1.y	+ quat1.y	+ quat1d0.y;
  	f3.z = -2*quat1d1.z	+ quat1.z	+ quat1d0.z;
    }

  // calculate the length of the curve using Gauss-Legendre quadrature
  public float computeLength(float interpolationValue) {
    // Integrates speed over [0, u] as u·Σ w_i·speed(u·x_i) with u = interpolationValue. Example:
    // speed constant 2 gives u·2·Σw_i = 2u.
    int n = (linear == 1) ? 1: modCoeff.length;
    float result = 0;
    // A linear segment moves at constant speed, so its length up to u is exactly u times the
    // straight distance between the end keyframes.
    if (linear==1) return interpolationValue*keyFrame[2].position.distance(keyFrame[1].position);

    for (int i = 0; i < n; i++)  {
	float t = (float) modRoot[i];
	t = interpolationValue*t;
	float f = (float) modCoeff[i];
        result += f*computeSpeed(t);
    }
    return interpolationValue*result;
  }

  // magnitude of the curve derivative at t
  private float computeSpeed(float t) {
    // Derivative of the position cubic, c1 + 2·c2·t + 3·c3·t², evaluated in nested form; its
    // length is the speed.
    Point3f p = new Point3f();
    p.x = c1.x + t*( 2 * c2.x + 3*t*c3.x );
    p.y = c1.y + t*( 2 * c2.y + 3*t*c3.y );
    p.z = c1.z + t*( 2 * c2.z + 3*t*c3.z );
    return (float) Math.sqrt( p.x*p.x + p.y*p.y + p.z*p.z );
  }

  /**
   * Uses vecmath's quaternion interpolate between the end keyframes; the f coefficients and omega
   * vectors are not used here.
   */
  public void getInterpolatedQuaternion(float value, Quat4f result, boolean torsoLimit) {
    // interpolate through the limited middle rotation if there is one
    if(torsoLimit && null!=halfRotation){
      // Each half of [0,1] is stretched to a full interpolation: value 0.25 gives 0.5 toward
      // halfRotation, value 0.75 gives 0.5 from halfRotation toward the end.
      if(value < 0.5) {
         result.interpolate(keyFrame[1].quat, halfRotation, value * 2);
      } else {
         result.interpolate(halfRotation, keyFrame[2].quat, value * 2 - 1);
      }
      return;
    }
    result.interpolate(keyFrame[1].quat, keyFrame[2].quat, value);
  }

  // compute interpolated scale
  public void getInterpolatedScale(float t, Point3f result) {
    // Linear segments blend straight between the end keyframes' scales; t=0 gives keyFrame[1]'s
    // scale.
    if (linear == 1) {
      result.x = keyFrame[1].scale.x +(keyFrame[2].scale.x - keyFrame[1].scale.x)*t;
      result.y = keyFrame[1].scale.y +(keyFrame[2].scale.y - keyFrame[1].scale.y)*t;
      result.z = keyFrame[1].scale.z +(keyFrame[2].scale.z - keyFrame[1].scale.z)*t;
      return;
    }
    // Horner evaluation of e0 + e1·t + e2·t² + e3·t³.
    result.x = e0.x + t*( e1.x + t*( e2.x + t*e3.x ) );
    result.y = e0.y + t*( e1.y + t*( e2.y + t*e3.y ) );
    result.z = e0.z + t*( e1.z + t*( e2.z + t*e3.z ) );
  }

  // compute interpolated position
  public void getInterpolatedPosition(float t, Point3f result) {
    if (linear == 1) {
      result.x = keyFrame[1].position.x +(keyFrame[2].position.x - keyFrame[1].position.x)*t;
      result.y = keyFrame[1].position.y +(keyFrame[2].position.y - keyFrame[1].position.y)*t;
      result.z = keyFrame[1].position.z +(keyFrame[2].position.z - keyFrame[1].position.z)*t;
      return;
    }
    result.x = c0.x + t*( c1.x + t*( c2.x + t*c3.x ) );
    result.y = c0.y + t*( c1.y + t*( c2.y + t*c3.y ) );
    result.z = c0.z + t*( c1.z + t*( c2.z + t*c3.z ) );
  }

  /**
   * Same computation as getInterpolatedPosition, written into a Vector3f instead of a Point3f.
   */
  public void getInterpolatedPositionVector(float t, Vector3f result) {
    if (linear == 1) {
      result.x = keyFrame[1].position.x +(keyFrame[2].position.x - keyFrame[1].position.x)*t;
      result.y = keyFrame[1].position.y +(keyFrame[2].position.y - keyFrame[1].position.y)*t;
      result.z = keyFrame[1].position.z +(keyFrame[2].position.z - keyFrame[1].position.z)*t;
      return;
    }
    result.x = c0.x + t*( c1.x + t*( c2.x + t*c3.x ) );
    result.y = c0.y + t*( c1.y + t*( c2.y + t*c3.y ) );
    result.z = c0.z + t*( c1.z + t*( c2.z + t*c3.z ) );
  }

  /**
   * Converts a parameter fraction into the fraction of arc length covered so far. A linear segment
   * returns the input unchanged, since u·d/d = u; a zero length also returns the input, avoiding
   * division by zero.
   */
  public float getInterpolatedValue(float interpolationValue) {
    return length == 0 ? interpolationValue : computeLength(interpolationValue)/length;
  }

  // compute the spherical linear interpolation
  // t = 0 corresponds to start, t = 1 to stop
  void Slerp(float t, Quat4f start, Quat4f stop, Quat4f result) {
  	// Weights are sin((1-t)Ω)/sinΩ for start and sin(tΩ)/sinΩ for stop, Ω being the angle between
  	// the quaternions.
  	double	cosomega = sclrProduct(start, stop);
  	// From here cosomega holds the angle itself, not its cosine.
  	cosomega = Math.acos(cosomega);
  	double omega = Math.abs(cosomega);
	// Below 0.001 radians sinΩ approaches zero, so start is returned instead of dividing by it.
	if(omega < 0.001){
		result.set(start);
		return;
	}
	double sinomega = Math.sin(cosomega);
	double invsinomega = 1.0/sinomega;
	// the weighting factors
	double D =  Math.sin( (1.0-t)*cosomega ) * invsinomega;
	// Example: t=0 gives D=1 and s=0, so the result is start; t=1 gives stop.
	double s =  Math.sin( t*cosomega ) * invsinomega;

  	result.set(start);
  	result.scale((float) D);
  	Quat4f temp = new Quat4f(stop);
  	temp.scale((float) s);
  	result.add(temp);
  }


  /**
   * Builds three rotation vectors so that q1·exp(omega1)·exp(omega2)·exp(omega3) equals q2, with
   * omega1 and omega3 fixing the turning rates at each end.
   */
  private void computeQuaternionCoefficients(LorvovikKeyFrame prev1, LorvovikKeyFrame p1,
                                         LorvovikKeyFrame p2, LorvovikKeyFrame next1) {
    Quat4f[] q = new Quat4f[4];
    Quat4f[] q_inv = new Quat4f[4];
    q[0] = new Quat4f(prev1.quat);
    q[1] = new Quat4f(p1.quat);
    q[2] = new Quat4f(p2.quat);
    q[3] = new Quat4f(next1.quat);  // q[0]...q[3] stores 4 quaternions
    Quat4f temp;
    // check whether adjacent elements of q all have the same sign
    double SqT = sclrProduct(q[1], q[2]);
    // Same hemisphere alignment as in computeHermiteCoefficients, but applied to local copies, so
    // the keyframes are not changed here.
    int sign = (SqT<0) ? -1 : ((SqT == 0) ? 0 : 1);
    if ( sign < 0) {
    // negate q[2] if q[1], q[2] have different signs
           q[2].w *= -1; q[2].x *= -1; q[2].y *= -1; q[2].z *= -1;
    }
    SqT = sclrProduct(q[0], q[1]);
    sign = (SqT<0) ? -1 : ((SqT == 0) ? 0 : 1);
    if ( sign < 0) {
    // negate q[0] if q[0], q[1] have different signs
           q[0].w *= -1; q[0].x *= -1; q[0].y *= -1; q[0].z *= -1;
    }
    SqT = sclrProduct(q[2], q[3]);
    sign = (SqT<0) ? -1 : ((SqT == 0) ? 0 : 1);
    if ( sign < 0) {
    // negate q[3] if q[2], q[3] have different signs
           q[3].w *= -1; q[3].x *= -1; q[3].y *= -1; q[3].z *= -1;
    }
    quat0.set(p1.quat);
    // invert all 4 quaternions
    int i;
    // Each q_inv entry is an inverted copy; q itself stays unchanged for the products below.
    for(i = 0; i<=3; i++) {
      q_inv[i] = new Quat4f(q[i]);
	  temp = q_inv[i];
	  temp.inverse();
    }
    // angular velocities at the start and end of the segment
    Quat4f s1 = new Quat4f();
    // omega1 is one third of the weighted blend of the relative rotation into p1 (weight dda) and
    // the rotation from p1 to p2 (weight ddb).
    s1.mul(q_inv[0], q[1]);
    Vector3f w1 = logQ(s1);
    w1.scale(dda);
    s1.mul(q_inv[1], q[2]);
    Vector3f r1 = logQ(s1);
    r1.scale(ddb);
    w1.add(r1);
    w1.scale(.33333334f);
    omega1 = new Vector3f(w1);

    // omega3 likewise blends the rotation from p1 to p2 (weight dsa) with the rotation from p2 to
    // next1 (weight dsb).
    s1.mul(q_inv[1], q[2]);
    w1 = logQ(s1);
    w1.scale(dsa);
    s1.mul(q_inv[2], q[3]);
    r1 = logQ(s1);
    r1.scale(dsb);
    w1.add(r1);
    w1.scale(.33333334f);
    omega3 = new Vector3f(w1);
    // the middle rotation connecting both ends
    Quat4f g1 = expQ(omega1);
    g1.inverse();
    g1.mul(q_inv[1]);
    g1.mul(q[2]);
    Quat4f g3 = expQ(omega3);
    g3.inverse();
    g1.mul(g3);
    omega2 = logQ(g1);
  }

  /**
   * Maps a rotation vector to a quaternion using its full length as the angle, the inverse of logQ
   * here: a vector (0,0,a) gives (0,0,sin a, cos a).
   */
  private Quat4f expQ (Vector3f omega) {
  	Vector3f w = new Vector3f(omega);
 	float th = w.length();
 	float sn = (float) Math.sin(th);
 	float cn = (float) Math.cos(th);
 	// A zero vector cannot be normalised, so it maps to the identity quaternion.
 	if( th==0) return new Quat4f(0,0,0,1);
 	w.normalize();
 	return new Quat4f(w.x*sn, w.y*sn, w.z*sn, cn);
 }

  /**
   * Returns the axis scaled by atan2(|xyz|, w), which lies in [0, π] because the first argument is
   * never negative.
   */
  private Vector3f logQ (Quat4f q) {
  	float sn = (float) Math.sqrt( q.x*q.x + q.y*q.y + q.z*q.z);
  	float cs = q.w;
  	float th = (float) Math.atan2(sn, cs);
  	// With no vector part the rotation is treated as identity, also avoiding division by zero.
  	if(  0 == sn ) return new Vector3f(0,0,0);
  	return new Vector3f( th*q.x/sn, th*q.y/sn, th*q.z/sn);
 }

  // limit the rotation of the torso in the middle of the curve
  public void setLimitRotation(BodySegment segment){
  	// Decides whether the plain midpoint rotation breaks the segment's angle limits and, if so,
  	// stores a corrected middle rotation in halfRotation.
  	Matrix3d m = new Matrix3d();
    Vector3d angles = new Vector3d();
	m.set(keyFrame[1].quat);
	// The returned tuple's x, y and z are compared with the segment's minRotX..maxRotZ limits
	// below.
	Tuple3d angl = Kinematics.calcZXY(m);
	double x1 = angl.x;
	double y1 = angl.y;
	double z1 = angl.z;
	m.set(keyFrame[2].quat);
	angl = Kinematics.calcZXY(m);
	double x2 = angl.x;
	double y2 = angl.y;
	double z2 = angl.z;
    // the middle rotation is only checked if both keyframes are within the limits
    if(x1<segment.minRotX || x1>segment.maxRotX
    	|| y1<segment.minRotY || y1>segment.maxRotY
    	|| z1<segment.minRotZ || z1>segment.maxRotZ
    	|| x2<segment.minRotX || x2>segment.maxRotX
    	|| y2<segment.minRotY || y2>segment.maxRotY
    	|| z2<segment.minRotZ || z2>segment.maxRotZ ) {
    	// If either end already breaks a limit, no correction is attempted and the angles are
    	// logged.
    	halfRotation = null;
    	Logger.log(segment._name+" "+x1+" "+y1+" "+z1+" "+x2+" "+y2+" "+z2);
    	return;
    }
    halfRotation = new Quat4f();
    // The candidate middle rotation is the halfway interpolation between the two end keyframes.
    halfRotation.interpolate(keyFrame[1].quat,keyFrame[2].quat,0.5f);
    m.set(halfRotation);
    angl = Kinematics.calcZXY(m);
    double x3 = angl.x;
    double y3 = angl.y;
    double z3 = angl.z;

    // check which axis is limited
    if (segment.minRotX <= x3 && x3 <= segment.maxRotX
    	&& segment.minRotY <= y3 && y3 <= segment.maxRotY
    	&& segment.minRotZ <= z3 && z3 <= segment.maxRotZ) {
    	// no axis is limited
    	halfRotation = null;
    	return;
    }
    Logger.log(segment._name+" "+x3+" "+y3+" "+z3);
    // Each angle outside its range is shifted by π toward zero: -2.5 rad becomes about 0.64, and
    // 2.5 becomes about -0.64. Angles within range are kept.
    double limx = (Math.toRadians(180.0));
    // turn each limited angle by half a turn towards zero
    if (x3<segment.minRotX || x3>segment.maxRotX) {
    	if (x3<0) x3+=limx; else x3-=limx;
    }
    if (y3<segment.minRotY || y3>segment.maxRotY) {
    	if (y3<0) y3+=limx; else y3-=limx;
    }
    if (z3<segment.minRotZ || z3>segment.maxRotZ) {
    	if (z3<0) z3+=limx; else z3-=limx;
    }
    Logger.log(segment._name+" "+x3+" "+y3+" "+z3);
    // Rebuilds the rotation as Rz(z3)·Rx(x3)·Ry(y3), multiplying in that order, and stores it as
    // halfRotation.
    m.setIdentity();
    Matrix3d rot = new Matrix3d();
    rot.rotZ(z3);
    m.mul(rot);
   	rot = new Matrix3d();
    rot.rotX(x3);
    m.mul(rot);
   	rot = new Matrix3d();
    rot.rotY(y3);
    m.mul(rot);
    halfRotation.set(m);
}

  /**
   * Builds a matrix from fixed angles in the same Z·X·Y order as setLimitRotation, then prints the
   * angles in degrees before and after extraction for comparison.
   */
  public static void main(String[] args) {
    double x3 = Math.toRadians(-87.0);
    double y3 = Math.toRadians(-20.0);
    double z3 = Math.toRadians(36.0);
    	System.out.println(Math.toDegrees(x3) + "" + Math.toDegrees(y3) + "" + Math.toDegrees(z3));
    	Matrix3d n = new Matrix3d();
    n.setIdentity();
    Matrix3d rot = new Matrix3d();
    rot.rotZ(z3);
    n.mul(rot);
   	rot = new Matrix3d();
    rot.rotX(x3);
    n.mul(rot);
   	rot = new Matrix3d();
    rot.rotY(y3);
    n.mul(rot);
    Tuple3d m = new Vector3d();
    	Matrix3d m1 = new Matrix3d();
	m1.setIdentity();
	// The two-argument calcZXY is given the identity matrix and the built matrix.
	m = Kinematics.calcZXY(m1,n);
    	System.out.println(Math.toDegrees(m.x) + "" + Math.toDegrees(m.y) + "" + Math.toDegrees(m.z));
  }

}
