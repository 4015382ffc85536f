/*
 * Models one joint in a skeleton tree. Each joint keeps links to its parent, its child joints and
 * its child end points, plus three Bezier curves that hold its X, Y and Z rotation in degrees over
 * keyframe time. Most operations recurse down childJoints, so calling one on the top joint covers
 * the whole subtree: keyframing, time range, clearing, key collection, IK creation and solving.
 * calcPosition applies this joint's rotations to the incoming matrix and hands a copy to each
 * child point. The 3D scale of the attached polygon is derived from reference points relative to
 * initialScale.
 */
package core;

import function.BezierCurve;
import function.BezierPoint;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import util.TimeComparator;
import util.Utils;

/**
 * Shares childPoints, top and myTrans with SegmentPoint; childJoints and childEnds are extra typed
 * views of children that are also registered there.
 */
public abstract class SegmentJoint extends SegmentPoint {

    /** 親関節 */
    protected SegmentJoint parentJoint = null;

    /** 子関節 */
    protected SegmentJoint[] childJoints = new SegmentJoint[0];

    /** 子関節で先端に有るもの */
    protected SegmentPointEnd[] childEnds = new SegmentPointEnd[0];

    /** 関節の回転角X */
    protected BezierCurve rotX = new BezierCurve();

    /** 関節の回転角Y */
    protected BezierCurve rotY = new BezierCurve();

    /** 関節の回転角Z */
    protected BezierCurve rotZ = new BezierCurve();

    /** 時間比較子 */
    TimeComparator timeComp = new TimeComparator();

    /** IKモード */
    private IkMode ik = null;

    /** 骨についたポリゴンの名前 */
    protected static final String DEFAULT_POLY_NAME = unscramble("");
    /**
     * removePoly restores this to the same decoded default.
     */
    protected String polyName = unscramble("");

    /** スケールの参照点 */
    protected Vector polyScaleRef = new Vector();

    /** 結果を保存しておく、3Dスケール */
    protected Vector3d scale3d = new Vector3d(1, 1, 1);

    /** ３Dスケールが無いときの、初期値 */
    protected Vector3d initialScale = new Vector3d(1, 1, 1);

    /**
     * Lower bound on a reference point's unit length before any scaling is applied; it is also the
     * minimum accepted Z factor in the 2D case.
     */
    private final double THRESHOLD = 0.0001;

    /**
     *
     * コンストラクタ
     * @param aName 名前
     * @param pos 位置
     * @param parent 親
     */
    public SegmentJoint(String aName, Vector3d pos, SegmentJoint parent) {
	super(aName, pos, parent);
    }

    public SegmentJoint getParentJoint() {
	return parentJoint;
    }

    /**
     * Sets both the generic parent link and parentJoint, then registers this joint with the
     * parent; parent must be non-null, and calling this twice adds a duplicate child entry.
     */
    public void relateParent(SegmentJoint parent) {
	super.relateParent(parent);
	parentJoint = parent;
	parentJoint.relateChildJoint(this);
    }

    public SegmentJoint[] getChildJoints() {
	return childJoints;
    }

    public void relateChildJoint(SegmentJoint child) {
	synchronized (childJoints) {
	    // Copy-on-append: with two children this builds a three-slot array, copies both and puts
	    // the new child last, so insertion order is kept.
	    SegmentJoint[] newChilds = new SegmentJoint[childJoints.length + 1];
	    System.arraycopy(childJoints, 0, newChilds, 0, childJoints.length);
	    newChilds[childJoints.length] = child;
	    childJoints = newChilds;
	}
    }
    
    /**
     * 子をゼロクリアします。
     *
     */
    public void unrelateAllChild(){
    	// Only the arrays are replaced; the former children keep their own parent links.
    	childPoints = new SegmentPoint[0];
    	childJoints = new SegmentJoint[0];
    	childEnds = new SegmentPointEnd[0];
    }

    public void unrelateChildJoint(SegmentJoint segj){
    	synchronized (this.childJoints) {
	    boolean found = false;

	    // The result is one slot shorter, so segj must occur exactly once in childJoints; kassert
	    // checks afterwards that it was found.
	    SegmentJoint newChilds[] = new SegmentJoint[
				childJoints.length - 1];
		
	    int i = 0;
	    int ix = 0;
	    for (; i < childJoints.length; i++)
		if (childJoints[i] == segj) {
		    found = true;
		} else {
		    newChilds[ix++] = childJoints[i];
		}
		
	    Utils.kassert(found);
	    childJoints = newChilds;
	    // Also removes the joint from the generic childPoints list held by the superclass.
	    unrelateChildPoint(segj);
    	}
    }
    
    public SegmentPointEnd[] getChildEnds() {
	return childEnds;
    }

    public void relateChildEnd(SegmentPointEnd end) {
	synchronized (childEnds) {
	    SegmentPointEnd[] newChilds = new SegmentPointEnd[childEnds.length + 1];
	    System.arraycopy(childEnds, 0, newChilds, 0, childEnds.length);
	    newChilds[childEnds.length] = end;
	    childEnds = newChilds;
	}
    }

    /**
     * 名前を指定してフレームワーク内のSegmentJointを返す（複数一致なら先の一致）
     * @param name 名前
     * @return 一致したＳｅｇｍｅｎｔ関節
     */
    public SegmentJoint findSegmentJoint(String name) {
    	// Depth-first preorder search, so the joint itself beats its children and an earlier child
    	// subtree beats a later one.
    	if(name.equals(getName()))return this;
    	
    	for(int i = 0; i < childJoints.length; i++){
    		SegmentJoint sj = childJoints[i].findSegmentJoint(name);
    		if(sj != null)return sj;
    	}
    	
    	return null;
    }

    /** BezierCurveオブジェクトを返す */
    public BezierCurve getRotX() {
	return rotX;
    }

    public void changeCurveRotX(BezierCurve newRotX) {
    this.rotX = newRotX;
    }

    /** BezierCurveオブジェクトを返す */
    public BezierCurve getRotY() {
    	return rotY;
    }

    public void changeCurveRotY(BezierCurve newRotY) {
    this.rotY = newRotY;
    }

    /** BezierCurveオブジェクトを返す */
    public BezierCurve getRotZ() {
    	return rotZ;
    }

    public void changeCurveRotZ(BezierCurve newRotZ) {
    this.rotZ = newRotZ;
    }

    /** Ｘ，Ｙ，Ｚ軸の回転量をラジアンで格納します */
    public void putEulerRad(double knotidx, Vector3d emul) {
	// Converts each axis from radians to degrees and routes it through putEulerDegEach, so the
	// angle is unwrapped against the neighbouring key.
	putEulerDegEach(rotX, knotidx, (float)Math.toDegrees(emul.x));
	putEulerDegEach(rotY, knotidx, (float)Math.toDegrees(emul.y));
	putEulerDegEach(rotZ, knotidx, (float)Math.toDegrees(emul.z));
    }

    private void putEulerDegEach
	(BezierCurve rotXYZ, double knotidx, float rot) {
	
	BezierPoint ctrlpoint[] = rotXYZ.getCtrlPoints();

	// The first key has no neighbour to keep continuous with, so it is stored as given.
	if (ctrlpoint.length == 0) {
	        rotXYZ.addPoint(new BezierPoint((float) knotidx, rot));
		rotXYZ.updateCurve(false);
		return;
	}

	// A key at the same time as the first control point is also stored without unwrapping.
	if (ctrlpoint[0].knot == knotidx) 
		{rotXYZ.addPoint(new BezierPoint((float) knotidx, rot));
		rotXYZ.updateCurve(false);
		return;
	}

	// 連続性を保つ
	int i;
	// The loop stops at the first control point whose knot is at or after knotidx and steps back
	// one, which leaves i on the last key strictly before it.
	for (i = 0; i < ctrlpoint.length; i++) {
		int cmp = timeComp.compare(ctrlpoint[i].knot, knotidx);
		if (cmp == 0 || cmp == 1) {
			i--;
			break;
		}
	}

	// No earlier key gives -1, which is clamped to the first key; if every key is earlier, i ends
	// at the length and is clamped to the last key.
	if (i < 0)
		i = 0;
	else if (i >= ctrlpoint.length)
		i = ctrlpoint.length - 1;
	
	// 隣のキーとの差が180度を超える間、360度ずつずらす
	while (Math.abs(ctrlpoint[i].value - rot) > 180) {
		if (ctrlpoint[i].value < rot)
		    rot -= 360;
		else
		    rot += 360;
	}
	
    rotXYZ.addPoint(new BezierPoint(knotidx, rot));
    // The curve is rebuilt with the flag true only when this insert leaves exactly two keyframes.
    if (rotXYZ.getNumKeyframe() == 2)
        rotXYZ.updateCurve(true);
    else
        rotXYZ.updateCurve(false);
    }

    /** オイラー角をdegree単位で取得 */
    public Vector3d getEulerDeg(double idx) {
	// Evaluates the three curves at time idx; the values are degrees, as stored by
	// putEulerDegEach.
	Vector3d re = new Vector3d();
	re.x = rotX.calcValueTime(idx);
	re.y = rotY.calcValueTime(idx);
	re.z = rotZ.calcValueTime(idx);
	return re;
    }
    
    /** オイラー角をradian単位で取得 */
    public Vector3d getEulerRad(double idx) {
	Vector3d re = getEulerDeg(idx);

	re.x = Math.toRadians(re.x);
	re.y = Math.toRadians(re.y);
	re.z = Math.toRadians(re.z);

	return re;
    }
    
    /**
     * キーフレームを打ちます。
     * @param idx	キーフレーム
     */
    public void putRotationKeyframe(double idx){
        // Samples the interpolated pose at idx and writes it back as real keys, so the pose stays
        // fixed there when other keys move; the same is then done for every child joint.
        Tuple3d rot = getEulerDeg(idx);
    	
        putEulerDegEach(this.rotX, idx, (float) rot.x);
        putEulerDegEach(this.rotY, idx, (float) rot.y);
        putEulerDegEach(this.rotZ, idx, (float) rot.z);
        
        for(int i = 0; i < this.childJoints.length; i++){
            this.childJoints[i].putRotationKeyframe(idx);
    	}
        
    }

    /** アニメーションの開始位置を計算します */
    public double getMinTime() {
	// Starts from the largest float and lowers it with each child subtree's minimum and this
	// joint's three curve minimums.
	double re = Float.MAX_VALUE;

	for (int i = 0; i < childJoints.length; i++) {
	    double ch = childJoints[i].getMinTime();
	    if (ch < re)
		re = ch;
	}

	if (rotX.getMinKnot() < re)
	    re = rotX.getMinKnot();
	if (rotY.getMinKnot() < re)
	    re = rotY.getMinKnot();
	if (rotZ.getMinKnot() < re)
	    re = rotZ.getMinKnot();

	return re;
    }

    /** アニメーションの終端を計算します */
    public double getMaxTime() {
	// Mirror of getMinTime: starts from the most negative float and raises it with the subtree's
	// and own curves' maximum knots.
	double re = -Float.MAX_VALUE;

	for (int i = 0; i < childJoints.length; i++) {
	    double ch = childJoints[i].getMaxTime();
	    if (ch > re)
		re = ch;
	}

	if (rotX.getMaxKnot() > re)
	    re = rotX.getMaxKnot();
	if (rotY.getMaxKnot() > re)
	    re = rotY.getMaxKnot();
	if (rotZ.getMaxKnot() > re)
	    re = rotZ.getMaxKnot();

	return re;
    }

    public void clearRotData(boolean alsoChild) {
	rotX.deleteAllPoint();
	rotY.deleteAllPoint();
	rotZ.deleteAllPoint();

	// With alsoChild false only this joint's three curves are emptied.
	if (!alsoChild)
	    return;

	// 再帰
	for (int i = 0; i < childJoints.length; i++)
	    childJoints[i].clearRotData(alsoChild);
    }

    /** キーをまとめて取り出します */
    public void getAllKeys(Set allkey) {
	// 子から先にまとめる
	for (int i = 0; i < childJoints.length; i++)
	    childJoints[i].getAllKeys(allkey);

	// Children are collected first, then this joint; the Set merges times shared across curves and
	// joints.
	allkey.addAll(rotX.getKeys());
	allkey.addAll(rotY.getKeys());
	allkey.addAll(rotZ.getKeys());
	
    }

    /** 必要なら、IKモード数値が入ります */
    public IkMode getIk() {
	return ik;
    }

    /**
     * Writes this joint's IK text, then its children's, in preorder; createIk must have run first
     * or the kassert fails.
     */
    public void appendIkString(StringBuffer buf) {
	Utils.kassert(ik != null);
	buf.append(ik.getIkString());

	// 再帰
	for (int i = 0; i < childJoints.length; i++)
	    childJoints[i].appendIkString(buf);
    }

    public void createIk(StringBuffer setting) {
	try {
	    // Each joint takes its own line out of the shared buffer, and any parse failure is
	    // rethrown as an Error, which stops the recursion.
	    this.ik = IkMode.createIkMode(findIKSettings(setting), this, top);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new Error(new StringBuffer().append(e.getMessage()).append(e.getStackTrace()).append(e.toString()).toString());
	}

	// 再帰
	for (int i = 0; i < childJoints.length; i++)
	    childJoints[i].createIk(setting);
    }

    private String findIKSettings(StringBuffer setting) throws Exception {
	String name = getName();

	// Finds the first occurrence of the joint name anywhere in the buffer as a plain substring, so
	// an earlier line containing the name wins.
	int startidx = setting.indexOf(name);

	if (startidx < 0 || startidx >= setting.length())
	    throw new Exception(new StringBuffer().append(name).append(unscramble("")).append(setting).append("\n").toString());

	int lastidx = setting.indexOf("\n", startidx);

	// Example: buffer "arm 1\nleg 3\n" and name "leg" returns "leg 3" and leaves "arm 1\n\n", so a
	// second joint named the same finds the next line.
	String ret = setting.substring(startidx, lastidx);
	setting.delete(startidx, lastidx);

	return ret;
    }

    public void setAxis(double idx) {
	Utils.kassert(ik != null);

	// Axes must be set before setDependingPoint, which reads ik.axis at this time.
	ik.setAxis(idx);
	
	setDependingPoint(idx);

	// 再帰
	for (int i = 0; i < childJoints.length; i++)
	    childJoints[i].setAxis(idx);
    }

    /** 正しく3D軸ができてるか調べる */
    private boolean testRightHand() {
	// Joints with IkNull have no axes to check.
	if (ik instanceof IkNull)
	    return true;

	final Vector3d pax = ik.axis[0];
	final Vector3d qax = ik.axis[1];
	final Vector3d rax = ik.axis[2];

	Vector3d ptmp = new Vector3d();
	// For unit axes, axis0 × axis1 · axis2 is 1 only for a right-handed orthogonal frame; anything
	// outside 0.99 to 1.01 prints the vectors and fails.
	ptmp.cross(pax, qax);

	double out = ptmp.dot(rax);
	if (!(out < 1.01 && out > 0.99)) {
	    System.out.println(new StringBuffer().append(unscramble("")).append(out).toString());
	    System.out.println(new StringBuffer().append(unscramble("")).append(ptmp).toString());
	    System.out.println(new StringBuffer().append(unscramble("")).append(pax).toString());
	    System.out.println(new StringBuffer().append(unscramble("")).append(qax).toString());
	    System.out.println(new StringBuffer().append(unscramble("")).append(rax).toString());
	    return false;
	}

	return true;
    }

    /** 軸座標の大きさが正しいか調べる */
    private boolean testNormalized() {
	if (ik instanceof IkNull)
	    return true;

	final Vector3d pax = ik.axis[0];
	final Vector3d qax = ik.axis[1];
	final Vector3d rax = ik.axis[2];

	// Each axis length must lie between 0.99 and 1.01.
	if (pax.length() > 1.01 || pax.length() < 0.99) {
	    System.out.println(new StringBuffer().append(unscramble("")).append(pax).toString());
	    return false;
	}
	if (qax.length() > 1.01 || qax.length() < 0.99) {
	    System.out.println(new StringBuffer().append(unscramble("")).append(qax).toString());
	    return false;
	}
	if (rax.length() > 1.01 || rax.length() < 0.99) {
	    System.out.println(new StringBuffer().append(unscramble("")).append(rax).toString());
	    return false;
	}

	return true;
    }

    /** setAxisしだいで従えることを解決 */
    private void setDependingPoint(double idx){
    // Places each child point of type 1 at this joint's cached position plus relpos expressed in
    // the IK axes; example: joint at (1,1,1), relpos (0,2,0), axis1 (0,0,1) gives (1,1,3).
    for (int i = 0; i < childPoints.length; i++) {
	    if(childPoints[i].getType() == 1){
	    	Point3d pos = new Point3d(getCached3DPoint(idx));
	    	// A zero-length child sits exactly on the joint, so the axis offset is skipped.
	    	if(childPoints[i].getLength() == 0){
                childPoints[i].putCached3DPoint(idx, pos);
            	continue;
	    	}
	    	Tuple3d relpos = childPoints[i].getRelpos();

	    	Tuple3d tuple = new Point3d();
	    	
	    	tuple.set(ik.axis[0]);
	    	tuple.scale(relpos.x);
	    	pos.add(tuple);

	    	tuple.set(ik.axis[1]);
	    	tuple.scale(relpos.y);
	    	pos.add(tuple);

	    	tuple.set(ik.axis[2]);
	    	tuple.scale(relpos.z);
	    	pos.add(tuple);

	    	
                childPoints[i].putCached3DPoint(idx, pos);
	    }
    }
    }

    public void calcRotation(double keyidx, boolean recursive) {
	Utils.kassert(ik != null);
	
    // The IK solve runs for this joint before its children, and with recursive false only this
    // joint is solved.
    ik.calcRotation(keyidx);
    
    if (!recursive)
    return;
    
	// 再帰
	for (int i = 0; i < childJoints.length; i++)
	    childJoints[i].calcRotation(keyidx, recursive);
    }

    public void destruct() {
    	super.destruct();

	    childJoints = null;
	    childEnds = null;
	    // The IK mode is released and dropped, the three curves are emptied and the child arrays
	    // set to null, so the joint must not be used after this.
	    if (ik != null) {
	    	ik.delete();
	    	ik = null;
	    }
	    rotX.deleteAllPoint();
	    rotX = null;
	    rotY.deleteAllPoint();
	    rotY = null;
	    rotZ.deleteAllPoint();
	    rotZ = null;
    }

    /**
     * 回転を追加する
     */
    protected void calcPosition(double idx, Matrix4d parent) {
	super.calcPosition(idx, parent);

	// The superclass updates the matrix first; the angles are read in degrees from the curves and
	// turned into radians here.
	Vector3d erad = getEulerRad(idx);

    // Z, X, Y の順に回転を掛ける
    myTrans.rotZ(erad.z);
    // mul multiplies in place, so the caller's matrix ends up holding this joint's full transform.
    parent.mul(myTrans);

    myTrans.rotX(erad.x);
    parent.mul(myTrans);

    myTrans.rotY(erad.y);
    parent.mul(myTrans);


	// 再帰
	for (int i = 0; i < childPoints.length; i++) {
		// Each child gets its own copy, so a sibling's rotations never leak into another sibling's
		// matrix.
		Matrix4d child = new Matrix4d(parent);
	    childPoints[i].calcPosition(idx, child);
	}
    }

    public synchronized void removeKeyframe(double target, boolean removeChild) {
	// Removes the key at target from all three curves and rebuilds each before the superclass
	// removes its own data.
	rotX.deletePoint(target);
	rotX.updateCurve(false);

	rotY.deletePoint(target);
	rotY.updateCurve(false);

	rotZ.deletePoint(target);
	rotZ.updateCurve(false);

	super.removeKeyframe(target, removeChild);
    }

    public synchronized void resetKeyframe(double target, boolean removeChild) {
	// Writes a zero rotation key on each axis at target, giving the rest pose at that time.
	rotX.addPoint(new BezierPoint(target, 0.0));
	rotX.updateCurve(false);

	rotY.addPoint(new BezierPoint(target, 0.0));
	rotY.updateCurve(false);

	rotZ.addPoint(new BezierPoint(target, 0.0));
	rotZ.updateCurve(false);

	super.resetKeyframe(target, removeChild);
    }

    /**
     * 二者の構造が同じか調べます
     * @param look 比較相手
     * @param results 対応表
     * @return 同じならtrue
     */
    protected boolean compStructure(SegmentPoint look, Map results) {
	if (!super.compStructure(look, results))
	    return false;
	if (!(look instanceof SegmentJoint))
	    return false;

	SegmentJoint looJt = (SegmentJoint)look;

	// Each own child must have a child with the same name in look, checked recursively; extra
	// children that only look has are not checked here.
	for (int ix = 0; ix < childPoints.length; ix++) {
	    String look_name = childPoints[ix].getName();

	    SegmentPoint looed = null;
	    
	    for (int i = 0; i < looJt.childPoints.length; i++) {
		SegmentPoint check = looJt.childPoints[i];
		if (!check.getName().equals(look_name))
		    continue;
		
		// look and looJt are the same object, so index i picks the child whose name matched.
		looed = look.childPoints[i];

		break;
	    }
	    if (looed == null) {
		System.err.println(unscramble(""));
		
		return false;
	    }

	    if (!childPoints[ix].compStructure(looed, results))
		return false;
	}

	return true;
    }

    /** ポリゴン名を返します */
    public String getPolyName() {
	return polyName;
    }

    /** ボーンに対する、３Dの拡大率を返します */
    public Vector3d getScale() {
	// The scale is recomputed on every call from the current reference points.
	update3DScale();
	return scale3d;
    }

    protected void removePoly() {
	super.removePoly();
	polyName = unscramble("");
    }

    /** 骨の３Ｄ表示を初期化します */
    public void initScale(Vector3d scale) {
	// Copies the argument, so later edits by the caller do not change the stored scale.
	initialScale = new Vector3d(scale);
	scale3d = new Vector3d(scale);
    }

    /** ３Dの拡大率を、必要なら更新します */
    protected void update3DScale() {
	// With no named reference, the priority is a single child end, then a single child joint, then
	// a single child point, then the first child point that is not type 1 and is not excluded by
	// name.
	if (polyScaleRef.size() == 0) {
	    // おなじ１Dかどうか
	    if (childEnds.length == 1) {
		System.err.println(unscramble(""));
		update3DScale1Ddir(childEnds[0]);
		return;
	    }
	    if (childJoints.length == 1) {
		System.err.println(unscramble(""));
		update3DScale1Ddir(childJoints[0]);
		return;
	    }
	    if (childPoints.length == 1) {
		System.err.println(unscramble(""));
		update3DScale1Ddir(childPoints[0]);
		return;
	    }

	    for (int i = 0; i < childPoints.length; i++) {
		if(childPoints[i].getType() == 1 || childPoints[i].getName().equals(unscramble("")))
		    continue;
		
		update3DScale1Ddir(childPoints[i]);
		return;
	    }
	    System.err.println(unscramble("").concat(String.valueOf(String.valueOf(polyName))));
	    return;
	} else if (polyScaleRef.size() == 1) {
	    String look = (String)polyScaleRef.get(0);

	    // A single reference is looked up among joints first, then among all points from top; if
	    // neither matches, the scale is left unchanged.
	    SegmentJoint looJt = top.findSegmentJoint(look);
	    if (looJt != null) {
		update3DScale1Ddir(looJt);
		return;
	    }
	    SegmentPoint looed = top.findSegmentPoint(look);
	    if (looed == null)
		return;
	    update3DScale1Ddir(looed);
	    return;
	}

	// Only the first name that resolves is used; the rest are ignored.
	for (int i = 0; i < polyScaleRef.size(); i++) {
	    String look = (String)polyScaleRef.get(i);

	    SegmentPoint looed = top.findSegmentPoint(look);
	    if (looed == null)
		continue;
	    update3DScale2Ddir(looed);
	    return;
	}
    }

    /**
     * Stretches the axis where relpos has the largest absolute component by length over unit
     * length and the other two by its square root; example: length 4, unit length 1, relpos
     * (0,3,0.5) gives y×4 and x, z×2, and ties prefer x, then y.
     */
    private void update3DScale1Ddir(SegmentPoint son) {
	// 影響がないのなら、スルー
	if (!(son.getRelposUnit().length() > THRESHOLD))
	    return;

	// initialScaleを起点に、補正する
	scale3d = new Vector3d(initialScale);

	// methodパラメータを更新
	Vector3d son_pos = new Vector3d(son.getRelpos());
	double son_len = son.getLength();
	final double son_1per = son.getRelposUnit().length();
	double narabi = Math.sqrt(son_len / son_1per);

	// 3方向と軸を対応させる
	son_pos.absolute();
	double longest = Math.max(Math.max(son_pos.x, son_pos.y), son_pos.z);

	// 補正する
	if (longest == son_pos.x) {
	    scale3d.x *= son_len / son_1per;
	    scale3d.y *= narabi;
	    scale3d.z *= narabi;
	} else if (longest == son_pos.y) {
	    scale3d.y *= son_len / son_1per;
	    scale3d.x *= narabi;
	    scale3d.z *= narabi;
	} else {
	    scale3d.z *= son_len / son_1per;
	    scale3d.x *= narabi;
	    scale3d.y *= narabi;
	}
    }

    private void update3DScale2Ddir(SegmentPoint son) {
	// 影響がないのなら、スルー
	if (!(son.getRelposUnit().length() > THRESHOLD))
	    return;

	// initialScaleを起点に、補正する
	scale3d = new Vector3d(initialScale);

	// methodパラメータを更新
	Vector3d son_pos = new Vector3d(son.getRelpos());
	// X and Y scale by the ratio of relpos to unit relpos on each axis, and Z by the fourth root
	// of their product; example: 4 and 1 give Z about 1.414, applied only above THRESHOLD.
	double x_per = son_pos.x / son.getRelposUnit().x;
	double y_per = son_pos.y / son.getRelposUnit().y;
	double z_per = Math.pow(Math.abs(x_per * y_per), 0.25);

	// 3方向と軸を対応させる
	son_pos.absolute();
	double shortest = Math.min(Math.min(son_pos.x, son_pos.y), son_pos.z);

	// 補正する
	    scale3d.x *= x_per;
	    scale3d.y *= y_per;
	    if (z_per > THRESHOLD)
		scale3d.z *= z_per;

    }
    
    /** ３Dのみ、拡大率を変化させる */
    public void mulBodyScale(double num) {
	// Only the Y component of the 3D scale changes; update3DScale later rebuilds scale3d from
	// initialScale whenever it finds a usable reference, which replaces this product.
	scale3d.y *= num;
	super.mulBodyScale(num);
    }

    // 文字列を復号します
    private static String unscramble(String str) {

	// XORs each character with one of five fixed characters chosen by its position mod 5; XOR
	// undoes itself, so the same routine both encodes and decodes.
	char[] ret = str.toCharArray();
	final int MAX = ret.length;

	for (int i = 0, j = i; i < MAX || j < MAX; i++, j++) {
	    switch (i % 5){
	    case 0:
		ret[j] ^= 'E';
		continue;
	    case 1:
		ret[j] ^= '{';
		continue;
	    case 2:
		ret[j] ^= '\t';
		continue;
	    case 3:
		ret[j] ^= '=';
		continue;
	    default:
		ret[j] ^= 'q';
		continue;
	    }
	}

        return new String(ret);
    }
    
}
