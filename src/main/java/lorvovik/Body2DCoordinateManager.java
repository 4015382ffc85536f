/*
 * Holds the edited body, its current 2D key pose, a zoom factor and a left/right draw mode, and
 * converts between pose data coordinates and pixels of the click panel. A screen point is the
 * origin plus data times zoom, with y negated because screen y grows downward. Pixel positions of
 * all parts are cached in currentPoints, a table rebuilt whole on each refresh, while viewToData
 * converts mouse positions back on demand.
 */
package lorvovik;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Point2f;
import javax.vecmath.Tuple2f;

import display.Body;
import display.Body2D;

import util.LorvovikPoint;

/**
 * 編集中の体（Body と、そのキーフレームの Body2D）と、2D編集画面の座標との対応。
 * 画面の座標は 原点 + データ座標 × 拡大率 で、y は上下を逆にする。
 */
public class Body2DCoordinateManager {

    /** 描画モード: 全身 */
    public static final int DRAW_ALL = 0;
    /** 描画モード: 左半身 */
    public static final int DRAW_LEFT = 1;
    /** 描画モード: 右半身 */
    public static final int DRAW_RIGHT = 2;

    private Body body;

    /**
     * Starts as a Body2D built from null rather than as null, so the delegating methods below have
     * an object from the start.
     */
    private Body2D body2D = new Body2D(null);

    private BodyClickPanel bodyClickPanel;

    private float zoom = 1;

    private int drawMode = DRAW_ALL;

    /** 体節名 → 画面の座標 */
    private Hashtable currentPoints = new Hashtable();

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public Body2D getBody2D() {
        return body2D;
    }

    public void setBody2D(Body2D body2D) {
        this.body2D = body2D;
        updateCurrentPoints();
    }

    public BodyClickPanel getBodyClickPanel() {
        return bodyClickPanel;
    }

    public void setBodyClickPanel(BodyClickPanel panel) {
        bodyClickPanel = panel;
        updateCurrentPoints();
    }

    public void setScale(double scale) {
        body2D.setScale(scale);
    }

    public double getCurrentScale() {
        return body2D.getScale();
    }

    public void setTime(double time) {
        body2D.setTime(time);
    }

    public void setCurrentZoom(float zoom) {
        this.zoom = zoom;
        // currentPoints is rebuilt only here, in setBody2D and in setBodyClickPanel; setScale and
        // setTime hand straight to body2D.
        updateCurrentPoints();
    }

    public void setDrawMode(int mode) {
        drawMode = mode;
    }

    /** 描画モードで表示する体節か */
    public boolean isSegmentInMode(String name) {
        switch (drawMode) {
            case DRAW_LEFT:
                // Only the exact prefixes Right and right are hidden in left mode, and Left and
                // left in right mode. Names not starting with one of these show in every mode.
                return !name.startsWith("Right") && !name.startsWith("right");
            case DRAW_RIGHT:
                return !name.startsWith("Left") && !name.startsWith("left");
            default:
                return true;
        }
    }

    /** 体節名 → 画面の座標（Point2f） */
    public Hashtable getCurrentPoints() {
        return currentPoints;
    }

    /** 体節名 → 手前(true)か奥(false)か */
    public Hashtable getNearOrFar() {
        // Builds a fresh table from body2D's part positions on each call, so it reflects the pose
        // at the time of the call.
        Hashtable near = new Hashtable();
        Enumeration keys = body2D.getBody2DPartPositions().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            near.put(key, Boolean.valueOf(((LorvovikPoint) body2D.getBody2DPartPositions().get(key)).near));
        }
        return near;
    }

    private Point2f origin() {
        // Without a panel, or before the panel has been laid out and still has width 0, the origin
        // is the fixed point (250, 200).
        if (bodyClickPanel == null || bodyClickPanel.getWidth() == 0) {
            return new Point2f(250, 200);
        }
        return new Point2f(bodyClickPanel.getWidth() / 2f, bodyClickPanel.getHeight() / 2f);
    }

    /** 画面の座標からデータ座標へ */
    public Tuple2f viewToData(float x, float y) {
        Point2f o = origin();
        // Inverse of the mapping in updateCurrentPoints. With a 400 by 300 panel the origin is
        // (200, 150), so at zoom 2 the pixel (220, 140) gives data (10, 5).
        return new Point2f((x - o.x) / zoom, (o.y - y) / zoom);
    }

    private void updateCurrentPoints() {
        Hashtable points = new Hashtable();
        // A null body2D yields an empty table rather than an exception.
        if (body2D != null) {
            Point2f o = origin();
            Enumeration keys = body2D.getBody2DPartPositions().keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                LorvovikPoint p = (LorvovikPoint) body2D.getBody2DPartPositions().get(key);
                // Data y is subtracted because screen y grows downward. Data (10, 5) at zoom 2
                // with origin (200, 150) lands at pixel (220, 140).
                points.put(key, new Point2f((float) (o.x + p.x * zoom), (float) (o.y - p.y * zoom)));
            }
        }
        currentPoints = points;
    }
}
