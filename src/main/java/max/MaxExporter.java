/*
 * Holds a private Body and a Body2DCoordinateManager, with no methods.
 */
package max;

import display.Body;

import lorvovik.Body2DCoordinateManager;

public class MaxExporter {
	private Body body;
	private Body2DCoordinateManager body2DManager;
}
