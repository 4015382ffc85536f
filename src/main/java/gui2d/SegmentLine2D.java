/*
 * Draws one bone between two segment points in the 2D view. Both ends are sampled at the given
 * time and mapped to view coordinates, and a bar of the configured line width is laid along the
 * vector between them, inset by the point radius at each end. The fill colour shows whether the
 * current 3D length has drifted from the length captured at construction. Onion-skin frames before
 * or after the current time replace that colour with a fading tint, and the Graphics2D stroke and
 * colour are restored before returning.
 */
package gui2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;

import lorvovik.OptionParameters;

import util.LorvovikPoint;

public class SegmentLine2D {
	/**
	 * Tolerance, in the units of the 3D points, within which a length counts as unchanged.
	 */
	private static double s_delta = 0.5;
	private SegmentPoint2D startPoint;
	private SegmentPoint2D endPoint;
	/**
	 * Reference length, taken from the two core points' relpos values when the line is built;
	 * later 3D lengths are compared against it.
	 */
	private double orgLength;
	public SegmentLine2D(SegmentPoint2D a, SegmentPoint2D b) {
		startPoint = a;
		endPoint = b;
		this.orgLength = new Point3d(startPoint.getCorePoint().getRelpos()).distance(new Point3d(endPoint.getCorePoint().getRelpos()));
	}
	private boolean equals (double v) {
		return Math.abs(v-this.orgLength) < s_delta;
	}
	void draw(Graphics g,  double time, double zoom, int previousNext) {
		LorvovikPoint a1;
		LorvovikPoint b1;
		Tuple2d Ta;
		Tuple2d Tb;
		Shape shape;
		AffineTransform rt;
		AffineTransform move;
		Graphics2D g2d = (Graphics2D)g;
		Stroke orgStroke = g2d.getStroke();
		OptionParameters option = this.startPoint.getTop().getOption();
		Color orgColor = g2d.getColor();
		a1 = this.startPoint.getCorePoint().get2DPoint(time);
		Ta = SegmentPoint2D.dataToView(zoom, a1.x, a1.y);
		b1 = this.endPoint.getCorePoint().get2DPoint(time);
		Tb = SegmentPoint2D.dataToView(zoom, b1.x, b1.y);
		double tx = Tb.x - Ta.x;
		double ty = Tb.y - Ta.y;
		double angle = Math.atan2(ty, tx);
		double len = Math.sqrt(tx * tx + ty * ty);
		g2d.setStroke(new BasicStroke((float) option.getLineWidth()));
		Color color;
		// colour by how far the current 3D length deviates from the original length
		if (a1.point3d != null &&
			b1.point3d != null) {
			// Example: with orgLength 10, a current length of 10.3 gives d 0.3, inside the 0.5
			// tolerance, so the normal colour; 11 gives the violation colour and 9 the small
			// colour.
			double d = a1.point3d.distance(b1.point3d) - this.orgLength;
			if (Math.abs(d) < s_delta) {
				color = option.getLineColor();
			} else if (d > 0) {
				color = option.getScaleViolationLineColor();
			} else {
				color = option.getScaleSmallLineColor();
			}
		} else {
			color = option.getLineColor();
		}
		// Without onion skinning the fill is the chosen colour at alpha 64 of 255, and the outline
		// uses that colour darkened twice.
		Color gradColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 64);
		if (previousNext < 0 ) {
			// Alpha falls linearly with frame distance: with a before-range of 3, one frame back
			// gives 0.7 (alpha 179) and three frames back gives 0.1 (alpha 25).
			float alpha = 1.0f - (0.9f/SegmentPoint2D.getOnionSkinRangeBefore()) * Math.abs(previousNext);
			Color pc = option.getPreviousOnionColor();
			gradColor = new Color(pc.getRed(), pc.getGreen(), pc.getBlue(), (int)(256 * alpha));
			color = gradColor;
		}
		if (previousNext > 0) {
			float alpha = 1.0f - (0.9f/SegmentPoint2D.getOnionSkinRangeAfter()) * Math.abs(previousNext);
			Color nc = option.getNextOnionColor();
			gradColor = new Color(nc.getRed(), nc.getGreen(), nc.getBlue(), (int)(256 * alpha));
			color = gradColor;
		}
		g2d.setColor(gradColor);
		double r = option.getPointRadius();
		double lineWidth = option.getLineWidth();
		// Bar along the x axis from r to len - r, centred on y = 0; for len 100 and r 5 it covers
		// x 5 to 95, leaving room for the point markers.
		Shape line = new Rectangle2D.Double(r, -lineWidth/2, len - 2*r, lineWidth);
		rt = new AffineTransform();
		move = new AffineTransform();
		rt.rotate(angle);
		move.translate(Ta.x, Ta.y);
		// Rotate about the origin first, then move to the start point; the reverse order would
		// swing the already moved bar around the view origin.
		shape = rt.createTransformedShape(line);
		shape = move.createTransformedShape(shape);
		g2d.fill(shape);
		g2d.setColor(color.darker().darker());
		g2d.setStroke(new BasicStroke(0.5f));
		g2d.draw(shape);
		g2d.setStroke(orgStroke);
		g2d.setColor(orgColor);
	}
}
