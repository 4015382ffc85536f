package display;

class LorvovikInterpolatorData {
	/**
	 * The index of the lower knot of the interpolated interval
	 */
	public int lowerKnot;

	/**
	 * The index of the upper knot of the interpolated interval
	 */
	public int upperKnot;

	/**
	 * The alpha value in the interpolated interval
	 */
	public float alphaValue;

	/**
	 * The current U value. This stores the scalar value between zero and one
	 * that describes what the current u value is in the interval defined by the
	 * two knot.
	 */
	public float currentU;

}
