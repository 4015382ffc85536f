/*
 * Approximates a position path from RotPosScaleLorvovikSplinePathInterpolator.calcValue as the
 * straight line from its start to its end, plus a Fourier series of what remains. Each constructor
 * samples positions and subtracts origin + slope*t from each one. It then adds each residual,
 * weighted by the cosine and sine of harmonics 1 to _dim, into cosCoef and sinCoef. calcValue and
 * calcVel rebuild the position, or its derivative, from a chosen band of those harmonics.
 */
package display;

import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class FourierPosInterpolator {
	
	/**
	 * Highest harmonic kept; both arrays hold _dim+1 entries, and index 0 is never accumulated, so
	 * it stays zero.
	 */
	int _dim = 10;
	Vector3d slope;
	Vector3d origin;
	Vector3d[] cosCoef;
	Vector3d[] sinCoef;

	public FourierPosInterpolator(RotPosScaleLorvovikSplinePathInterpolator posInt)
	{
		cosCoef = new Vector3d[_dim+1];
		sinCoef = new Vector3d[_dim+1];
		slope = new Vector3d();
		origin = new Vector3d();
		for(int i=0; i<_dim+1; i++)
		{
			cosCoef[i] = new Vector3d();
			sinCoef[i] = new Vector3d();
		}
		Quat4f quat = new Quat4f();
		Vector3f temp1 = new Vector3f();
		Vector3f temp2 = new Vector3f();
		Point3f scale = new Point3f();
		//compute end points
		posInt.calcValue(0,quat, temp1, scale, false);
		posInt.calcValue(1,quat, temp2, scale, false);
		origin.set(temp1);
		temp2.sub(temp1);
		slope.set(temp2);
		
		//compute coefficients
		int nSample = 100;
		// Samples are 1/(nSample-1) apart, but each is weighted 2/nSample when summed into the
		// coefficients.
		double dt = 2.0/nSample;
		// t runs from 0 to 1 in steps of 1/99, so both endpoints are among the samples.
		for(int i=0; i<nSample; i++)
		{
			float t = ((float) i) / ((float) (nSample-1));
			posInt.calcValue(t,quat, temp1, scale, false);
			Vector3d diff = new Vector3d();
			diff.set(slope);
			diff.scale(t);
			temp1.sub(new Vector3f((float) diff.x, (float) diff.y, (float) diff.z));
			temp1.sub(new Vector3f((float) origin.x, (float) origin.y, (float) origin.z));
			// now temp1 is as if P(t) starts at 0, ends at 0.
			for(int dim=1; dim<_dim+1; dim++)
			{
				diff.set(temp1);
				diff.scale(Math.cos(2*dim*Math.PI*( ((double)i) / ((double) (nSample-1)) ))*dt);
				cosCoef[dim].add(diff);
				diff.set(temp1);
				diff.scale(Math.sin(2*dim*Math.PI*( ((double)i) / ((double) (nSample-1)) ))*dt);
				sinCoef[dim].add(diff);
			}
		}
	}
	
	/**
	 * Same fit over a window of 20 samples from t1 to t1+span. The harmonics span the window
	 * through i_dt, while origin and slope still use t=0 and t=1.
	 */
	public FourierPosInterpolator(RotPosScaleLorvovikSplinePathInterpolator posInt, double t1, double span)
	{
		cosCoef = new Vector3d[_dim+1];
		sinCoef = new Vector3d[_dim+1];
		slope = new Vector3d();
		origin = new Vector3d();
		for(int i=0; i<_dim+1; i++)
		{
			cosCoef[i] = new Vector3d();
			sinCoef[i] = new Vector3d();
		}
		Quat4f quat = new Quat4f();
		Vector3f temp1 = new Vector3f();
		Vector3f temp2 = new Vector3f();
		Point3f scale = new Point3f();
		//compute end points
		posInt.calcValue(0,quat, temp1, scale, false);
		posInt.calcValue(1,quat, temp2, scale, false);
		origin.set(temp1);
		temp2.sub(temp1);
		slope.set(temp2);
		
		//compute coefficients
		int nSample = 20;
		double dt = 2.0/nSample;
		// span is the length of the sampled interval, limited to 0.1
		if(span > .1 || span < 0)
		{
			span = .1;
		}
		// With span 0.1 and t1 0.95, t1 becomes 0.89 and the samples run from 0.89 to 0.99.
		if(t1 + span > 1)
		{
			t1 = 1-span-0.01;
		}
		for(int i=0; i<nSample; i++)
		{
			double i_dt = ((double) i) / ((double) (nSample-1)) ;
			float t = ((float) t1) +((float) i) / ((float) (nSample-1)) * ((float)span);
			posInt.calcValue(t,quat, temp1, scale, false);
			Vector3d diff = new Vector3d();
			diff.set(slope);
			diff.scale(t);
			temp1.sub(new Vector3f((float) diff.x, (float) diff.y, (float) diff.z));
			temp1.sub(new Vector3f((float) origin.x, (float) origin.y, (float) origin.z));
			// now temp1 is as if P(t) starts at 0, ends at 0.
			for(int dim=1; dim<_dim+1; dim++)
			{
				diff.set(temp1);
				diff.scale(Math.cos(2*dim*Math.PI*i_dt)*dt);
				cosCoef[dim].add(diff);
				diff.set(temp1);
				diff.scale(Math.sin(2*dim*Math.PI*i_dt)*dt);
				sinCoef[dim].add(diff);
			}
		}
	}
	/**
	 * Sums harmonics order1 to order1+order2 onto the line, never past _dim. Example: order1=3,
	 * order2=9 gives order2=7, so harmonics 3 to 10 are used. An order1 at or above _dim leaves
	 * order2 at 0, so only harmonic 10 is used.
	 */
	public void calcValue(float x, int order1, int order2, Vector3d value)
	{
		value.set(origin);
		Vector3d diff = new Vector3d(slope);
		diff.scale(x);
		value.add(diff);
		// order2 is raised to at least 1 and order1 to at least 1; terms above _dim are dropped.
		if(order2 < 1) order2 = 1;
		if(order1>=_dim) { order1= _dim; order2 = _dim; }
		if(order1<1) order1 = 1;
		if(order1+order2>_dim) order2 = _dim-order1;
		for(int i=order1; i<= order1+order2; i++)
		{
			diff.set(cosCoef[i]);
			diff.scale(Math.cos(2*i*Math.PI*x));
			value.add(diff);
		}
		for(int i=order1; i<= order1+order2; i++)
		{
			diff.set(sinCoef[i]);
			diff.scale(Math.sin(2*i*Math.PI*x));
			value.add(diff);
		}
	}

	//evaluate velocity
	public void calcVel(float x, int order1, int order2, Vector3d velocity)
	{
		// Derivative of calcValue in x over the same clamped band; each harmonic i picks up a
		// factor of 2*pi*i.
		velocity.set(slope);
		Vector3d slopeVel = new Vector3d(slope);
		if(order2 < 1) order2 = 1;
		if(order1>=_dim) { order1= _dim; order2 = _dim; }
		if(order1<1) order1 = 1;
		if(order1+order2>_dim) order2 = _dim-order1;
		for(int i=order1; i<= order1+order2; i++)
		{
			slopeVel.set(cosCoef[i]);
			slopeVel.scale(-i*Math.PI*2*Math.sin(2*i*Math.PI*x));
			velocity.add(slopeVel);
		}
		for(int i=order1; i<= order1+order2; i++)
		{
			slopeVel.set(sinCoef[i]);
			slopeVel.scale(i*Math.PI*2*Math.cos(2*i*Math.PI*x));
			velocity.add(slopeVel);
		}
	}

	/**
	 * Prints the index and value.y for x from 0 to 0.99. With d1=d2=2, order2 of 0 is raised to 1,
	 * so harmonics 2 and 3 are summed.
	 */
	void print_xgraph(int d1, int d2)
	{
		if( d1 >= 10) d1=10;
		else if( d1 < 1) d1=1;
		if( d2 <d1) d2=d1;
		Vector3d value = new Vector3d();
		for(int i=0; i<100; i++)
		{
			calcValue((float)(i/100.0), d1, d2-d1, value);
			System.out.println(i+"\t"+value.y);
		}
	}
}
