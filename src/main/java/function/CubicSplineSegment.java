/*
 * Interpolates one stretch of a curve between its two middle control points, and uses the outer
 * two only to shape the slopes at the ends. When the end point is flagged linear, the segment is a
 * straight line; otherwise computeHermite builds the cubic coefficients that the value and length
 * methods evaluate for t in [0, 1].
 */
package function;

public class CubicSplineSegment {
		BezierPoint[] ctrlPoints;

		double[] coeff;

		double ddb, dda, dsb, dsa;

		int linear;

		double length;

		/**
		 * Five-point Gauss–Legendre nodes and weights moved onto [0, 1], with the weights halved
		 * so that they sum to 1.
		 */
		final static double[] modRoot = { 0.046910077, 0.230765345, 0.5,
				0.769234655, 0.953089922 };

		final static double[] modCoeff = { 0.118463442, 0.239314335,
				0.284444444, 0.239314335, 0.118463442 };

		public CubicSplineSegment() {
			super();
			ctrlPoints = new BezierPoint[4];
			coeff = new double[4];
			length = 0f;
		}

		public CubicSplineSegment(BezierPoint m0, BezierPoint m1, BezierPoint m2,
				BezierPoint m3) {
			this();

			ctrlPoints[0] = new BezierPoint(m0);
			ctrlPoints[1] = new BezierPoint(m1);
			ctrlPoints[2] = new BezierPoint(m2);
			ctrlPoints[3] = new BezierPoint(m3);

			if (m2.linear == 1) {
				linear = 1;
				return;
			} else
				linear = 0;
			computeCommonCoefficient();
			computeHermite();
		}

		void computeCommonCoefficient() {

		}

		void computeHermite() {
			double m0, m1, t;
			t = (ctrlPoints[2].value - ctrlPoints[1].value);
			// This branch is taken at the curve ends, where the first and last keys are repeated
			// and so share a knot.
			m0 = (ctrlPoints[0].knot == ctrlPoints[1].knot) ? (0.5f * (dda + ddb))
					* t
					: (ctrlPoints[1].knot - ctrlPoints[0].knot)
							/ (ctrlPoints[2].knot - ctrlPoints[0].knot)
							* (ddb
									* (ctrlPoints[2].value - ctrlPoints[1].value) + dda
									* (ctrlPoints[1].value - ctrlPoints[0].value));
			m1 = (ctrlPoints[2].knot == ctrlPoints[3].knot) ? (0.5f * (dsa + dsb))
					* t
					: (ctrlPoints[2].knot - ctrlPoints[1].knot)
							/ (ctrlPoints[3].knot - ctrlPoints[1].knot)
							* (dsa * (ctrlPoints[2].value - ctrlPoints[1].value) + dsb
									* (ctrlPoints[3].value - ctrlPoints[2].value));
			// Hermite form: p(0) and p(1) are the middle values, with slopes m0 and m1; values 2
			// and 5 with zero slopes give coefficients 2, 0, 9, -6 and 3.5 at t=0.5.
			coeff[0] = ctrlPoints[1].value;
			coeff[1] = m0;
			coeff[2] = 3 * t - 2 * m0 - m1;
			coeff[3] = -2 * t + m0 + m1;
		}

		public double computeLength(double t) {
			double length = 0;

			if (linear == 1)
				return t * (ctrlPoints[2].value - ctrlPoints[1].value);

			// The derivative is quadratic, so five nodes integrate it exactly, and the result is
			// the signed change in value.
			for (int i = 0; i < modRoot.length; i++) {
				length += modCoeff[i] * computeSpeed(t * modRoot[i]);
			}
			length *= t;
			return length;
		}

		private double computeSpeed(double t) {
			return coeff[1] + t * (2 * coeff[2] + 3 * t * coeff[3]);
		}

		public double getInterpolatedValue(double t) {
			double value = 0.0f;
			if (linear == 1)
				value = ctrlPoints[1].value
						+ (ctrlPoints[2].value - ctrlPoints[1].value) * t;
			else
				value = coeff[0] + t
						* (coeff[1] + t * (coeff[2] + t * coeff[3]));
			return value;

		}

	}
