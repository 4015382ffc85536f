/*
 * Base for every point in the skeleton tree, linked through a parent joint and a child array, with
 * a static registry of loaded roots. Each point keeps time-keyed 2D keyframes and a time-keyed
 * cache of 3D positions. The cache is filled in two ways: calc3dChildren lifts the 2D points into
 * 3D from bone lengths, and calcPosition places points by walking parent transforms from the top.
 * Adding or removing a 2D key drops the cached 3D point for that time, and on a cache miss the
 * top's forward pass runs again. Body scaling rescales relative offsets down the subtree.
 */
package core;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import util.LorvovikPoint;

/**
 * 骨格の点（関節・端点）の基底クラス。
 * 親からの相対位置、子の点、2Dキーフレームと、計算した3D座標を持つ。
 */
public abstract class SegmentPoint {

    public static boolean a;
    public static boolean enabled;
    public static boolean flag;

    /** 読み込まれている骨格 */
    private static SegmentPointTop[] topSegments = new SegmentPointTop[0];

    public static SegmentPointTop[] getTopSegments() {
        return topSegments;
    }

    /**
     * Builds a new array one longer instead of changing the old one, so an array already returned
     * by getTopSegments stays as it was.
     */
    public static synchronized void addTopSegment(SegmentPointTop top) {
        SegmentPointTop[] tops = new SegmentPointTop[topSegments.length + 1];
        System.arraycopy(topSegments, 0, tops, 0, topSegments.length);
        tops[topSegments.length] = top;
        topSegments = tops;
    }

    public static synchronized void clearTopSegments() {
        topSegments = new SegmentPointTop[0];
    }

    private String name;

    /** 親からの相対位置（体型・身長を反映したもの） */
    private Vector3d relpos;

    /** 読み込んだときの相対位置 */
    private Vector3d relposUnit;

    private SegmentJoint parent;

    protected SegmentPoint[] childPoints = new SegmentPoint[0];

    protected SegmentPointTop top;

    /** 1 のとき、IK の軸に従う点 */
    protected int type = 0;

    protected Matrix4d myTrans = new Matrix4d();

    public Color polyColor = Color.BLUE;

    /** 重心計算用: この点から子へ向かう骨の重さの比 */
    public double weightRatio = 1;

    /** 重心計算用: 親からこの点までの骨のうち、重心の位置の比 */
    public double lengthRatio = 0.5;

    private String bodyType = "";

    /**
     * Sorted by time, so index lookups follow time order and floor/ceiling searches can find the
     * keys around a time.
     */
    private final TreeMap<Double, LorvovikPoint> keyframes2D = new TreeMap<Double, LorvovikPoint>();

    /**
     * 3D positions keyed by time, written by the 2D→3D pass, by the forward pass, and by
     * putCached3DPoint.
     */
    private final Map<Double, Point3d> cached3D = new TreeMap<Double, Point3d>();

    /**
     * Joints whose rotation depends on this point; updateRelatedJointsRotation recomputes each of
     * them.
     */
    private final Vector<SegmentJoint> notifiedJoints = new Vector<SegmentJoint>();

    /**
     * relpos and relposUnit get separate copies, so body scaling changes relpos while relposUnit
     * keeps the loaded offset.
     */
    public SegmentPoint(String name, Vector3d relpos, SegmentJoint parent) {
        this.name = name;
        this.relpos = new Vector3d(relpos);
        this.relposUnit = new Vector3d(relpos);
        if (parent != null) {
            this.parent = parent;
            parent.addChildPoint(this);
        }
    }

    /**
     * Grows the child array by one and appends, so children stay in insertion order.
     */
    protected void addChildPoint(SegmentPoint child) {
        SegmentPoint[] points = new SegmentPoint[childPoints.length + 1];
        System.arraycopy(childPoints, 0, points, 0, childPoints.length);
        points[childPoints.length] = child;
        childPoints = points;
    }

    public void relateParent(SegmentJoint parent) {
        this.parent = parent;
        parent.addChildPoint(this);
    }

    /**
     * Rebuilds the array without that child, comparing by identity; every occurrence is removed,
     * and an absent child leaves the array unchanged.
     */
    public void unrelateChildPoint(SegmentPoint child) {
        Vector<SegmentPoint> points = new Vector<SegmentPoint>();
        for (int i = 0; i < childPoints.length; i++) {
            if (childPoints[i] != child) {
                points.add(childPoints[i]);
            }
        }
        childPoints = points.toArray(new SegmentPoint[points.size()]);
    }

    public String getName() {
        return name;
    }

    public SegmentPoint[] getChildPoints() {
        return childPoints;
    }

    public SegmentJoint getParent() {
        return parent;
    }

    public SegmentPointTop getTop() {
        return top;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Vector3d getRelpos() {
        return relpos;
    }

    public Vector3d getRelposUnit() {
        return relposUnit;
    }

    public void setRelPos(Vector3d pos) {
        relpos = new Vector3d(pos);
    }

    /** 骨の長さ */
    public double getLength() {
        return relpos.length();
    }

    public Color getPolyColor() {
        return polyColor;
    }

    public void setBodyType(String type) {
        bodyType = type;
    }

    /**
     * Drops keys, cached points and links but does not touch the children.
     */
    public void destruct() {
        keyframes2D.clear();
        cached3D.clear();
        notifiedJoints.clear();
        parent = null;
        top = null;
    }

    protected abstract void appendKvhString(int nIndent, StringBuffer buf, boolean bLastName);

    // ---------------- 2D キーフレーム ----------------

    public void put2DKeyframePoint(double time, LorvovikPoint point) {
        synchronized (keyframes2D) {
            keyframes2D.put(time, point);
        }
        // A new or changed 2D key makes the 3D point at that time stale.
        cached3D.remove(time);
    }

    public LorvovikPoint get2DKeyframePoint(double time) {
        synchronized (keyframes2D) {
            return keyframes2D.get(time);
        }
    }

    public Double[] get2DKeyframeTimes() {
        synchronized (keyframes2D) {
            return keyframes2D.keySet().toArray(new Double[keyframes2D.size()]);
        }
    }

    /** i 番目のキーフレームの時間。無ければ負の値 */
    public double get2DKeyframeTimeByIndex(int i) {
        Double[] times = get2DKeyframeTimes();
        // Time 0 is a valid key, so only a negative result means no such index.
        return i < times.length ? times[i].doubleValue() : -1;
    }

    public LorvovikPoint get2DKeyframePointByIndex(int i) {
        double time = get2DKeyframeTimeByIndex(i);
        return time < 0 ? null : get2DKeyframePoint(time);
    }

    /** キーフレームがあればその点、なければ3D姿勢を投影した点 */
    public LorvovikPoint get2DPoint(double time) {
        LorvovikPoint key = get2DKeyframePoint(time);
        if (key != null) {
            return key;
        }
        // With no key, the point is projected from the 3D pose, computing it if it is not cached.
        Point3d p = getCached3DPoint(time);
        Point3d pp = parent == null ? p : parent.getCached3DPoint(time);
        // near is true when the point is at or in front of its parent in z; the root compares with
        // itself and so is always near.
        return new LorvovikPoint(p.x, p.y, p.z >= pp.z);
    }

    /** 前後のキーフレームの間を直線で補間した点 */
    public LorvovikPoint get2DInterpolatedPoint(double time) {
        synchronized (keyframes2D) {
            Map.Entry<Double, LorvovikPoint> lo = keyframes2D.floorEntry(time);
            Map.Entry<Double, LorvovikPoint> hi = keyframes2D.ceilingEntry(time);
            if (lo == null && hi == null) {
                return get2DPoint(time);
            }
            // Before the first key or after the last, or exactly on a key, a new point is built
            // from the nearest key without blending.
            if (lo == null || hi == null || lo.getKey().equals(hi.getKey())) {
                return new LorvovikPoint((lo == null ? hi : lo).getValue());
            }
            // Example: keys at 0 (x=0) and 10 (x=20), time 2.5 gives r=0.25 and x=5; only x and y
            // are blended, and other fields come from the earlier key.
            double r = (time - lo.getKey()) / (hi.getKey() - lo.getKey());
            LorvovikPoint p = new LorvovikPoint(lo.getValue());
            p.x += (hi.getValue().x - p.x) * r;
            p.y += (hi.getValue().y - p.y) * r;
            return p;
        }
    }

    public void unrelateKeyframe() {
        synchronized (keyframes2D) {
            keyframes2D.clear();
        }
        cached3D.clear();
    }

    /**
     * With removeChild set, the same time is removed through the whole subtree.
     */
    public synchronized void removeKeyframe(double time, boolean removeChild) {
        synchronized (keyframes2D) {
            keyframes2D.remove(time);
        }
        cached3D.remove(time);
        if (removeChild) {
            for (int i = 0; i < childPoints.length; i++) {
                childPoints[i].removeKeyframe(time, removeChild);
            }
        }
    }

    /** 2D キーフレームを初期姿勢に戻す */
    public synchronized void resetKeyframe(double time, boolean removeChild) {
        // Children are reset first, then this point.
        cached3D.remove(time);
        if (removeChild) {
            for (int i = 0; i < childPoints.length; i++) {
                childPoints[i].resetKeyframe(time, removeChild);
            }
        }
        if (get2DKeyframePoint(time) != null) {
            // The key is removed first so get2DPoint falls through to the projected 3D pose and
            // not the old key; that projection then becomes the new key.
            keyframes2D.remove(time);
            put2DKeyframePoint(time, new LorvovikPoint(get2DPoint(time)));
        }
    }

    // ---------------- 3D ----------------

    public void putCached3DPoint(double time, Point3d point) {
        synchronized (cached3D) {
            cached3D.put(time, new Point3d(point));
        }
    }

    /** 計算済みの3D座標。無ければ順運動学で求める */
    public Point3d getCached3DPoint(double time) {
        synchronized (cached3D) {
            // Checks the cache without running anything; the lock is released before the forward
            // pass below.
            Point3d p = cached3D.get(time);
            if (p != null) {
                return p;
            }
        }
        // A miss runs the top's forward pass, which fills caches for this time; the second read
        // returns whatever that pass stored, which can still be null.
        top.calcPosition(time);
        synchronized (cached3D) {
            return cached3D.get(time);
        }
    }

    public void clearCached3DPoint(boolean recursive) {
        synchronized (cached3D) {
            cached3D.clear();
        }
        if (recursive) {
            for (int i = 0; i < childPoints.length; i++) {
                childPoints[i].clearCached3DPoint(recursive);
            }
        }
    }

    /** 親の変換に相対位置を掛け、3D座標を記録する */
    protected void calcPosition(double time, Matrix4d parentTrans) {
        // myTrans is reused on each call; the root gets no offset because its movement comes from
        // the top's translation curves.
        myTrans.setIdentity();
        myTrans.setTranslation(parent == null ? new Vector3d() : relpos);
        // parentTrans is multiplied in place, so the caller's matrix now carries this point's
        // transform.
        parentTrans.mul(myTrans);
        Point3d p = new Point3d();
        parentTrans.transform(p);
        synchronized (cached3D) {
            // A point already set, for example by the 2D→3D pass, is left as it is; this version
            // does not visit children.
            if (!cached3D.containsKey(time)) {
                cached3D.put(time, p);
            }
        }
    }

    /** 2Dの点と骨の長さから、子の3D座標を求める */
    void calc3dChildren(double time) {
        // Lifts each child into 3D from its 2D offset to this point and the bone length, then
        // recurses down that child.
        Point3d p3 = getCached3DPoint(time);
        for (int i = 0; i < childPoints.length; i++) {
            SegmentPoint child = childPoints[i];
            // Type 1 points follow the IK axis and are not placed here.
            if (child.type == 1) {
                continue;
            }
            LorvovikPoint c2 = child.get2DKeyframePoint(time);
            if (c2 == null) {
                c2 = child.get2DInterpolatedPoint(time);
            }
            LorvovikPoint p2 = get2DKeyframePoint(time);
            if (p2 == null) {
                p2 = get2DInterpolatedPoint(time);
            }
            double dx = c2.x - p2.x;
            double dy = c2.y - p2.y;
            double len = child.getLength();
            // The depth offset is solved from len² = dx² + dy² + dz². Example: len 5, dx 3, dy 0
            // gives d2=16 and dz=4, added when the child is near and subtracted when it is not.
            double d2 = len * len - (dx * dx + dy * dy);
            // A 2D offset longer than the bone is marked over, and its depth is taken as 0.
            c2.over = d2 < 0;
            double dz = c2.over ? 0 : Math.sqrt(d2);
            Point3d c3 = new Point3d(p3.x + dx, p3.y + dy, p3.z + (c2.near ? dz : -dz));
            c2.set3dPoint(c3);
            child.putCached3DPoint(time, c3);
            // The child's 3D point is stored before recursing, so its own children read it from
            // the cache.
            child.calc3dChildren(time);
        }
    }

    public void registNotifiedJoints(SegmentJoint joint) {
        // Skips duplicates, so each joint is recomputed once per update.
        if (!notifiedJoints.contains(joint)) {
            notifiedJoints.add(joint);
        }
    }

    /** この点を使う関節の回転を計算し直す */
    public void updateRelatedJointsRotation(double time) {
        // The 3D pose is rebuilt from the 2D keys first, so the rotations are based on current
        // positions.
        top.calc3d(time);
        for (int i = 0; i < notifiedJoints.size(); i++) {
            notifiedJoints.get(i).calcRotation(time, false);
        }
    }

    // ---------------- 体型 ----------------

    public void mulBodyScale(double num) {
        // Scales this offset and every descendant's; relposUnit keeps the loaded value.
        relpos.scale(num);
        for (int i = 0; i < childPoints.length; i++) {
            childPoints[i].mulBodyScale(num);
        }
    }

    protected void removePoly() {
        polyColor = Color.BLUE;
    }

    /**
     * 二者の構造が同じか調べます
     * @param look 比較相手
     * @param results 対応表
     * @return 同じならtrue
     */
    protected boolean compStructure(SegmentPoint look, Map results) {
        // Compares names at this level only, and records this→look in results when they match.
        if (!name.equals(look.getName())) {
            return false;
        }
        results.put(this, look);
        return true;
    }
}
