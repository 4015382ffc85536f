package gui2d;

import core.SegmentPoint;
import core.SegmentPointTop;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import display.Frame3D;
import lorvovik.BodyClickPanel;
import lorvovik.OptionParameters;

/**
 * 2D 編集画面の骨格の根。読み込まれている最初の骨格（core）を、BodyClickPanel の上に描き、
 * マウスで点を選んで動かす。動かした点のキーフレームを打ち、関節の回転を計算し直す。
 */
public class SegmentPointTop2D extends SegmentPoint2D {

    private BodyClickPanel panel;

    private SegmentPointTop coreTop;

    /** 1 画素あたりのデータの長さ */
    private double scale = 1;

    private boolean isUpdated = false;

    /** unrelateByName で外した点 */
    private final Vector<SegmentPoint2D> unrelatedPoints = new Vector<SegmentPoint2D>();

    private Point pressed = null;

    public static SegmentPointTop2D createTopSegments(BodyClickPanel panel) {
        SegmentPointTop[] tops = SegmentPoint.getTopSegments();
        if (tops.length == 0) {
            return null;
        }
        return new SegmentPointTop2D(tops[0], panel);
    }

    private SegmentPointTop2D(SegmentPointTop coreTop, BodyClickPanel panel) {
        this.panel = panel;
        this.coreTop = coreTop;
        init(coreTop, null, this);
    }

    public void destruct() {
        clearSelectedSegmentPoints();
        super.destruct();
        panel = null;
        coreTop = null;
    }

    public SegmentPointTop getCoreTop() {
        return coreTop;
    }

    public OptionParameters getOption() {
        return panel.getOptionParameters();
    }

    public int getRadius() {
        return getOption().getPointRadius();
    }

    public double getTime() {
        return panel.getTime();
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** 骨格の高さ */
    public double getHeight() {
        return coreTop.getHeight();
    }

    public void setIsUpdated(boolean updated) {
        isUpdated = updated;
    }

    public void draw(Graphics g, double time) {
        draw(g, time, scale, 0);
    }

    /** 点を親から外し、描かないようにする */
    public void putUnrelatedPoint(SegmentPoint2D point) {
        if (point.getParent() != null) {
            point.getParent().unrelateChild(point);
        }
        unrelatedPoints.add(point);
    }

    /** 点の変更を3Dに反映する */
    public void update(double time) {
        if (isUpdated) {
            coreTop.calc3d(time);
            if (coreTop.getIk() != null) {
                coreTop.calcRotation(time);
            }
            isUpdated = false;
        }
        panel.repaint();
        Frame3D.getInstance().update3D(time);
    }

    public void putKeyframe() {
        putKeyframe(getTime(), true);
        setIsUpdated(true);
        update(getTime());
    }

    public void deleteKeyframe() {
        coreTop.removeKeyframe(getTime(), true);
        coreTop.set3DUpdated();
        update(getTime());
    }

    public void resetKeyframe() {
        coreTop.resetKeyframe(getTime(), true);
        setIsUpdated(true);
        update(getTime());
    }

    public void _mousePressed(MouseEvent e) {
        pressed = e.getPoint();
        SegmentPoint2D p = getNewSelected(pressed);
        if (p == null) {
            if (!e.isControlDown()) setActive(false, true);
            pressed = null;
            return;
        }
        if (e.isControlDown()) {
            p.changeSelected();
        } else if (!p.isActive) {
            setActive(false, true);
            p.setActive(true, false);
        }
    }

    public void _mouseDragged(MouseEvent e) {
        if (pressed == null) return;
        Point2d mv = new Point2d((e.getX() - pressed.x) * scale, (e.getY() - pressed.y) * scale);
        double time = getTime();
        SegmentPoint2D[] points = getSelectedSegmentPoints();
        for (int i = 0; i < points.length; i++) {
            points[i].move(time, mv, false);
        }
        pressed = e.getPoint();
    }

    public void _mouseReleased(MouseEvent e) {
        if (pressed == null) return;
        pressed = null;
        double time = getTime();
        updateRotation(time);
        update(time);
    }

    public void _mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) && getSelectedSegmentPoints().length > 0) {
            PopUpSegmentPoint.getInstansce(this).show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
