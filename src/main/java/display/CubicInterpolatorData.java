/*
 * Passes alpha into computePathInterpolation and carries back its parameter and knot indices.
 */
package display;

class CubicInterpolatorData {

	public float alphaValue;
	public float currentU;
	public int lowerKnot;
	public int upperKnot;

}
