/*
 * Root of a skeleton and the entry point for the pose calculations. It owns the translation curves
 * that place the whole body, plus per-keyframe 2D scales and fixed points. It walks the tree
 * depth-first to find points, to write KVH text and to measure height. calc3d turns 2D keys into a
 * 3D pose and translation keys, while calcPosition runs the forward pass from the curves into
 * every point's cache. The center of gravity is computed over the bones from the cached 3D points.
 */
package core;

import function.BezierCurve;
import function.BezierPoint;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import _generated.javacc_def.KvhReader;

import util.LorvovikPoint;

/**
 * 骨格の根。グループ名、スケール、固定点、ポリゴンセット、移動量の曲線を持つ。
 */
public class SegmentPointTop extends SegmentJoint {

    private String groupName;

    private String polySet = "";

    private String characterDir = "";

    /** キーフレームごとの2D画像の拡大率 */
    public Map<Double, Double> scales = new TreeMap<Double, Double>();

    /** キーフレームごとの固定点 */
    public Map<Double, SegmentPoint> fixedPoints = new TreeMap<Double, SegmentPoint>();

    private BezierCurve transX = new BezierCurve();
    private BezierCurve transY = new BezierCurve();
    private BezierCurve transZ = new BezierCurve();

    public SegmentPointTop(String name, String groupName, Vector3d pos) {
        super(name, pos, null);
        this.groupName = groupName;
        // The root is its own top, so getCached3DPoint on the root runs this object's forward
        // pass.
        this.top = this;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPolySet() {
        return polySet;
    }

    public void setPolySet(String polySet) {
        this.polySet = polySet;
    }

    public void setBodyType(String dir, String type) {
        characterDir = dir;
        setBodyType(type);
    }

    // ---------------- スケール・固定点 ----------------

    public void putScale(double time, double scale) {
        scales.put(time, scale);
    }

    /** 計算に使うスケール: 最初のキーフレームのもの */
    public double getScaleForCalc(double time) {
        // The time argument is not used: TreeMap order makes this the scale of the earliest
        // keyframe, and 1 when none are set.
        return scales.isEmpty() ? 1 : scales.values().iterator().next();
    }

    public void putFixedPoint(double time, SegmentPoint point) {
        fixedPoints.put(time, point);
    }

    public SegmentPoint getFixedPoint(double time) {
        return fixedPoints.get(time);
    }

    // ---------------- 骨格 ----------------

    public Vector<SegmentPoint> getAllSegmentPoints() {
        Vector<SegmentPoint> all = new Vector<SegmentPoint>();
        collect(this, all);
        return all;
    }

    /**
     * Pre-order depth-first: each point comes before its children, so the root is element 0.
     */
    private static void collect(SegmentPoint p, Vector<SegmentPoint> all) {
        all.add(p);
        for (int i = 0; i < p.childPoints.length; i++) {
            collect(p.childPoints[i], all);
        }
    }

    public SegmentPoint findSegmentPoint(String name) {
        Vector<SegmentPoint> all = getAllSegmentPoints();
        for (int i = 0; i < all.size(); i++) {
            // Returns the first match in that order, or null when no point has the name.
            if (all.get(i).getName().equals(name)) {
                return all.get(i);
            }
        }
        return null;
    }

    public String getFileContentsIK() {
        StringBuffer buf = new StringBuffer();
        appendIkString(buf);
        return buf.toString();
    }

    public String getStringKvh() {
        StringBuffer buf = new StringBuffer();
        appendKvhString(0, buf, true);
        return buf.toString();
    }

    /**
     * Writes the root header, offset and six channels, then each child one indent deeper, and
     * closes the root brace.
     */
    protected void appendKvhString(int nIndent, StringBuffer buf, boolean bLastName) {
        buf.append("HIERARCHY\nROOT ").append(getName()).append("\n{\n\tOFFSET\t");
        buf.append(getRelpos().x).append('\t').append(getRelpos().y).append('\t').append(getRelpos().z).append('\n');
        buf.append("\tCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n");
        for (int i = 0; i < childPoints.length; i++) {
            childPoints[i].appendKvhString(nIndent + 1, buf, bLastName);
        }
        buf.append("}\n");
    }

    /** KVH ファイルの相対位置を名前で対応させて取り込む */
    public void updateRelPosWithKvh(File kvh, boolean keepHeight) throws Exception {
        // Height is measured before the offsets change so it can be restored afterwards.
        double height = getHeight();
        FileInputStream in = new FileInputStream(kvh);
        try {
            SegmentPointTop source = new KvhReader(in).read(groupName);
            Vector<SegmentPoint> all = getAllSegmentPoints();
            for (int i = 0; i < all.size(); i++) {
                // Points are matched by name; a point that is absent from the file keeps its
                // current offset.
                SegmentPoint from = source.findSegmentPoint(all.get(i).getName());
                if (from != null) {
                    all.get(i).setRelPos(from.getRelpos());
                }
            }
        } finally {
            in.close();
        }
        if (keepHeight) {
            setHeight(height);
        }
        set3DUpdated();
    }

    // ---------------- 身長 ----------------

    /** 初期姿勢での高さ */
    public double getHeight() {
        // Collects the lowest and highest rest-pose y from the offsets alone; a lone root gives 0.
        double[] minMax = {Double.MAX_VALUE, -Double.MAX_VALUE};
        restHeight(this, 0, minMax);
        return minMax[1] - minMax[0];
    }

    /**
     * Example: root at 0, child offset y 10, grandchild offset y −3 visits 0, 10 and 7, giving a
     * height of 10; subtrees under type 1 points are skipped.
     */
    private static void restHeight(SegmentPoint p, double y, double[] minMax) {
        minMax[0] = Math.min(minMax[0], y);
        minMax[1] = Math.max(minMax[1], y);
        for (int i = 0; i < p.childPoints.length; i++) {
            if (p.childPoints[i].getType() != 1) {
                restHeight(p.childPoints[i], y + p.childPoints[i].getRelpos().y, minMax);
            }
        }
    }

    public void setHeight(double height) {
        double now = getHeight();
        // Zero height leaves the skeleton unscaled; otherwise each child subtree is scaled by the
        // ratio, so going from 10 to 15 scales all offsets below the root by 1.5.
        if (now > 0) {
            for (int i = 0; i < childPoints.length; i++) {
                childPoints[i].mulBodyScale(height / now);
            }
        }
        set3DUpdated();
    }

    // ---------------- 2D → 3D ----------------

    public BezierCurve getTransX() {
        return transX;
    }

    public BezierCurve getTransY() {
        return transY;
    }

    public BezierCurve getTransZ() {
        return transZ;
    }

    public Vector3d getTranslation(double time) {
        return new Vector3d(transX.calcValueTime(time), transY.calcValueTime(time), transZ.calcValueTime(time));
    }

    /** 2Dキーフレームから3D座標を求め、移動量のキーを打ち、IKの軸を決める */
    public void calc3d(double time) {
        // Every cached point is cleared so the pass starts fresh; the root is placed at its 2D
        // point with z 0.
        clearCached3DPoint(true);
        LorvovikPoint p2 = get2DKeyframePoint(time);
        if (p2 == null) {
            p2 = get2DInterpolatedPoint(time);
        }
        Point3d p3 = new Point3d(p2.x, p2.y, 0);
        p2.set3dPoint(p3);
        putCached3DPoint(time, p3);
        // Each pass keys the root's 2D position into the translation curves at this time.
        putTranslation(transX, time, p3.x);
        putTranslation(transY, time, p3.y);
        putTranslation(transZ, time, p3.z);
        calc3dChildren(time);
        if (getIk() != null) {
            // The IK axis is set only after all children have 3D points.
            setAxis(time);
        }
    }

    private static void putTranslation(BezierCurve curve, double time, double value) {
        curve.addPoint(new BezierPoint(time, value));
        curve.updateCurve(curve.getNumKeyframe() == 2);
    }

    public void calcRotation(double time) {
        calcRotation(time, true);
    }

    /** 移動量と回転から、全ての点の3D座標を求める */
    void calcPosition(double time) {
        // The root matrix holds only the curve translation; the base calcPosition multiplies down
        // from it.
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(getTranslation(time));
        calcPosition(time, m);
    }

    /** 3D の曲線が変わったので、計算済みの座標を捨てる */
    public void set3DUpdated() {
        clearCached3DPoint(true);
    }

    /** 3D の姿勢から2Dキーフレームを作り直す */
    public void updateAll2DFrom3D() {
        // Caches are cleared so each key reads a fresh 3D point from the forward pass.
        set3DUpdated();
        Vector<SegmentPoint> all = getAllSegmentPoints();
        for (int i = 0; i < all.size(); i++) {
            SegmentPoint sp = all.get(i);
            Double[] times = sp.get2DKeyframeTimes();
            for (int k = 0; k < times.length; k++) {
                Point3d p = sp.getCached3DPoint(times[k]);
                LorvovikPoint key = sp.get2DKeyframePoint(times[k]);
                // Only existing keys are rewritten: x and y take the 3D position, and z is kept
                // only in the attached 3D point.
                key.x = p.x;
                key.y = p.y;
                key.set3dPoint(p);
            }
        }
    }

    public void clearKeyframes() {
        Vector<SegmentPoint> all = getAllSegmentPoints();
        for (int i = 0; i < all.size(); i++) {
            all.get(i).unrelateKeyframe();
        }
        scales.clear();
        fixedPoints.clear();
    }

    /** その時刻の移動量のキーも消す */
    public synchronized void removeKeyframe(double time, boolean removeChild) {
        // The translation keys at this time are removed along with the 2D keys.
        transX.deletePoint(time);
        transX.updateCurve(false);
        transY.deletePoint(time);
        transY.updateCurve(false);
        transZ.deletePoint(time);
        transZ.updateCurve(false);
        super.removeKeyframe(time, removeChild);
    }

    public void clear3dKeys() {
        transX.deleteAllPoint();
        transY.deleteAllPoint();
        transZ.deleteAllPoint();
        clearRotData(true);
        set3DUpdated();
    }

    public double getLowestY(double time) {
        double y = Double.MAX_VALUE;
        Vector<SegmentPoint> all = getAllSegmentPoints();
        for (int i = 0; i < all.size(); i++) {
            y = Math.min(y, all.get(i).getCached3DPoint(time).y);
        }
        return y;
    }

    // ---------------- 重心 ----------------

    /**
     * 重心: 骨ごとに、親の weightRatio を子の数で分けた重さを、
     * 子の lengthRatio の位置に置いて平均する
     */
    public Point3d calcCoG(double time) {
        // weight[0] adds up the bone weights; with no bones it stays 0, and the root's own
        // position is returned.
        Point3d sum = new Point3d();
        double[] weight = {0};
        addCoG(this, time, sum, weight);
        if (weight[0] == 0) {
            return new Point3d(getCached3DPoint(time));
        }
        sum.scale(1 / weight[0]);
        return sum;
    }

    /**
     * Each bone gets the parent's weightRatio split evenly over its children, placed lengthRatio
     * along from parent to child. Example: a weightRatio of 1 with two children gives each bone
     * 0.5, centred at its midpoint with the default 0.5.
     */
    private static void addCoG(SegmentPoint p, double time, Point3d sum, double[] weight) {
        int n = p.childPoints.length;
        Point3d from = p.getCached3DPoint(time);
        for (int i = 0; i < n; i++) {
            SegmentPoint c = p.childPoints[i];
            Point3d to = c.getCached3DPoint(time);
            Point3d center = new Point3d(to);
            center.sub(from);
            center.scale(c.lengthRatio);
            center.add(from);
            double w = p.weightRatio / n;
            center.scale(w);
            sum.add(center);
            weight[0] += w;
            addCoG(c, time, sum, weight);
        }
    }

    public Point3d getCoG(double time) {
        return calcCoG(time);
    }
}
