package gui2d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;

/**
 * 2D の点の振る舞い: 普通の点（SegmentPoint2DModeNormal）と、
 * IK の軸に従う点（SegmentPoint2DModeDepend）で異なる部分。
 */
public abstract class SegmentPoint2DMode {

    protected SegmentPoint2D segment;

    public SegmentPoint2DMode(SegmentPoint2D segment) {
        this.segment = segment;
    }

    protected abstract void setActive(boolean p);

    protected abstract boolean isSelected(Point point);

    protected abstract Color getPointColor(boolean minus);

    protected abstract void putKeyframe(double time);

    protected abstract Shape getLineShape(double r, double lineWidth, double len);
}
