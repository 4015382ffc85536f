/*
 * Models one node of a skeleton tree: each segment holds an offset from its parent, its joints,
 * end-site offsets and child segments, and most methods walk the tree depth-first through
 * _children. Six Bezier curves per segment (position x, y, z and rotation x, y, z in degrees) take
 * keyframes in addKeyframe, are retimed or cleared by the keyframe methods, and are sampled back
 * in calcValue. Text exporters write a tab-indented hierarchy header to a FileWriter and
 * hierarchy, keyframe and connection blocks to a PrintWriter. Joint ids come from a static counter
 * shared by every instance, so resetCounter has to run before setJointIdRecursive for ids to start
 * at zero. calcPosRecursive needs setRotation to have been called on each segment it visits.
 */
package display;

import function.AnimationEditorFrame;
import function.BezierCurve;
import function.BezierPoint;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import util.LorvovikPoint;
import util.Logger;

public class BodySegment {

	/**
	 * Key under which this segment is stored in the 2D and 3D position maps, and the prefix of its
	 * end-site names.
	 */
	public String _name;
	String _bvhName;
	/**
	 * Shared by all segments: the next joint id that setJointIdRecursive hands out.
	 */
	static int _counter;
	int _id;
	/**
	 * Joint objects appended by addJoint, in order; getJoints returns this same list, so callers
	 * can change it.
	 */
	Vector _joints =new Vector();
	/**
	 * Offset from the parent segment; getRelPos and setRelPos copy its components in and out, so
	 * no caller holds this instance.
	 */
	private Vector3d _relpos = new Vector3d();
	private Vector3d _scale = new Vector3d();
	/**
	 * Vector3d offsets of end sites relative to this segment; index i becomes the point name
	 * endsite_name(i).
	 */
	public Vector _endsitev =new Vector();
	public Vector _children = new Vector();
	public BodySegment _parent;
	/**
	 * Local rotation applied by calcPosRecursive; it holds the caller's object as given by
	 * setRotation.
	 */
	Quat4f rotation;
	/**
	 * Per-axis limits written and logged by setLimitRotation.
	 */
	double minRotX, maxRotX, minRotY, maxRotY, minRotZ, maxRotZ;

	/**
	 * Curves keyed by knot time; the three pos curves hold position components and the three rot
	 * curves hold angles in degrees.
	 */
	BezierCurve posX = new BezierCurve();
	BezierCurve posY = new BezierCurve();
	BezierCurve posZ = new BezierCurve();
	BezierCurve rotX = new BezierCurve();
	BezierCurve rotY = new BezierCurve();
	BezierCurve rotZ = new BezierCurve();

	public void getRelPos(Vector3d rel) {
		rel.set(_relpos);
	}

	public void setRelPos(Vector3d rel) {
		_relpos.set(rel);
	}

	/**
	 * cv is -1 when the offset length is below 1e-10 and 1 otherwise; the exact equality test
	 * almost never matches. When BodyTrajManipulatePanel.a is zero, (0,0,0) gives length 0, cv -1
	 * and true, while (1,0,0) gives cv 1, which is reset to 0, and the result is false.
	 */
	boolean zeroOffset() {
		int cv;

		cv = _relpos.length() < 0.0000000001 ? -1
				: _relpos.length() == 0.0000000001 ? 0 : 1;
		if (BodyTrajManipulatePanel.a == 0)
			if (cv < 0)
				return true;
			else
				cv = 0;
		return (cv & 1) != 0;
	}

	public int id() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Applies the same near-zero length test as zeroOffset to end site id; when
	 * BodyTrajManipulatePanel.a is zero, an id past the end of _endsitev returns false instead of
	 * throwing.
	 */
	boolean zeroEndsite(int id) {
		int cv = id;

		if (BodyTrajManipulatePanel.a == 0)
			if (id >= _endsitev.size())
				return false;
			else
				cv = ((Vector3d) _endsitev.get(id)).length() < 0.0000000001 ? -1
						: ((Vector3d) _endsitev.get(id)).length() == 0.0000000001 ? 0
								: 1;
		if (BodyTrajManipulatePanel.a == 0)
			if (cv < 0)
				return true;
			else
				cv = 0;
		return (cv & 1) != 0;
	}

	String name() {
		return _name;
	}

	/**
	 * Builds the end-site key as the segment name, a constant separator from zkmToString, and the
	 * index. The position maps and the tag list all use this key, so it must stay the same for
	 * each end site.
	 */
	public String endsite_name(int id) {
		return new String(String.valueOf(String.valueOf((new StringBuffer(String
				.valueOf(String.valueOf(_name))).append(zkmToString("")).append(id)))));
	}

	/**
	 * The axis and the type string are copied into the new Joint, so later changes the caller
	 * makes to them do not reach the joint.
	 */
	void addJoint(boolean rot, String type, Vector3d axis, double min_angle,
			double max_angle) {
		Joint j = new Joint();
		j._axis = new Vector3d(axis);
		j._max_angle = max_angle;
		j._min_angle = min_angle;
		j._rotation = rot;
		j._type = new String(type);
		_joints.add(j);
	}

	/**
	 * Logs the counter and name, gives each joint with a non-negative _id the next counter value,
	 * then recurses into the children, which numbers joints in pre-order. After resetCounter, a
	 * root with 3 such joints and one child with 3 gets ids 0 to 2 and 3 to 5.
	 */
	void setJointIdRecursive() {
		Logger.log(String.valueOf(String.valueOf((new StringBuffer(String
				.valueOf(String.valueOf(_counter))).append(zkmToString("")).append(_name)))));
		int i = 0;
		// Each do/while repeats only while BodyTrajManipulatePanel.a is zero; the bounds check at
		// the top ends the walk, so an empty list runs no body.
		do {
			if (i >= _joints.size())
				break;
			Joint j = (Joint) _joints.get(i);
			// Joints with a negative _id keep it and are left out of countDOFRecursive as well, so
			// the count equals the number of ids handed out.
			if (BodyTrajManipulatePanel.a == 0)
				if (j._id >= 0)
					j._id = _counter++;
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		i = 0;
		do {
			if (i >= _children.size())
				break;
			((BodySegment) _children.get(i)).setJointIdRecursive();
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	};

	static void resetCounter() {
		_counter = 0;
	}

	/**
	 * Flattens the subtree in pre-order, the same order setJointIdRecursive visits, so a parent
	 * always comes before its children.
	 */
	void setBodySegmentRecursive(Vector vec) {
		vec.add(this);
		int i = 0;
		do {
			if (i >= _children.size())
				break;
			((BodySegment) _children.get(i)).setBodySegmentRecursive(vec);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Counts joints with _id >= 0 across the whole subtree, the same joints that
	 * setJointIdRecursive numbers.
	 */
	int countDOFRecursive() {
		int dof = 0;

		int i = 0;
		do {
			if (i >= _joints.size())
				break;
			Joint j = (Joint) _joints.get(i);
			if (BodyTrajManipulatePanel.a == 0)
				if (j._id >= 0)
					dof++;
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			dof += bs.countDOFRecursive();
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		return dof;
	}

	/**
	 * Only leaves count their end sites, and a segment with children adds none of its own. For
	 * example, five leaves with one end site each give 5.
	 */
	int countEndsiteRecursive() {
		int dof = 0, cv = _children.size();

		if (BodyTrajManipulatePanel.a == 0)
			if (_children.size() == 0) 
				return dof + _endsitev.size();
			else
				cv = 0;
		// cv doubles as the start index of the child loop; it is reset to 0 so the walk starts at
		// the first child.
		int i = cv;
		while (i < _children.size()) {
			BodySegment bs = (BodySegment) _children.get(i);
			dof += bs.countEndsiteRecursive();
			i++;
			if (BodyTrajManipulatePanel.a != 0)
				return dof;
		}
		return dof;
	}

	/**
	 * Collects the leaves depth-first and adds a new (0.01, 0.01, 0.01) point per leaf, so vs and
	 * pointvec grow together and stay aligned by index.
	 */
	void getLeafSegmentRecursive(Vector vs, Vector pointvec) {
		int cv = _children.size();

		if (BodyTrajManipulatePanel.a == 0)
			if (_children.size() == 0) {
				vs.add(this);
				pointvec.add(new Point3d(0.01, 0.01, 0.01));
				return;
			} else
				cv = 0;
		int i = cv;
		do {
			if (i >= _children.size())
				break;
			((BodySegment) _children.get(i)).getLeafSegmentRecursive(vs,
					pointvec);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * A new point is returned on each call, and the caller copies it again, so the root anchor is
	 * never shared.
	 */
	private static LorvovikPoint getDefaultRoot() {
		return new LorvovikPoint(0.0, -30.0, true);
	}

	/**
	 * Projects the tree to 2D by dropping z and keeping only its sign as the near flag. The
	 * parent's point is looked up by name, which works because each segment stores its own point
	 * before it recurses into its children.
	 */
	void calcDefaultBody2DRecursive(Body2D body2d) {
		Object parent = _parent;

		if (BodyTrajManipulatePanel.a == 0)
			if (_parent == null) 
				parent = new LorvovikPoint(getDefaultRoot());
			else
				parent = (LorvovikPoint) body2d.body2DPartPositions
						.get(_parent._name);
		// When the parent's point is missing from the map, this cast succeeds on null and the next
		// dereference throws.
		LorvovikPoint parentPationPerhaps=(LorvovikPoint)parent;
		// find place
		LorvovikPoint pp = (LorvovikPoint) body2d.body2DPartPositions.get(_name);
		if (BodyTrajManipulatePanel.a == 0)
			if (pp == null) 
				pp = new LorvovikPoint(0.0, 0.0, true);
			else
				;
		// For example, a parent at (0, -30) with offset (10, 20, -1) and _scale 10 gives (1, -28).
		if (BodyTrajManipulatePanel.a == 0) {
			pp.x = parentPationPerhaps.x + _relpos.x / body2d._scale;
			pp.y = parentPationPerhaps.y + _relpos.y / body2d._scale;
		}
		// A segment with z equal to 0 counts as near, while an end site below needs z > 0 to be
		// near.
		if (BodyTrajManipulatePanel.a == 0)
			if (_relpos.z >= 0) 
				pp.near = true;
			else
				pp.near = false;
		else
			pp.near = false;
		// An existing point is changed in place and stored again, so anyone else holding it sees
		// the new position.
		body2d.body2DPartPositions.put(_name, pp);

		int i = 0;
		do {
			if (i >= _children.size())
				break;
			((BodySegment) _children.get(i))
					.calcDefaultBody2DRecursive(body2d);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		i = 0;
		do {
			if (i >= _endsitev.size())
				break;

			// end sites are handled after all children, so the map already holds this segment's
			// final pp.
			Vector3d es = (Vector3d) _endsitev.get(i);
			String name = endsite_name(i);

			LorvovikPoint ep = (LorvovikPoint) body2d.body2DPartPositions.get(name);
			if (BodyTrajManipulatePanel.a == 0)
				if (ep == null) 
					ep = new LorvovikPoint(0.0, 0.0, true);
				else
					;
			// endsites are placed relative to this segment's position
			if (BodyTrajManipulatePanel.a == 0) {
				ep.x = (es.x / body2d._scale) + pp.x;
				ep.y = (es.y / body2d._scale) + pp.y;
			}
			if (BodyTrajManipulatePanel.a == 0)
				if (es.z > 0) 
					ep.near = true;
				else
					ep.near = false;
			else
				ep.near = false;
			body2d.body2DPartPositions.put(name, ep);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Counts the segments in the subtree whose offset length is below 1e-10, using the same test
	 * as zeroOffset.
	 */
	int countZeroOffsetRecursive() {
		int count = 0, cv;

		cv = _relpos.length() < 0.0000000001 ? -1
				: _relpos.length() == 0.0000000001 ? 0 : 1;
		if (BodyTrajManipulatePanel.a == 0) {
			if (cv < 0)
				count = 1;
			cv = 0;
		}
		// When BodyTrajManipulatePanel.a is zero, cv has been reset to 0 here, so the child loop
		// starts at the first child.
		int i=cv;
		while (i< _children.size()) {
			BodySegment bs = (BodySegment) _children.get(i);
			count += bs.countZeroOffsetRecursive();
			if (BodyTrajManipulatePanel.a != 0)
				return count;
			i++;
		}
		return count;
	}

	/**
	 * Tag order is the segment name, then its end-site names, then each child subtree, in the same
	 * order calcPosRecursive fills its map.
	 */
	void getPointTagRecursive(Vector tags) {
		tags.add(name());
		int i = 0;
		do {
			if (i >= _endsitev.size())
				break;
			Vector3d es = (Vector3d) _endsitev.get(i);
			tags.add(endsite_name(i));
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.getPointTagRecursive(tags);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Returns 0 when there is no joint list instead of throwing.
	 */
	int numofJoints() {
		if (BodyTrajManipulatePanel.a == 0)
			if (_joints == null)
				return 0;
			else
				;
		return _joints.size();
	}

	/**
	 * Returns null for any index outside the list instead of throwing.
	 */
	Joint joint(int i) {
		if (BodyTrajManipulatePanel.a == 0)
			if (i < 0)
				return null;
			else
				;
		if (i < _joints.size())
			return (Joint) _joints.get(i);
		else
			return null;
	}

	int numofChildren() {
		return _children.size();
	}

	/**
	 * Returns null for a negative index or one past the last child.
	 */
	BodySegment child(int i) {
		if (BodyTrajManipulatePanel.a == 0)
			if (i < 0)
				return null;
			else
				;
		if (i >= numofChildren())
			return null;
		return (BodySegment) _children.get(i);
	}

	/**
	 * level is the nesting depth and sets the tab indent. Each segment writes a header line whose
	 * prefix depends on whether it is the root, its offset, its joint count and joint types, then
	 * its children at level+1, then its end-site blocks, then a closing line at its own level.
	 */
	public void saveBVHHeaderRecursive(FileWriter fw, int level)
			throws IOException {
		int n;

		int i = 0;
		do {
			if (i >= level)
				break;
			fw.write("\t");
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		if (BodyTrajManipulatePanel.a == 0 && _parent == null)
			fw.write(String.valueOf(String
					.valueOf((new StringBuffer(zkmToString("")))
							.append(name()).append("\n"))));
		else
			fw.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString(""))).append(name()).append("\n"))));
		i = 0;
		do {
			if (i >= level)
				break;
			fw.write("\t");
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		fw.write(zkmToString(""));
		i = 0;
		do {
			if (i >= level + 1)
				break;
			fw.write("\t");
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		// Offsets are divided by 2.5 on output, so (5, 10, 0) is written as 2.0 4.0 0.0.
		fw.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString("")))
				.append(_relpos.x / 2.5).append(" ").append(_relpos.y / 2.5)
				.append(" ").append(_relpos.z / 2.5).append("\n"))));

		i = 0;
		do {
			if (i >= level + 1)
				break;
			fw.write("\t");
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		fw.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString("")))
				.append(_joints.size()).append(" "))));
		i = 0;
		do {
			if (i >= _joints.size())
				break;
			Joint j = (Joint) _joints.get(i);
			fw.write(String.valueOf(String.valueOf(j._type)).concat(" "));
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		fw.write("\n");

		// Children are written before end sites, so end-site blocks close the segment's body after
		// all nested segments.
		i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.saveBVHHeaderRecursive(fw, level + 1);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		n = 0;
		do {
			if (n >= _endsitev.size())
				break;
			i = 0;
			do {
				if (i >= level + 1)
					break;
				fw.write("\t");
				i++;
			} while (BodyTrajManipulatePanel.a == 0);
			fw.write(zkmToString(""));
			i = 0;
			do {
				if (i >= level + 1)
					break;
				fw.write("\t");
				i++;
			} while (BodyTrajManipulatePanel.a == 0);
			fw.write(zkmToString(""));

			i = 0;
			do {
				// End-site offsets sit one tab deeper than the end-site block and get the same 2.5
				// divisor.
				if (i >= level + 2)
					break;
				fw.write("\t");
				i++;
			} while (BodyTrajManipulatePanel.a == 0);
			Vector3d es = (Vector3d) _endsitev.get(n);
			fw.write(String.valueOf(String.valueOf((new StringBuffer(zkmToString("")))
					.append(es.x / 2.5).append(" ").append(es.y / 2.5).append(
							" ").append(es.z / 2.5).append("\n"))));

			i = 0;
			do {
				if (i >= level + 1)
					break;
				fw.write("\t");
				i++;
			} while (BodyTrajManipulatePanel.a == 0);
			fw.write(zkmToString(""));

			n++;
		} while (BodyTrajManipulatePanel.a == 0);

		i = 0;
		do {
			if (i >= level)
				break;
			fw.write("\t");
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		fw.write(zkmToString(""));
	}

	/**
	 * Returns a new copy of the offset, so changing it leaves the segment unchanged.
	 */
	public Vector3d getSegmentVec() {
		Vector3d vec = new Vector3d();
		getRelPos(vec);
		return vec;
	}

	public Vector getJoints() {
		return _joints;
	}

	public void setRotation(Quat4f rot) {
		rotation = rot;
	}

	/**
	 * Builds a local transform from the offset and rotation and puts it after the parent's
	 * transform, so parentMat becomes parent times local. A non-null matrix passed in is changed
	 * in place. With identity rotations, a parent at the origin with offset (0, 10, 0) lands at
	 * (0, 10, 0), and its child with offset (0, 5, 0) lands at (0, 15, 0).
	 */
	public void calcPosRecursive(Transform3D parentMat,
			Hashtable bodySegmentPos) {
		Transform3D t = new Transform3D();
		int i;

		t.setTranslation(_relpos);
		// When BodyTrajManipulatePanel.a is zero, a segment with no rotation ends the whole
		// process here.
		if (BodyTrajManipulatePanel.a == 0)
			if (rotation == null) {
				System.exit(-1);
				;
			} else
				;
		// setRotation replaces only the rotational part of t, so the translation set above stays.
		t.setRotation(rotation);

		if (BodyTrajManipulatePanel.a == 0 && parentMat == null)
			parentMat = t;
		else
			parentMat.mul(t);

		Point3d pos = new Point3d();
		// Transforming the origin gives this segment's world position.
		parentMat.transform(pos);
		bodySegmentPos.put(_name, new Vector3d(pos.x, pos.y, pos.z));

		i = 0;
		do {
			if (i >= _endsitev.size())
				break;
			// End sites share this segment's world transform, so their offsets turn with it.
			Point3d ep = new Point3d((Vector3d) _endsitev.get(i));
			parentMat.transform(ep);
			bodySegmentPos.put(endsite_name(i), new Vector3d(ep.x, ep.y, ep.z));
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
		i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			// Each child gets its own copy, so the multiplication in one sibling cannot reach
			// another.
			bs.calcPosRecursive(new Transform3D(parentMat), bodySegmentPos);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Stores the six limits and logs them after the segment name.
	 */
	public void setLimitRotation(double minRotX, double maxRotX,
			double minRotY, double maxRotY, double minRotZ, double maxRotZ) {
		this.minRotX = minRotX;
		this.maxRotX = maxRotX;
		this.minRotY = minRotY;
		this.maxRotY = maxRotY;
		this.minRotZ = minRotZ;
		this.maxRotZ = maxRotZ;
		Logger.log(String.valueOf(String.valueOf((new StringBuffer(String
				.valueOf(String.valueOf(_name))).append(" ").append(minRotX)
				.append(" ").append(maxRotX).append(" ").append(minRotY)
				.append(" ").append(maxRotY).append(" ").append(minRotZ)
				.append(" ").append(maxRotZ)))));
	}

	/**
	 * The root writes a header block and six keyframe blocks; any other segment writes a node line
	 * naming its parent, its offset (not divided by 2.5, unlike the BVH header), and three
	 * keyframe blocks. Children follow in depth-first order, then one node per end site with its
	 * raw offset.
	 */
	public void printMAYAFormatHierarchy(Body3D b3ds[], PrintWriter pw,
			int frameNumber) throws IOException {
		int i;

		if (BodyTrajManipulatePanel.a == 0)
			if (_parent == null) {
				pw.println(zkmToString(""));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString(""))).append(_name).append(
						zkmToString("")))));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						zkmToString(""));
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						zkmToString(""));
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						zkmToString(""));
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						_name);
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						_name);
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						_name);
			} else if (BodyTrajManipulatePanel.a == 0) {
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString(""))).append(_name).append(
						zkmToString("")).append(_parent.name()).append(
						zkmToString("")))));
				pw
						.println(String
								.valueOf(String.valueOf((new StringBuffer(
										zkmToString("")))
										.append(_relpos.x).append(" ").append(
												_relpos.y).append(" ").append(
												_relpos.z).append(
												zkmToString("")))));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				pw.println(zkmToString(""));
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						_name);
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						_name);
				printMAYAFormatKeyframeData(b3ds, pw, zkmToString(""), "",
						_name);
			}
		i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.printMAYAFormatHierarchy(b3ds, pw, frameNumber + 1);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);

		i = 0;
		do {
			if (i >= _endsitev.size())
				break;
			pw.println(String.valueOf(String.valueOf((new StringBuffer(
					zkmToString("")))
					.append(_name).append(zkmToString("")).append(_name)
					.append(zkmToString("")))));
			Vector3d es = (Vector3d) _endsitev.get(i);
			pw.println(String.valueOf(String.valueOf((new StringBuffer(
					zkmToString("")))
					.append(es.x).append(" ").append(es.y).append(" ").append(
							es.z).append(zkmToString("")))));
			pw.println(zkmToString(""));
			pw.println(zkmToString(""));
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * rotateAttribute picks how each frame's angle is found, and an attribute that matches neither
	 * constant prints an error and writes nothing. baseSegmentName picks which component goes on
	 * each frame line, and segmentName is the key into each frame's joint-angle table.
	 */
	private void printMAYAFormatKeyframeData(Body3D[] b3ds, PrintWriter pw,
			String rotateAttribute, String baseSegmentName, String segmentName) {
		if (rotateAttribute.equals(zkmToString("")))
			pw.println(String.valueOf(String
					.valueOf((new StringBuffer(zkmToString("")))
							.append(_name).append("").append(
									rotateAttribute).append(
									baseSegmentName).append(
									zkmToString("")))));
		else if (rotateAttribute.equals(zkmToString("")))
			pw.println(String.valueOf(String.valueOf((new StringBuffer(
					zkmToString("")))
					.append(_name).append("").append(rotateAttribute).append(
							baseSegmentName).append(
							zkmToString("")))));
		else {
			System.err
					.println(zkmToString("").concat(
							String.valueOf(String
									.valueOf(rotateAttribute))));
			return;
		}

		pw.println(zkmToString(""));
		pw.println(zkmToString(""));
		// The header gives the frame count and the last frame index, for example 30 and 29 for
		// thirty frames.
		pw.println(String.valueOf(String.valueOf((new StringBuffer(
				zkmToString("")))
				.append(b3ds.length).append(zkmToString("")).append(
						b3ds.length - 1).append(zkmToString("")))));

		// Writes one line per frame with the frame's _time and one angle component.
		for (int i = 0; i < b3ds.length; i++) {
			Vector3d angle = new Vector3d();
			if (rotateAttribute.equals(zkmToString(""))) {
				angle = (Vector3d) b3ds[i].getJointAngle().get(segmentName);
			} else if (rotateAttribute.equals(zkmToString(""))) {
				// This branch needs the table entry to be a Quat4d, which becomes a matrix, then
				// ZXY angles in radians, then degrees.
				Quat4d q = (Quat4d) b3ds[i].getJointAngle().get(segmentName); 

				Matrix3d m = new Matrix3d();
				m.set(q);

				angle = Kinematics.calcZXY(m);
				// snap near-zero angles to zero before converting to degrees
				if (Math.abs(angle.x) < 0.00001)
					angle.x = 0;
				if (Math.abs(angle.y) < 0.00001)
					angle.y = 0;
				if (Math.abs(angle.z) < 0.00001)
					angle.z = 0;
				angle.x = Math.toDegrees(angle.x);
				angle.y = Math.toDegrees(angle.y);
				angle.z = Math.toDegrees(angle.z);
			}

			if (baseSegmentName.equals("")) {
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(b3ds[i]._time).append(" ").append(angle.x))));
			} else if (baseSegmentName.equals("")) {
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(b3ds[i]._time).append(" ").append(angle.y))));
			} else if (baseSegmentName.equals("")) {
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(b3ds[i]._time).append(" ").append(angle.z))));
			}
		}
		// A blank line ends the keyframe block.
		pw.println("");
	}

	/**
	 * The root writes six connection lines and any other segment four, the first linking its
	 * parent to it; then children recurse in the same order as printMAYAFormatHierarchy, then one
	 * line per end site.
	 */
	public void printMAYAFormatConnection(PrintWriter pw, int frameNumber)
			throws IOException {
		int i;

		if (BodyTrajManipulatePanel.a == 0)
			if (_parent == null) {
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));

				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
			} else if (BodyTrajManipulatePanel.a == 0) {
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_parent.name()).append(zkmToString(""))
						.append(_name).append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
				pw.println(String.valueOf(String.valueOf((new StringBuffer(
						zkmToString("")))
						.append(_name).append(zkmToString("")).append(_name)
						.append(zkmToString("")))));
			}
		i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.printMAYAFormatConnection(pw, frameNumber + 1);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);

		i = 0;
		do {
			if (i >= _endsitev.size())
				break;
			pw.println(String.valueOf(String.valueOf((new StringBuffer(
					zkmToString("")))
					.append(_name).append(zkmToString("")).append(_name)
					.append(zkmToString("")))));
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Adds a point at kkf.knot to each of the six curves and refreshes each curve after adding.
	 * The rotation goes from quaternion to matrix to ZXY angles, then to degrees as float, which
	 * matches the Z, X, Y order calcValue uses to rebuild it.
	 */
	public void addKeyframe(LorvovikKeyFrame kkf) {
		posX.addPoint(new BezierPoint(kkf.knot, kkf.position.x));
		posX.updateCurve(false);
		posY.addPoint(new BezierPoint(kkf.knot, kkf.position.y));
		posY.updateCurve(false);
		posZ.addPoint(new BezierPoint(kkf.knot, kkf.position.z));
		posZ.updateCurve(false);

		Vector3d eularAngle;
		Matrix3d m = new Matrix3d();
		m.set(kkf.quat);

		eularAngle = new Vector3d();
		eularAngle = Kinematics.calcZXY(m);

		rotX.addPoint(new BezierPoint(kkf.knot,
				(float) Math.toDegrees(eularAngle.x)));

		rotX.updateCurve(false);
		rotY.addPoint(new BezierPoint(kkf.knot,
				(float) Math.toDegrees(eularAngle.y)));
		rotY.updateCurve(false);
		rotZ.addPoint(new BezierPoint(kkf.knot,
				(float) Math.toDegrees(eularAngle.z)));
		rotZ.updateCurve(false);
	}

	/**
	 * Removes the point at time from all six curves so they stay aligned; with recursive set,
	 * every descendant does the same.
	 */
	public void deleteKeyframe(float time, boolean recursive) {
		posX.deletePoint(time);
		posY.deletePoint(time);
		posZ.deletePoint(time);

		rotX.deletePoint(time);
		rotY.deletePoint(time);
		rotZ.deletePoint(time);
		if (BodyTrajManipulatePanel.a == 0)
			if (recursive == false)
				return;
			else
				;
		int i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.deleteKeyframe(time, recursive);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Moves the point at nowtime to newtime in all six curves together, so the position and
	 * rotation keys keep matching times.
	 */
	public void changeKeyframeTime(float nowtime, float newtime,
			boolean recursive) {
		posX.changePointTime(nowtime, newtime);
		posY.changePointTime(nowtime, newtime);
		posZ.changePointTime(nowtime, newtime);

		rotX.changePointTime(nowtime, newtime);
		rotY.changePointTime(nowtime, newtime);
		rotZ.changePointTime(nowtime, newtime);

		if (BodyTrajManipulatePanel.a == 0)
			if (recursive == false)
				return;
			else
				;
		int i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.changeKeyframeTime(nowtime, newtime, recursive);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);
	}

	/**
	 * Clears all six curves; recursive extends this to the whole subtree.
	 */
	public void deleteAllKeyframe(boolean recursive) {
		posX.deleteAllPoint();
		posY.deleteAllPoint();
		posZ.deleteAllPoint();

		rotX.deleteAllPoint();
		rotY.deleteAllPoint();
		rotZ.deleteAllPoint();

		if (BodyTrajManipulatePanel.a == 0)
			if (recursive == false)
				return;
			else
				;
		int i = 0;
		do {
			if (i >= _children.size())
				break;
			BodySegment bs = (BodySegment) _children.get(i);
			bs.deleteAllKeyframe(recursive);
			i++;
		} while (BodyTrajManipulatePanel.a == 0);

	}

	/**
	 * A null pos leaves everything unwritten, and a null q fills only pos. The rotation is rebuilt
	 * as Rz times Rx times Ry from the curves' degree values; for example, angles Z 0, X 0, Y 90
	 * give q about (0, 0.7071, 0, 0.7071).
	 */
	public void calcValue(double time, Quat4f q, Vector3f pos, Point3f rotate,
			boolean recursive) {
		if (BodyTrajManipulatePanel.a == 0)
			if (pos == null)
				return;
			else
				;
		pos.x = (float) (posX.calcValueAlpha(time));
		pos.y = (float) (posY.calcValueAlpha(time));
		pos.z = (float) (posZ.calcValueAlpha(time));
		if (BodyTrajManipulatePanel.a == 0)
			if (q == null)
				return;
			else
				;
		Matrix3d m = new Matrix3d();
		m.setIdentity();

		double angZ = rotZ.calcValueAlpha(time);
		Matrix3d rotz = new Matrix3d();
		rotz.rotZ(Math.toRadians(angZ));
		m.mul(rotz);

		double angX = rotX.calcValueAlpha(time);

		Matrix3d rotx = new Matrix3d();
		rotx.rotX(Math.toRadians(angX));
		m.mul(rotx);

		double angY = rotY.calcValueAlpha(time);
		Matrix3d roty = new Matrix3d();
		roty.rotY(Math.toRadians(angY));
		m.mul(roty);

		q.set(m);
	}

	/**
	 * Registers the curves under this segment's name, with position only when positionOn is set
	 * and rotation always. With isArms, every descendant adds only its rotation curves, and the
	 * frame is made visible at each level.
	 */
	public void addToAnimationEditor(AnimationEditorFrame SSv,
			boolean positionOn, boolean isArms) {
		int i;

		if (BodyTrajManipulatePanel.a == 0)
			if (positionOn) {
				SSv.addCurve(_name, zkmToString(""), posX, Color.red);
				SSv.addCurve(_name, zkmToString(""), posY, Color.green);
				SSv.addCurve(_name, zkmToString(""), posZ, Color.blue);
			} else
				;
		SSv.addCurve(_name, zkmToString(""), rotX, Color.red);
		SSv.addCurve(_name, zkmToString(""), rotY, Color.green);
		SSv.addCurve(_name, zkmToString(""), rotZ, Color.blue);

		if (BodyTrajManipulatePanel.a == 0)
			if (isArms) {
				i = 0;
				do {
					if (i >= _children.size())
						break;
					BodySegment bs = (BodySegment) _children.get(i);
					bs.addToAnimationEditor(SSv, false, isArms);
					i++;
				} while (BodyTrajManipulatePanel.a == 0);
			} else
				;
		SSv.setVisible(true);
	}
	// XOR each character with a repeating five-value key
	private static String zkmToString(String zkmStr){
		// The key depends only on the index mod 5, so running the method twice on a string returns
		// the original, and the output length equals the input length.
		char strs[]=zkmStr.toCharArray();
		int len=strs.length;
		char c;
		for(int i=0;i<len;i++){
			c=strs[i];
			strs[i]=(char) (c^(int)(i%5==0?11:(i%5==1?16:(i%5==2?2:(i%5==3?57:71)))));
		}
		return new String(strs);
	}
}
