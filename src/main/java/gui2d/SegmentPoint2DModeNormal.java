/*
 * Mode for ordinary segment points: activation adds or removes the point in the shared static
 * selection set, and hit testing uses the point's rectangle. Keyframing stores the current
 * interpolated 2D position at the given time, and lines are drawn as a tapering triangle.
 */
package gui2d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import util.LorvovikPoint;

public class SegmentPoint2DModeNormal extends SegmentPoint2DMode {
	public SegmentPoint2DModeNormal(SegmentPoint2D segment) {
		super(segment);
	}


	protected void setActive(boolean p) {
		this.segment.isActive = p;
		if ( this.segment.isActive) {
			SegmentPoint2D.selectedPoints.add(segment);
		} else {
			SegmentPoint2D.selectedPoints.remove(segment);
		}
	}
	protected boolean isSelected(Point point) {
		return segment.myRect.contains(point);
	}
	protected Color getPointColor(boolean minus) {
		// A true minus flag selects the fore colour and a false one the back colour.
		if (minus) {
			return segment.getTop().getOption().getForePointColor();
		} else {
			return segment.getTop().getOption().getBackPointColor();
		}
	}
	protected void putKeyframe(double time) {
		LorvovikPoint p = segment.getCorePoint().get2DPoint(time);
		segment.getCorePoint().put2DKeyframePoint(time, p);
	}


	protected Shape getLineShape(double r, double lineWidth, double len) {
		GeneralPath line;
		line = new GeneralPath();
		// shrink the inset for short lines
		if (len < 3 * r) {
			// For r 10 and len 20 the tip at len - 2r would be 0, behind the base at 10; with r =
			// 5 the base sits at 5 and the tip at 10.
			r = len / 4.0;
		}
		line.moveTo((float) r, (float) (-lineWidth/2.0));
		line.lineTo((float) r, (float) (lineWidth/2.0));
		line.lineTo((float) (len - 2*r), (float) 0);
		line.closePath();
		return line;
	}
}
