/*
 * Mode for depend points: they ignore activation and keyframe requests, never report a hit for a
 * mouse position, use the depend point colour, and draw their lines as a plain bar inset by the
 * point radius at each end.
 */
package gui2d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class SegmentPoint2DModeDepend extends SegmentPoint2DMode {
	public SegmentPoint2DModeDepend(SegmentPoint2D segment) {
		super(segment);
	}
	protected void setActive(boolean p) {
	}
	protected boolean isSelected(Point point) {
		return false;
	}
	protected Color getPointColor(boolean minus) {
		return segment.getTop().getOption().getDependPointColor();
	}
	protected void putKeyframe(double time) {
	}


	protected Shape getLineShape(double r, double lineWidth, double len) {
		return new Rectangle2D.Double(r, -lineWidth/2, len - 2*r, lineWidth);
	}
}
