package function;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import util.Resources;
import util.Utils;

/**
 * ファンクションカーブの表示と編集。横軸が時間、縦軸が値で、見えている曲線と
 * その制御点を描く。点をクリックして選び、ドラッグで時間と値を動かす。
 * 追加モードでは、選ばれた曲線のクリックした時刻にキーを加える。
 */
public class FunctionCurvePanel extends GraphPanel {

    private static final int MARGIN = 20;

    private static final int KEY_SIZE = 6;

    /** 表示している範囲 */
    private double tMin = 0, tMax = 1, vMin = -1, vMax = 1;

    private Point pressedPoint = null;

    public FunctionCurvePanel() {
        setName(Resources.textBundle.getString("function_curve"));
        setBackground(Color.LIGHT_GRAY);
    }

    // ---------------- 座標 ----------------

    int toX(double t) {
        return MARGIN + (int) ((getWidth() - 2 * MARGIN) * (t - tMin) / (tMax - tMin));
    }

    int toY(double v) {
        return MARGIN + (int) ((getHeight() - 2 * MARGIN) * (vMax - v) / (vMax - vMin));
    }

    private double toTime(int x) {
        return tMin + (x - MARGIN) * (tMax - tMin) / Math.max(getWidth() - 2 * MARGIN, 1);
    }

    private double toValue(int y) {
        return vMax - (y - MARGIN) * (vMax - vMin) / Math.max(getHeight() - 2 * MARGIN, 1);
    }

    /** 範囲を点の集まりに合わせる */
    private void fit(BezierPoint[] points) {
        if (points.length == 0) return;
        tMin = vMin = Double.MAX_VALUE;
        tMax = vMax = -Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            tMin = Math.min(tMin, points[i].knot);
            tMax = Math.max(tMax, points[i].knot);
            vMin = Math.min(vMin, points[i].value);
            vMax = Math.max(vMax, points[i].value);
        }
        if (tMax - tMin < 0.1) tMax = tMin + 1;
        double pad = Math.max((vMax - vMin) * 0.1, 1);
        vMin -= pad;
        vMax += pad;
        repaint();
    }

    private BezierPoint[] visiblePoints() {
        java.util.List<BezierPoint> all = new java.util.ArrayList<BezierPoint>();
        for (int i = 0; i < curves.size(); i++) {
            TreeNodeAnimCurve c = getCurve(i);
            if (c.visible) all.addAll(java.util.Arrays.asList(c.data.getCtrlPoints()));
        }
        return all.toArray(new BezierPoint[all.size()]);
    }

    /** 見えている曲線が全て入るようにする */
    public void showAll() {
        fit(visiblePoints());
    }

    /** 選ばれている点が全て入るようにする */
    public void focusSelected() {
        fit(getSelectedKeys());
    }

    // ---------------- GraphPanel ----------------

    public void setSelectedCurve(TreeNodeAnimCurve curve) {
        selectedCurve = curve;
        super.setSelectedCurve(curve);
        ctrlPanel.updateField(getSelectedKeys());
    }

    public void resetAllCurve() {
        selectedKeys.clear();
        repaint();
    }

    public BezierPoint[] getSelectedKeys() {
        return (BezierPoint[]) selectedKeys.toArray(new BezierPoint[selectedKeys.size()]);
    }

    public void updateControlPoints() {
        for (int i = 0; i < curves.size(); i++) {
            getCurve(i).data.updateCurve(false);
        }
        repaint();
    }

    public void adjustSize() {
        panelSize.setSize(vp.getExtentSize());
        setSize(panelSize);
        setPreferredSize(panelSize);
        repaint();
    }

    public void deleteSelectedPoint() {
        BezierPoint[] keys = getSelectedKeys();
        for (int i = 0; i < keys.length; i++) {
            int n = 0;
            for (int j = 0; j < keys.length; j++) {
                if (keys[j].getBCurve() == keys[i].getBCurve()) n++;
            }
            if (keys[i].getBCurve().getNumKeyframe() - n < 2) {
                Utils.showMoreThan2frameDialog();
                return;
            }
        }
        for (int i = 0; i < keys.length; i++) {
            BezierCurve bc = keys[i].getBCurve();
            bc.deletePoint(keys[i].knot);
            bc.updateCurve(false);
        }
        selectedKeys.clear();
        ctrlPanel.updateField(getSelectedKeys());
        repaint();
    }

    public void actionPerformed(ActionEvent z) {
    }

    // ---------------- 描画 ----------------

    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.GRAY);
        g2.drawLine(MARGIN, toY(0), getWidth() - MARGIN, toY(0));
        drawPlayTime(g);
        for (int i = 0; i < curves.size(); i++) {
            TreeNodeAnimCurve c = getCurve(i);
            if (!c.visible || c.data.getNumKeyframe() == 0) continue;
            GeneralPath path = new GeneralPath();
            double t0 = c.data.getMinKnot(), t1 = c.data.getMaxKnot();
            int steps = Math.max(toX(t1) - toX(t0), 1);
            for (int s = 0; s <= steps; s++) {
                double t = t0 + (t1 - t0) * s / steps;
                float x = toX(t), y = toY(c.data.calcValueTime(t));
                if (s == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            g2.setColor(c.color);
            g2.draw(path);
            BezierPoint[] pts = c.data.getCtrlPoints();
            for (int k = 0; k < pts.length; k++) {
                g2.setColor(selectedKeys.contains(pts[k]) ? Color.YELLOW : Color.BLACK);
                g2.fillRect(toX(pts[k].knot) - KEY_SIZE / 2, toY(pts[k].value) - KEY_SIZE / 2, KEY_SIZE, KEY_SIZE);
            }
        }
    }

    protected void drawPlayTime(Graphics g) {
        g.setColor(Color.DARK_GRAY);
        int x = toX(playTime);
        g.drawLine(x, 0, x, getHeight());
    }

    // ---------------- マウス ----------------

    private BezierPoint keyAt(Point p) {
        for (int i = 0; i < curves.size(); i++) {
            TreeNodeAnimCurve c = getCurve(i);
            if (!c.visible) continue;
            BezierPoint[] pts = c.data.getCtrlPoints();
            for (int k = 0; k < pts.length; k++) {
                if (Math.abs(toX(pts[k].knot) - p.x) <= KEY_SIZE && Math.abs(toY(pts[k].value) - p.y) <= KEY_SIZE) {
                    return pts[k];
                }
            }
        }
        return null;
    }

    public void mousePressed(MouseEvent e) {
        pressedPoint = e.getPoint();
        if (addMode) {
            if (selectedCurve != null) {
                BezierPoint bp = new BezierPoint(toTime(e.getX()), toValue(e.getY()));
                selectedCurve.data.addPoint(bp);
                selectedCurve.data.updateCurve(false);
                selectedKeys.clear();
                selectedKeys.add(bp);
            }
        } else {
            BezierPoint key = keyAt(pressedPoint);
            if (!e.isControlDown()) selectedKeys.clear();
            if (key != null) {
                if (selectedKeys.contains(key)) selectedKeys.remove(key); else selectedKeys.add(key);
            }
        }
        ctrlPanel.updateField(getSelectedKeys());
        repaint();
    }

    public synchronized void mouseDragged(MouseEvent e) {
        if (addMode || pressedPoint == null || selectedKeys.isEmpty()) return;
        double dt = toTime(e.getX()) - toTime(pressedPoint.x);
        double dv = toValue(e.getY()) - toValue(pressedPoint.y);
        BezierPoint[] keys = getSelectedKeys();
        selectedKeys.clear();
        for (int i = 0; i < keys.length; i++) {
            BezierCurve bc = keys[i].getBCurve();
            BezierPoint bp = bc.deletePoint(keys[i].knot);
            bp.knot += dt;
            bp.value += dv;
            if (bc.getPoint(bp.knot) != null) bp.knot += 0.001;
            bc.addPoint(bp);
            bc.updateCurve(false);
            selectedKeys.add(bp);
        }
        pressedPoint = e.getPoint();
        ctrlPanel.updateField(getSelectedKeys());
        repaint();
    }

    public void mouseReleased(MouseEvent e) {
        pressedPoint = null;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
