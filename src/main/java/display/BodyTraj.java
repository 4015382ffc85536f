/*
 * Keeps a body's motion as keyframes: a sorted list of key times, a TreeMap from each time to its
 * 2D pose, and one spline interpolator per part tag plus an extra entry for the root trajectory.
 * insertKeyFrame, deleteKeyFrame and changeKeyFrameTime keep these three in step. They rebuild
 * each interpolator's keyframe array with knots normalised to 0..1 over the first-to-last key
 * time, and with root offsets accumulated from key to key. calc and getBody2DByTime sample the
 * splines, by position or by rotation as the option parameters choose, so setOptionParameters must
 * run before any sampling. Saving, loading, BVH import and CSV export all go through these same
 * paths.
 */
package display;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import lorvovik.BodyClickPanel;
import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.OptionParameters;

import org.apache.log4j.Category;

import util.Logger;
import util.Resources;

/**
 * ボディの軌道を表現している。
 * 原点からの各パートの位置をキーフレーム間を三次スプライン補間することで軌道を表現している
 */

public class BodyTraj { 

	/**
	 * Log4j category for info-level tracing of keyframe insertion; callers check isInfoEnabled
	 * before building the message strings.
	 */
	public static Category log = Category.getInstance(BodyTraj.class.getName());

	/**
	 * Maps each point tag of the body, plus one extra zkmToString key, to its spline interpolator.
	 * The keys are fixed by the constructor or updateBody, and every keyframe edit rewrites the
	 * keyframe array of each entry.
	 */
	public Hashtable _table;
	/**
	 * Float key times, kept ascending by insertKeyFrame. Index i here is meant to match slot i in
	 * every interpolator's keyframe array, and t0 and tf read the two ends.
	 */
	ArrayList _keyFrameTime;
	Body body;
	Calc3D calc3d;

	/**
	 * Defaults copied into _filterDelta and _filterPts by the constructor; sampling in calc takes
	 * its window from the option parameters instead.
	 */
	private static double DEFAULT_FILTER_DELTA = 0.01;
	private static int MOTION_FILTER_POINTS = 7;

	// 補間用オプション（予備）
	int _filterPts;
	double _filterDelta;
	
	OptionParameters params;

	/**
	 * Keyed by Float key time and ordered by the numeric comparator built in the constructor, so
	 * iteration runs in ascending time. insertKeyFrame and getKeyFrame dereference its lookups
	 * without a null check.
	 */
	Map body2Ds;
	Body3D _body3d;

	JOptionPane progressPane;
	/**
	 * max is the line count treated as 100 percent in updateProgress, and starting it at 1 keeps
	 * that division defined. count, prevTime, sxy and sx2 hold the running timing fit that
	 * setStartTime resets.
	 */
	int max = 1, count = 0;
	long startTime = 0, prevTime = 0;
	double sxy = 0.0, sx2 = 0.0;

	/**
	 * Gives each point tag reported by the body a fresh, empty interpolator, plus one under the
	 * root key. It also builds the 3D scratch pose and the Calc3D helper for this body.
	 */
	BodyTraj(Body body) {

		super();
		
		_table = new Hashtable();
		_keyFrameTime = new ArrayList();
		
		_filterPts = MOTION_FILTER_POINTS;
		_filterDelta = DEFAULT_FILTER_DELTA;
		
		body2Ds = new TreeMap(new Comparator(){
			public int compare(Object o1, Object o2){
				Float f1 = (Float)o1;
				Float f2 = (Float)o2;
				// Returns 1, 0 or -1 by float value. For a NaN key neither > nor == holds, so NaN
				// compares as smaller than every key.
				return ((f1.floatValue() > f2.floatValue())  ?  1 : (f1.floatValue() == f2.floatValue() ? 0 : -1));
			}
		});
		
		Vector names = new Vector();
		body.getPointTag(names);
		
		this.body = body;
		for(int i=0; i<names.size(); i++) {
			_table.put(names.get(i), new RotPosScaleLorvovikSplinePathInterpolator());
		}
		// The interpolator under this key holds only the accumulated root offsets that
		// insertKeyFrame writes; getBody2DByTime and calcRootDiff read it back.
		_table.put(zkmToString(""), new RotPosScaleLorvovikSplinePathInterpolator());
		
		_body3d = new Body3D(body);
		calc3d = new Calc3D(body);
	}

	/**
	 * @return body を戻します。
	 *
	 */
	public Body getBody() {
		return body;
	}

	/**
	 * @param body body を設定。
	 *
	 */
	public void setBody(Body body) {
		this.body = body;

		_body3d = new Body3D();

		calc3d = new Calc3D(body);
	}
	
	/**
	 * Unlike setBody, this also drops every interpolator and rebuilds _table from the new body's
	 * point tags. _keyFrameTime and body2Ds are kept, so the key list and the emptied
	 * interpolators no longer match until keys are inserted again.
	 */
	public void updateBody(Body body) {
		this.body = body;
		Vector names = new Vector();
		body.getPointTag(names);
		
		this._table.clear();
		for(int i=0; i<names.size(); i++) {
			_table.put(names.get(i), new RotPosScaleLorvovikSplinePathInterpolator());
		}
		_table.put(zkmToString(""), new RotPosScaleLorvovikSplinePathInterpolator());
		_body3d = new Body3D();

		calc3d = new Calc3D(body);
	}

	/**
	 * Same effect as setBody: new body, new Calc3D and a new scratch pose, with all keyframe data
	 * left in place.
	 */
	public void updateCharacter(Body body){

		this.body = body;

		_body3d = new Body3D();
		calc3d = new Calc3D(body);
		
	}
	
	
	
	public int getNumOfFrame(){
		return _keyFrameTime.size();
	}

	/**
	 * Needs at least two keys and throws otherwise; for example, keys at 0.5, 1.0 and 2.5 give
	 * 2.0.
	 */
	public float getKeyFrameLength() throws Exception{
		if(_keyFrameTime.size() <= 1){
			throw new Exception();
		}
		float t0 = t0();
		float tf = tf();

		return tf - t0;
	}

	// 回転から各キーフレームのBody2Dを再計算する
	public void resetAllBody2dFromRotation(){
		// For each key, samples the current splines at that key's time into a fresh Body3D. It
		// then reprojects that pose onto the stored Body2D in place, keeping the pose's own root
		// fit.
		for(int i = 0; i < _keyFrameTime.size(); i++){
			Float time = (Float)_keyFrameTime.get(i);

			Body3D body3d = new Body3D();
			getKeyFrame(i, body3d);

			// The pose is taken out and put back under the same time, so the map ends up holding
			// the recomputed pose. A missing pose stops the whole pass, and later keys are left
			// unchanged.
			Body2D body2d = (Body2D)body2Ds.remove(time);

			if(body2d == null){
				System.err.println(zkmToString("") + time);
				return;
			}

			calc3d.calc2d(body3d, body2d, body2d._root_fit);

			body2Ds.put(time, body2d);
		}
	}

	/**
	 * Adds or replaces the key at body3d._time and returns its index fn. It picks fn from the
	 * existing times, chains root offsets dPosV between neighbouring keys, and adds the pose to
	 * each body segment. It then rewrites every part interpolator and the root interpolator, and
	 * last swaps in the new time list. A null body2d is derived from body3d.
	 */
	public int insertKeyFrame(Body2D body2d, Body3D body3d){
		int fn = 0;

		double time = body3d._time;
		int keyNum = _keyFrameTime.size();

		// Works on a copy so that _keyFrameTime, and with it t0, tf and the old indices, still
		// describes the old keys until the very end.
		ArrayList newKeyTimes = new ArrayList(_keyFrameTime);

		Logger.log(zkmToString("") + keyNum + zkmToString("") + time + zkmToString("") + body2d._root_fit);

		boolean overwrite = false;

		Float oldkeyTime = new Float(time);

		// With no 2D pose given, one is projected from body3d using the new Body2D's own default
		// root fit.
		if(body2d == null){
			body2d = new Body2D(body);
			calc3d.calc2d(body3d, body2d, body2d._root_fit);
		}

		if(keyNum > 0){ // keyFrame exist.
			double firstTime = t0();
			double endTime = tf();

			// A time at or after the last key is appended. Within 0.0001 of that key, fn steps
			// back to the last index and the key is replaced; for example, keys 0, 1, 2 with time
			// 2.00005 give fn 2 with overwrite.
			if(time >= endTime){
				fn = newKeyTimes.size();

				if(Math.abs(time - endTime) < 0.0001){
					overwrite = true;
					fn --;
				}
			}else if(time <= firstTime){
				fn = 0;

				if(Math.abs(time - firstTime) < 0.0001){
					overwrite = true;
				}
			}else{
				// Interior times scan adjacent pairs with a looser 0.001 tolerance. A match on
				// either end of a pair replaces that key; otherwise the new key goes right after
				// the lower neighbour. For example, keys 0, 1, 2 with time 1.4 give fn 2 without
				// overwrite.
				for(int i = 0; i < newKeyTimes.size() - 1; i ++){
					double timei = ((Float)newKeyTimes.get(i)).floatValue();
					double timei2 = ((Float)newKeyTimes.get(i + 1)).floatValue();

					if(Math.abs(time - timei) < 0.001){
						fn = i;
						overwrite = true;
						break;
					}else if(Math.abs(time - timei2) < 0.001){
						fn = i + 1;
						overwrite = true;
						break;
					}

					if(time < timei2 && time > timei){
						fn = i + 1;
						break;
					}
				}
			}

			if(BodyTraj.log.isInfoEnabled()){
				BodyTraj.log.info(zkmToString("") + time + zkmToString("") + overwrite);
			}

			Float newTime = new Float((float)body3d._time);
			// The replaced key leaves both the list and the map before the new time goes in. A
			// time that differs only within tolerance therefore does not leave two entries.
			if(overwrite){ // 同じ時刻のキーフレーム存在
				oldkeyTime = (Float)_keyFrameTime.get(fn);
				newKeyTimes.remove(oldkeyTime);
				body2Ds.remove(oldkeyTime);
			}

			newKeyTimes.add(fn, newTime); // fn番目にnewTime差し込む
			body2Ds.put(newTime, body2d);
			Logger.log(zkmToString("") + fn + zkmToString("") + newTime + zkmToString("") + body2d.getBody2DPartPositions().toString());
		}else{
			fn = 0;

			Float newTime = new Float((float)body3d._time);
			newKeyTimes.add(fn, oldkeyTime);
			body2Ds.put(newTime, body2d);

			Logger.log(zkmToString("") + fn + zkmToString("") + newTime + zkmToString("") + body2d.getBody2DPartPositions().toString());
		}

		// These bounds come from the new list, so all knots below are normalised over a range that
		// includes the inserted key.
		double firstTime = ((Float)newKeyTimes.get(0)).floatValue();
		double endTime = ((Float)newKeyTimes.get(newKeyTimes.size() - 1)).floatValue();

		double newTime = 0.0;
		// The new key's knot is 0 in the first slot and otherwise its fraction of the new range;
		// for example, times 0, 1, 3 with the new key at 1 give 1/3.
		if(fn <= 0){ // first knot
			newTime = 0.0;
		}else{
			newTime = (time - firstTime) / (endTime - firstTime);
		}

		Point3f knot = new Point3f();
		LorvovikKeyFrame[] kf = null;

		// 各キーフレームのルート位置のずれ
		Vector3d[] dPosV = new Vector3d[newKeyTimes.size()];
		// dPosV[0] stays zero.
		for(int i = 0; i < newKeyTimes.size(); i ++){
			dPosV[i] = new Vector3d();
		}

		// For i > 0, dPosV[i] is dPosV[i-1], plus key i-1's root-fit part position in key i-1,
		// minus that same part's position in key i. Both poses are rebuilt from their stored 2D
		// poses. For example, that part at x=2 in key 0 and x=0.5 in key 1 gives dPosV[1].x = 1.5,
		// so key 1 is shifted to keep the part in place.
		for(int i = 0; i < newKeyTimes.size(); i ++){
			if(i > 0){
				Body3D newBody31 = null;
				Body3D newBody32 = null;

				newBody31 = new Body3D(body);
				newBody32 = new Body3D(body);

				Float oldTime1 = (Float)newKeyTimes.get(i - 1);
				Float oldTime2 = (Float)newKeyTimes.get(i);

				Body2D oldbody21 = (Body2D)body2Ds.get(oldTime1);
				Body2D oldbody22 = (Body2D)body2Ds.get(oldTime2);

				calc3d.calc3d(oldbody21, newBody31, oldbody21._root_fit);
				calc3d.calc3d(oldbody22, newBody32, oldbody22._root_fit);

				// When key i-1 has no root fit, or its root-fit part is missing from the rebuilt
				// table, the chain restarts at zero for key i instead of carrying dPosV[i-1]
				// forward.
				if(oldbody21._root_fit != null){
					if(newBody31._table.get(oldbody21._root_fit) == null){
						dPosV[i].set(0.0, 0.0, 0.0);
					}else{
						dPosV[i].set((Vector3d)newBody31._table.get(oldbody21._root_fit));

						dPosV[i].add(dPosV[i - 1]);
						dPosV[i].sub((Vector3d)newBody32._table.get(oldbody21._root_fit));
					}
				}else{
					dPosV[i].set(0.0, 0.0, 0.0);
				}
			}
		}

		// 各セグメントにキーフレームを追加する
		String key = null;
		// Adds the new pose to each body segment at its time in seconds, offset by dPosV[fn].
		// Parts with no segment are skipped. An exception ends this loop and is printed with the
		// current key, and the method carries on.
		try{

			Enumeration enu = body3d._table.keys();
			while (enu.hasMoreElements()){
				key = (String)enu.nextElement();

				Vector3d root = (Vector3d)body3d._table.get(key);
				knot.x = (float)root.x + (float)dPosV[fn].x;
				knot.y = (float)root.y + (float)dPosV[fn].y;
				knot.z = (float)root.z + (float)dPosV[fn].z;

				Quat4f rot = getQuat(key, body3d, zkmToString(""));

				BodySegment bs = (BodySegment)body._segmentTable.get(key);
				if(bs == null){
					continue;
				}
				bs.addKeyframe(new LorvovikKeyFrame((float)body3d._time, 0, knot, rot, new Point3f(), 0.0f, 0.0f, 0.0f) ) ;
			}
		}catch(Exception e){
			System.err.println(zkmToString("") + key);
			e.printStackTrace();
		}

		Logger.log(zkmToString("") + body3d._table.size());

		RotPosScaleLorvovikSplinePathInterpolator inp = null;

		int size = 0;
		// getArrayLength() minus 2 is taken as the number of real keyframes, the two end entries
		// excluded, so size 0 means the part has no keys yet.
		try {
			Enumeration enu = body3d._table.keys();
			while (enu.hasMoreElements()){
				key = (String)enu.nextElement();

				Vector3d rootV = (Vector3d)body3d._table.get(key);
				inp = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(key);
				knot.x = (float)rootV.x + (float)dPosV[fn].x;
				knot.y = (float)rootV.y + (float)dPosV[fn].y;
				knot.z = (float)rootV.z + (float)dPosV[fn].z;

				Quat4f rot = getQuat(key, body3d, zkmToString(""));

				size = inp.getArrayLength() - 2;

				if(size > 0){
					// inp中に他のフレームtimeに関するキー情報があるとき
					LorvovikKeyFrame[] base = new LorvovikKeyFrame[size];
					inp.getKeyFrames(base);

					// On overwrite the array keeps its length. Keys from fn to the old last index
					// get their position and rotation rebuilt from their stored 2D poses plus
					// dPosV, because the replaced key changes the offsets of all later keys. Their
					// knots are not rewritten.
					if(overwrite){ // fn以降のキーフレームの位置と回転を更新する
						kf = base;
						for(int i = fn; i < keyNum; i ++){
							Float timeold = (Float)newKeyTimes.get(i);

							Body2D body21 = (Body2D)body2Ds.get(timeold);

							Body3D newbody31 = new Body3D(body);
							calc3d.calc3d(body21, newbody31, body21._root_fit);

							rootV = (Vector3d)newbody31._table.get(key);

							kf[i].position.x = (float)(rootV.x + dPosV[i].x);
							kf[i].position.y = (float)(rootV.y + dPosV[i].y);
							kf[i].position.z = (float)(rootV.z + dPosV[i].z);
							kf[i].quat = getQuat(key, newbody31, zkmToString(""));
						}
					}else{ // fn番目に挿入する
						// On insertion the array grows by one. Keys before fn keep their data with
						// knots renormalised, the new key takes slot fn, and old key i-1 moves to
						// slot i with a new knot and a pose rebuilt from its 2D data plus
						// dPosV[i].
						kf = new LorvovikKeyFrame[keyNum + 1];

						for(int i = 0; i < fn; i ++){
							LorvovikKeyFrame kfi = base[i];
							kf[i] = kfi;
							double timei = ((Float)newKeyTimes.get(i)).floatValue();
							timei = (timei - firstTime) / (endTime - firstTime);

							kf[i].knot = (float)timei;
						}
						kf[fn] = new LorvovikKeyFrame((float)newTime, 0, knot, rot, new Point3f(), 0.0f, 0.0f, 0.0f);

						for(int i = fn + 1; i < keyNum + 1; i ++){
							kf[i] = base[i - 1];
							double timei = ((Float)newKeyTimes.get(i)).floatValue();
							Float timeold = (Float)newKeyTimes.get(i);

							kf[i].knot = (float)((timei - firstTime) / (endTime - firstTime));

							kf[i].position.x += dPosV[i].x;
							kf[i].position.y += dPosV[i].y;
							kf[i].position.z += dPosV[i].z;

							Body2D body21 = (Body2D)body2Ds.get(timeold);

							Body3D newbody31 = new Body3D(body);
							calc3d.calc3d(body21, newbody31, body21._root_fit);

							rootV =(Vector3d)newbody31._table.get(key);

							kf[i].position.x = (float)(rootV.x + dPosV[i].x);
							kf[i].position.y = (float)(rootV.y + dPosV[i].y);
							kf[i].position.z = (float)(rootV.z + dPosV[i].z);
							kf[i].quat = getQuat(key, newbody31, zkmToString(""));
						}
					}
				}else{
					if(BodyTraj.log.isInfoEnabled()){
						BodyTraj.log.info(zkmToString("") + keyNum);
					}

					// This is the part's first key: only slot fn is filled and any other slots
					// stay null.
					kf = new LorvovikKeyFrame[keyNum + 1];
					kf[fn] = new LorvovikKeyFrame((float)newTime, 0, knot, rot, new Point3f(), 0.0f, 0.0f, 0.0f);
				}
				inp.setKeyFrames(kf);
			}
		}catch(Exception e){
			if(BodyTraj.log.isInfoEnabled()){
				BodyTraj.log.info(zkmToString("") + size + zkmToString("") + keyNum);
			}

			e.printStackTrace();
		}
		
		// ルートの軌道
		inp = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(zkmToString(""));
		knot.x = (float)dPosV[fn].x;
		knot.y = (float)dPosV[fn].y;
		knot.z = (float)dPosV[fn].z;

		// The root path stores the offset dPosV as its position, with a zero-constructed Quat4f as
		// rotation. It is rebuilt with the same overwrite and insert rules as the parts.
		size = inp.getArrayLength() - 2;
		if(size > 0){
			// inp中に他のフレームtimeに関するキー情報があるとき
			LorvovikKeyFrame[] base = new LorvovikKeyFrame[size];
			inp.getKeyFrames(base);
			// On overwrite, slot fn gets a fresh keyframe and the positions from fn to the old
			// last index are reset to their new offsets.
			if(overwrite){
				kf = base;
				kf[fn] = new LorvovikKeyFrame((float)newTime, 0, knot, new Quat4f(), new Point3f(), 0.0f, 0.0f, 0.0f);

				for(int i = fn; i < keyNum; i ++){
					kf[i].position.x = (float)dPosV[i].x;
					kf[i].position.y = (float)dPosV[i].y;
					kf[i].position.z = (float)dPosV[i].z;
				}
			}else{
				kf = new LorvovikKeyFrame[keyNum + 1];
				for(int i = 0; i < fn; i ++){
					LorvovikKeyFrame kfi = base[i];
					kf[i] = kfi;

					double timei = ((Float)newKeyTimes.get(i)).floatValue();
					timei = (timei - firstTime) / (endTime - firstTime);

					kf[i].knot = (float)timei;
				}
				kf[fn] = new LorvovikKeyFrame((float)newTime, 0, knot, new Quat4f(), new Point3f(), 0.0f, 0.0f, 0.0f);

				for(int i = fn + 1; i < keyNum + 1; i ++){
					kf[i] = base[i - 1];

					double timei = ((Float)newKeyTimes.get(i)).floatValue();
					timei = (timei - firstTime) / (endTime - firstTime);

					kf[i].knot = (float)timei;
					kf[i].position.x = (float)dPosV[i].x;
					kf[i].position.y = (float)dPosV[i].y;
					kf[i].position.z = (float)dPosV[i].z;
				}
			}
		}else{
			kf = new LorvovikKeyFrame[keyNum + 1];
			kf[fn] = new LorvovikKeyFrame((float)newTime, 0, knot, new Quat4f(), new Point3f(), 0.0f, 0.0f, 0.0f);
		}
		inp.setKeyFrames(kf);

		newKeyTimes.size();
		// The swap happens only after every interpolator has been rebuilt, which is why t0 and tf
		// earlier in this method still returned the old range.
		_keyFrameTime = newKeyTimes;

		Logger.log(zkmToString("") + fn);

		return fn;
	}

	/**
	 * Runs IK.set3D to fill body3's joint angle table, then returns the part's joint quaternion
	 * converted to float. When the part has no entry, it logs and returns a zero-constructed
	 * Quat4f. The testkey argument is not read.
	 */
	private Quat4f getQuat(String key, Body3D body3, String testkey){
		Quat4f quat = null;
		IK.set3D(body3);


		Quat4d quatd = (Quat4d)body3._jointAngleTable.get(key);
		if(quatd == null){
			Logger.log(zkmToString("") + key + zkmToString(""));
			quat = new Quat4f();
		}else{
			quat = new Quat4f(quatd);
		}
		return quat;
	}

	/**
	 * Clears the key times and poses and has the root segment delete its keyframes recursively;
	 * the interpolators in _table keep their arrays.
	 */
	public void deleteAllKeyFrame(){
	    _keyFrameTime.clear();
	    body2Ds.clear();
		body.getRoot().deleteAllKeyframe(true);
	}

	/**
	 * Uses exact float equality, and when several times are equal the last index wins. Nothing
	 * happens when no time matches.
	 */
	public void deleteKeyFrameAt(float t){
		int number = -1;
		int keyNum = _keyFrameTime.size();

		Float fr = null;

		for(int i = 0; i < keyNum; i ++){
			fr = (Float)_keyFrameTime.get(i);

			if(fr.floatValue() == t){
				number = i;
			}
		}

		if(number < 0){
			return;
		}

		deleteKeyFrame(number);
	}

	/**
	 * Removes key number from the list, the pose map and the root segment. For every interpolator
	 * it then drops that slot and renormalises the remaining knots. A negative or out-of-range
	 * number does nothing.
	 */
	public void deleteKeyFrame(int number){
		int size = _keyFrameTime.size();

		if(size <= number){
			return;
		}

		if(number >= 0){
			Float f = (Float)_keyFrameTime.get(number);
			body2Ds.remove(f);

			_keyFrameTime.remove(number);
			body._root.deleteKeyframe(f, true);

			Enumeration enu = _table.keys();

			Point3f knot = new Point3f();
			while (enu.hasMoreElements()){
				String part = (String)enu.nextElement();

				RotPosScaleLorvovikSplinePathInterpolator inp = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(part);
				int kfsize = inp.getArrayLength() - 2;  // 端点を除く
				if(kfsize <= 0){
					continue;
				}
				LorvovikKeyFrame[] kf = new LorvovikKeyFrame[kfsize];
				inp.getKeyFrames(kf);

				// size is the old key count, so the new array is one shorter; removing the only
				// key leaves an empty array.
				LorvovikKeyFrame[] newKf = new LorvovikKeyFrame[size - 1];
				if(size - 1 == 0){
					inp.setKeyFrames(newKf);
					continue;
				}

				// The list has already shrunk here, so the knots use the new range; for example,
				// deleting the last of keys 0, 1, 3 gives key 1 the knot 1.0.
				double firstTime = t0();
				double endTime = tf();
				int i = 0;

				for(i = 0; i < number; i ++){
					newKf[i] = kf[i];
					double timei = ((Float)_keyFrameTime.get(i)).floatValue();
					timei = (timei - firstTime) / (endTime - firstTime);
					newKf[i].knot = (float)timei;
				}
				for(i = number; i < size - 1; i ++){
					newKf[i] = kf[i + 1];
					double timei = ((Float)_keyFrameTime.get(i)).floatValue();
					timei = (timei - firstTime) / (endTime - firstTime);
					newKf[i].knot = (float)timei;
				}
				inp.setKeyFrames(newKf);
			}
		}
	}

	/**
	 * Samples the splines at key number's normalised time with width 0 and spacing 0. The window
	 * loop then runs once and averages the same sample twice, so no smoothing takes place. It then
	 * copies the key's time and its 2D pose's scale into body3d. When tf is 0, sampling is
	 * skipped.
	 */
	public void getKeyFrame(int number, Body3D body3d){
		float t0 = t0();
		float tf = tf();

		// キーフレームのtime
		Float time = (Float)_keyFrameTime.get(number);

		if(tf != 0){
			if(0 == params.getKeyframeInterpolation()) {
				// 位置補間
				this.calcByPos((time.floatValue() - t0) / (tf - t0), body3d, 0, 0.0);
			}
			else if ( 1 == params.getKeyframeInterpolation()) {
				// 回転軸補間を利用する
				this.calcByRot((time.floatValue() - t0) / (tf - t0), body3d, 0, 0.0);
			}
			else {
				// 不正な値なので、デフォルト補間（位置補間）モードを選択（エラーを出力する）
				System.err.println(zkmToString("")+params.getKeyframeInterpolation());
				this.calcByPos((time.floatValue() - t0) / (tf - t0), body3d, 0, 0.0);
			}
		}
		
		// 位置情報を対応させる
		Body2D body2d = (Body2D)getBody2Ds().get(new Float(time.floatValue()));
		body3d._time = time.floatValue();
		body3d._scale = body2d._scale;
	}

	/**
	 * t秒後のBody2Dを返す。
	 *
	 */
	public Body2D getBody2DByTime(float t, Body3D body3d, String root_fit, double scale){
		Body2D ans = null;

		if(_keyFrameTime.size() <= 0){
			ans = new Body2D(body);
			ans.setTime(t);
			return ans;
		}

		// 範囲内に収める
		float time0 = t;

		float t0 = t0();
		float tf = tf();

		if(tf < time0) time0 = tf;
		if(time0 < t0) time0 = t0;

		// With a single key, or a range ending at 0, no sampling happens and body3d keeps whatever
		// pose it held when passed in.
		if(tf != 0 && t0 != tf){
			calc((time0 - t0) / (tf - t0), body3d);
		}

		ans = new Body2D(body);
		ans.setScale(scale);
		
		// ルートの補間位置を取得し、原点をずらして投影させる
		Vector3d postmp = new Vector3d();
		RotPosScaleLorvovikSplinePathInterpolator path = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(zkmToString(""));
		Quat4f quat        = new Quat4f();
		Vector3f v = new Vector3f();	
		path.calcValue((time0 - t0) / (tf - t0), quat, v, new Point3f(),body.hasLimit);

		
		Enumeration f = body3d._table.keys();
		while(f.hasMoreElements()){
			
			String part = (String)f.nextElement();
			Vector3d pos = (Vector3d)body3d._table.get(part);
			
			// 原点を移動させる
			pos.x -= v.x;
			pos.y -= v.y;
			pos.z -= v.z;

		}

		if(root_fit != null){
			ans._root_fit = root_fit;
			calc3d.calc2d(body3d, ans, root_fit);
		}else{
			calc3d.calc2d(body3d, ans);
		}
		
		body3d._time = t;
		ans._time = t;
		ans._scale = body3d._scale;
		
		return ans;
		}
	
	/**
	 * Returns 0 when there are no keys, as tf does too; callers that divide by tf minus t0 must
	 * make sure the range is non-empty.
	 */
	public float t0(){
		return _keyFrameTime.size() == 0 ? 0 : ((Float)_keyFrameTime.get(0)).floatValue();
	}

	public float tf(){
		int keyNum = _keyFrameTime.size();
		if(keyNum - 1 < 0) return 0;

		return ((Float)_keyFrameTime.get(keyNum - 1)).floatValue();
	}

	/**
	 * An index outside the list rethrows IndexOutOfBoundsException to the caller.
	 */
	public float getKeyFrameTime(int fn) throws Exception{
		try{
			return ((Float)_keyFrameTime.get(fn)).floatValue();
		}catch(IndexOutOfBoundsException e){
			throw e;
		}
	}

	/**
	 * キーフレームの時刻を変更する
	 */
	public void changeKeyFrameTime(int fn, double newTime){
		int keyNum = _keyFrameTime.size();
		Float oldTime;
		Float time = new Float((float)newTime);
		
		if( fn >= keyNum ) return;
		
		oldTime = (Float)_keyFrameTime.get(fn);
		_keyFrameTime.set(fn, time);
		body2Ds.put(time, body2Ds.remove(oldTime));
		
		body._root.changeKeyframeTime(oldTime, time, true);

		Logger.log(zkmToString("") + fn + zkmToString("") + oldTime + zkmToString("") + time);
		double firstTime = t0();
		double endTime = tf();
		double newKnot;
		// Moving an end key renormalises every knot over the new range. Moving an inner key sets
		// only its own knot; for example, keys 0, 2, 4 with key 1 moved to 3 give (3-0)/(4-0) =
		// 0.75.
		if (fn == 0){
			newKnot = 0.0;
			firstTime = newTime;
		} else if (fn == keyNum-1) {
			newKnot = 1.0;
			endTime = newTime;
		} else {
			newKnot = (newTime - firstTime) / (endTime - firstTime);
		}

		Enumeration enu = _table.keys();

		Point3f knot = new Point3f();
		LorvovikKeyFrame[] kf = null;

		int partNum = 0;
		while (enu.hasMoreElements()){
			String part = (String)enu.nextElement();

			RotPosScaleLorvovikSplinePathInterpolator inp = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(part);
			int size = inp.getArrayLength() - 2;  // 端点を除く
			if(size > 0){
				kf = new LorvovikKeyFrame[size];
				inp.getKeyFrames(kf);

				if(partNum == 0){
					Logger.log(zkmToString("") + fn);
				}

				if( fn == 0 || fn == keyNum-1){
					// 端のキーフレームのときは全ノットを再計算する
					for(int i = 0; i < size; i ++){
						newKnot = (((Float)_keyFrameTime.get(i)).floatValue() - firstTime) / (endTime - firstTime);
						kf[i].knot = (float)newKnot;
					}
				}else {
					kf[fn].knot = (float)newKnot;

					if (partNum == 0) {
						Logger.log(zkmToString("") + firstTime + zkmToString("") + endTime + zkmToString(""));
						for (int i = 0; i < size; i++){
							Logger.log(kf[i].knot + " ");
						}
						Logger.log("");
					}
				}
				inp.setKeyFrames(kf);
			}
			
			partNum ++;
		}

	}

	/**
	 * 各パートの位置を、時刻timeの前後の窓内で補間した値の平均として求める
	 */
	private void calcByPos(	double time, Body3D out,
	                       int angleWindowWidth, double angleWeightDecay){
		Quat4f quat        = new Quat4f();
		Vector3f v            = new Vector3f();
		Point3f  suf        = new Point3f();

		Enumeration f = _table.keys();

		int directLength = angleWindowWidth / 2;  // 窓幅の半分

		if(directLength<0) directLength = 0;

		// 間隔が範囲外のときは0.02にする
		if(angleWeightDecay < 0 || angleWeightDecay > 0.02) angleWeightDecay = 0.02;

		while (f.hasMoreElements()) {
			String part = (String)f.nextElement();
			if(part.equals(zkmToString(""))) continue;
			calcByPosDelta(time, out, angleWeightDecay, quat, v, suf, directLength, part);
		}
	}

	/**
	 * Averages samples of one part's spline position around time, each side stepping by
	 * angleWeightDecay, and writes the result into out's vector for the part, created if absent.
	 * quat, v and suf are scratch buffers shared across parts.
	 */
	private void calcByPosDelta(double time, Body3D out, double angleWeightDecay,
	                            Quat4f quat, Vector3f v, Point3f suf, int directLength, String part){
		Vector3d calcPos = (Vector3d)out._table.get(part);
		if (calcPos == null) {
			calcPos = new Vector3d();
			out._table.put(part, calcPos);
		}

		RotPosScaleLorvovikSplinePathInterpolator path = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(part);

		Vector3f sum = new Vector3f();
		calcPos.set(0,0,0);

		int counter =0;

		Vector3f prevPos = new Vector3f();
		Vector3f postPos = new Vector3f();
		Vector3f prevDiff = new Vector3f();
		Vector3f postDiff = new Vector3f();

		boolean prevlock=false,postlock=false;
		int prev=0,post=0;

		for(int i=0; i<=directLength; i++) {

			// 過去方向
			if(time-angleWeightDecay*i >= 0) {
				path.calcValue((float)(time - angleWeightDecay*i), quat, v, suf, body.hasLimit);
				counter++;
				sum.add(v);
				prevPos.set(v);
			}else{
				// 範囲外は端の2点から外挿する
				if(!prevlock){
					path.calcValue((float)(time - angleWeightDecay*(i-1)), quat, v, suf, body.hasLimit);
					prevPos.set(v);
					path.calcValue((float)(time - angleWeightDecay*(i-2)), quat, v, suf, body.hasLimit);
					prevDiff.set(prevPos);
					prevDiff.sub(v);
					prevlock=true;
					prev=i;
				}

				v.set(prevDiff);
				v.scale( i - prev+1);
				v.add(prevPos);
				counter++;
				sum.add(v);
			}

			// 未来方向
			if(time+angleWeightDecay*i <= 1.0) {
				path.calcValue((float)(time + angleWeightDecay*i), quat, v, suf, body.hasLimit);
				counter++;
				sum.add(v);
			}else{
				if(!postlock){
					path.calcValue((float)(time + angleWeightDecay*(i-1)), quat, v, suf, body.hasLimit);
					postPos.set(v);
					path.calcValue((float)(time + angleWeightDecay*(i-2)), quat, v, suf, body.hasLimit);
					postDiff.set(postPos);
					postDiff.sub(v);
					postlock=true;
					post=i;
				}
				v.set(postDiff);
				v.scale( i - post+1);
				v.add(postPos);
				counter++;
				sum.add(v);
			}
		}
		// Each iteration adds exactly one sample per side, so counter is 2*(directLength+1) and
		// never zero.
		sum.scale( 1.0f / counter );
		calcPos.set( sum );
	}

	/**
	 * 各セグメントの回転を、時刻timeの前後の窓内で補間した値の平均として求める
	 * @param time  経過時刻(0～1)
	 * @param angleWindowWidth 窓幅
	 * @param angleWeightDecay 窓内の時刻の間隔
	 */
	public void calcByRot(	double time, Body3D out,
	                        int angleWindowWidth, double angleWeightDecay){
		int directLength = angleWindowWidth / 2;
		if(directLength < 0) directLength = 0;
		if(angleWeightDecay < 0 || angleWeightDecay > 0.02) angleWeightDecay = 0.02;

		Vector3d locatePos = null;

		String part = null;
		Enumeration enu;

		BodySegment model = null;
		for (enu = body._segmentTable.keys(); enu.hasMoreElements();) {
			part = (String)enu.nextElement();
			if(part.equals(zkmToString(""))) continue;
			model = (BodySegment)body._segmentTable.get(part);

			Quat4f cquat = new Quat4f();
			Vector3f v = new Vector3f();
			Point3f suf = new Point3f();
			int counter =0;

			boolean prevlock=false,postlock=false;
			int prev=0,post=0;

			Vector3f posacc = new Vector3f();
			Vector3f prevPos = new Vector3f();
			Vector3f postPos = new Vector3f();
			Vector3f prevDiff = new Vector3f();
			Vector3f postDiff = new Vector3f();
			Quat4f quatacc = new Quat4f();
			Tuple4f quatpre = new Quat4f();
			Tuple4f quatpost = new Quat4f();

			for(int i = 0; i <= directLength; i ++) {
				// 過去方向
				if (time - angleWeightDecay * i >= 0) {
					model.calcValue((float) (time - angleWeightDecay * i), cquat, v, suf, body.hasLimit);
					counter++;
					posacc.add(v);
					quatacc.add(cquat);
				}else{
					// 範囲外は端の値から外挿する
					if(!prevlock){
						model.calcValue((float) (time - angleWeightDecay * (i - 1)), cquat, v, suf, body.hasLimit);
						prevPos.set(v);
						quatpre.set(cquat);
						model.calcValue((float) (time - angleWeightDecay * (i - 2)), cquat, v, suf, body.hasLimit);
						prevDiff.set(prevPos);
						prevDiff.sub(v);
						prevlock = true;
						prev = i;
					}
					counter++;
					v.set(prevDiff);
					v.scale( i - prev+1);
					v.add(prevPos);
					posacc.add(v);
					cquat.set(quatpre);
					quatacc.add(cquat);
				}

				// 未来方向
				if(time + angleWeightDecay * i <= 1.0) {
					model.calcValue((float) (time + angleWeightDecay * i), cquat, v, suf, body.hasLimit);
					counter++;
					posacc.add(v);
					postPos.set(v);
					quatacc.add(cquat);
					quatpost.set(cquat);
				}else{
					if(!postlock){
						model.calcValue((float) (time + angleWeightDecay * (i - 1)), cquat, v, suf, body.hasLimit);
						postPos.set(v);
						quatpost.set(cquat);
						model.calcValue((float) (time + angleWeightDecay * (i - 2)), cquat, v, suf, body.hasLimit);
						postDiff.set(postPos);
						postDiff.sub(v);
						postlock = true;
						post = i;
					}
					counter++;
					v.set(postDiff);
					v.scale( i - post+1);
					v.add(postPos);
					posacc.add(v);
					cquat.set(quatpost);
					quatacc.add(cquat);
				}
			}

			// Summing quaternions component-wise and then normalising gives a mean rotation for
			// nearby quaternions; for example, two equal unit quaternions sum to twice one and
			// normalise back to it.
			quatacc.normalize();

			model = body.getSegment(part);
			if (model == null) {
				System.err.println(zkmToString("") + part);
				continue;
			}

			model.setRotation(new Quat4f(quatacc));

			if(!part.equals(zkmToString(""))) continue;

			// ルートの位置は平均をとる
			posacc.scale(1.0f / counter);
			locatePos = new Vector3d(posacc);
		}

		if (locatePos == null) {
			System.err.println(zkmToString(""));
		}
		out._table = body.createBody3D((float) time, locatePos)._table;
	}

	/**
	 * 時刻time(0～1)の姿勢を補間してoutに設定する
	 *
	 */

	public void calc(	double time, Body3D out){

		// フィルタの窓幅と間隔をオプションから取得する
		int angleWindowWidth = params.getMotionFilter()/10;
		double angleWeightDecay = params.getMotionFilter() / 5000.0;

		if(time > 1.0) time = 1.0;
		if(time < 0.0) time = 0.0;

		out._time = t0() + (tf() - t0()) * time;

		// オプションに応じて補間方法を選択
		if(0 == params.getKeyframeInterpolation()) calcByPos(time, out, angleWindowWidth, angleWeightDecay);
		// 回転軸補間
		else if ( 1 == params.getKeyframeInterpolation()) calcByRot(time, out, angleWindowWidth, angleWeightDecay);

		else
		{
			// 不正な値なので、デフォルト補間（位置補間）モードを選択（エラーを出力する）
			System.err.println(zkmToString("")+params.getKeyframeInterpolation());
			calcByPos(time, out, angleWindowWidth, angleWeightDecay);
		}
	}

	// ルートの補間位置を返す
	public Vector3d calcRootDiff( Float time ){
		double t = (double)(time - this.t0()) / (this.tf() - this.t0());
		Body3D newbody3d = new Body3D(this.body);

		RotPosScaleLorvovikSplinePathInterpolator inp = (RotPosScaleLorvovikSplinePathInterpolator) _table.get(zkmToString(""));

		Vector3d postmp = new Vector3d();

		Quat4f quat  = new Quat4f();
		Vector3f v = new Vector3f();

		inp.calcValue( (float) t , quat, v, new Point3f(), body.hasLimit);

		postmp.x = v.x;
		postmp.y = v.y;
		postmp.z = v.z;

		return postmp;
	}

	/**
	 * セーブ
	 * @param filepath
	 */
	public void save(String filepath, MainFrame mf){

		int keyFrameNum = _keyFrameTime.size() - 1;

		try{
			FileWriter fw = new FileWriter(filepath);

			java.io.File fss = new java.io.File(filepath);
			java.io.File MovieF = new java.io.File(Environment.getMovieFileName());
			java.io.File bodyF = new java.io.File(Environment.getBodyHeaderFilename());
			java.io.File polygonF = new java.io.File(Environment.getPolygonFilename());
			java.io.File keyF = new java.io.File(Environment.getKeysFilename());

			// 画像ファイルのパス
			if ( !fss.getParent().equals(MovieF.getParent()) ){

				// 画像と.keysが別のディレクトリにあるとき、絶対パス
				fw.write(Environment.getMovieFileName()+"\n");
			}else{

				// 画像と.keysが同じディレクトリにあるときは相対パス
				fw.write(MovieF.getName()+"\n");
			}

			// Bodyファイル名
			fw.write(bodyF.getName()+"\n");

			// ポリゴンファイル名
			fw.write(polygonF.getName()+"\n");

			// Keysファイル名
			fw.write(keyF.getName()+"\n");

			// 中心座標
			BodyClickPanel bodyClickPanel =
			mf.getMainPanel().getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel();
			fw.write(zkmToString("")+bodyClickPanel.getImagePos().x+" "+bodyClickPanel.getImagePos().y+"\n");

			// This uses the same zkmToString call that load compares tokens against when it looks
			// for the start of the poses.
			fw.write(zkmToString(""));
			// パラメータ
			for(int i = 0; i < keyFrameNum + 1; i ++){
				try{
					Float time = new Float(this.getKeyFrameTime(i));
					((Body2D)body2Ds.get(time)).save(fw);
				}catch(Exception e){
					Logger.log(zkmToString("") + e);
					e.printStackTrace();
				}
			}
			fw.close();

			return;
		}catch(Exception e){
			Logger.log(zkmToString("") + e);
			e.printStackTrace();
		}
	}

	public void load(String filepath, MainFrame mf){
		load(filepath, mf, -1);
	}

	/**
	 * キーフレームファイルを読み込む
	 * @param filepath
	 */
	public void load(String filepath, MainFrame mf, int poly_numofparts ){
		int c = 0;

		try{
			Logger.log(zkmToString(""));

			java.io.FileReader fr = new java.io.FileReader(filepath);
			java.io.StreamTokenizer st = new java.io.StreamTokenizer(fr);
			st.commentChar('#');

			boolean flag = false;

			String buf;

			// キーフレームの開始位置まで読み飛ばす
			while((c = st.nextToken()) != StreamTokenizer.TT_EOF){
				if(st.sval == null){
					continue;
				}
				buf = st.sval;

				flag = buf.equals(zkmToString(""));
				if(flag){

					break;
				}
			}

			if(flag){
				_keyFrameTime = new ArrayList();
			}
			setStartTime();

			while((c = st.nextToken()) != StreamTokenizer.TT_EOF){
				Logger.log(zkmToString(""));
				Body2D body2d = new Body2D(body);
				try{
					// A parse failure is printed, and the partly loaded pose is still converted
					// and inserted.
					body2d.load(st);
				}catch(Exception e){
					e.printStackTrace();
				}

 				calc3d.calc3d(body2d, _body3d);

      	insertKeyFrame(body2d, _body3d);
      	
				updateProgress(st.lineno());
			}
			fr.close();

			return;
		}catch(Exception e){
			Logger.log(zkmToString("") + e);

			e.printStackTrace();
		}
	}

	/**
	 * Euler角をCSVに保存する
	 *
	 */
	public void saveEulerCSV(MainFrame mf){
		// キーフレームがないときはエラーを表示する
		if( _keyFrameTime.size() < 1){
			JOptionPane.showMessageDialog(mf ,
                             		zkmToString(""),
			                        zkmToString(""),
						                  JOptionPane.ERROR_MESSAGE);
			return;
		}

		try{
			FileWriter fw = new FileWriter(Environment.LORVOVIK_HOME+zkmToString(""));
			PrintWriter pw = new PrintWriter( new BufferedWriter( fw ) );

			String str = "";
			int Num = 100;
			double samplingRate = Num;
			float tf = tf();
			float t0 = t0();
			// Seconds per sample; for example, keys spanning 0 to 2 give 0.02 s.
			float t  = (tf - t0) / (float)samplingRate;

			// ヘッダ
			str += zkmToString("");

			for(int p = 0; p < body.numofBodySegment(); p ++){
				BodySegment bs = body.segment(p);

				str += zkmToString("") + bs.name() + zkmToString("") + bs.name() +
							 zkmToString("") + bs.name() + zkmToString("");
			}

			pw.println(str);
			str = "";

			Matrix3d rotT = new Matrix3d();
			Matrix3d rot = new Matrix3d();
			rot.setIdentity();
			Tuple3d euler = new Vector3d();
			Body3D body3d = new Body3D(body);
			for(int i=0; i < samplingRate; i++) {
				float time  = (i *  t ) + t0;
				double tdiv = i / samplingRate;
				rot.setIdentity();
				Quat4d qb = new Quat4d();
				this.calc( tdiv, body3d);
				IK.set3D(body3d);

				Vector3d v0102 = (Vector3d)body3d.getJointAngle().get(zkmToString(""));
				if(Math.abs(euler.x) < 0.00001) euler.x = 0;
				if(Math.abs(euler.y) < 0.00001) euler.y = 0;
				if(Math.abs(euler.z) < 0.00001) euler.z = 0;
				v0102.scale( 0.4 );

				str += time + zkmToString("") +
				v0102.x + zkmToString("") + v0102.y + zkmToString("") + v0102.z + zkmToString("");

				// ルートの回転
				rotT.set( (Quat4d)body3d.getJointAngle().get(body._root.name()) );

				euler = Kinematics.calcZXY( rot, rotT );
				// Components below 1e-5 are set to 0, so tiny numeric noise prints as zero.
				if(Math.abs(euler.x) < 0.00001) euler.x = 0;
				if(Math.abs(euler.y) < 0.00001) euler.y = 0;
				if(Math.abs(euler.z) < 0.00001) euler.z = 0;
				// ラジアンから度に変換
				euler.x *= 57.29577951308232;
				euler.y *= 57.29577951308232;
				euler.z *= 57.29577951308232;
				str += euler.z + zkmToString("") + euler.x + zkmToString("") + euler.y + zkmToString("");

				// Starts at segment 1, so index 0 is not written by this loop. Segments with no
				// joint angle write zeros, and the last one gets no trailing separator.
				for(int p = 1; p < this.body.numofBodySegment(); p ++){
					BodySegment bs = this.body.segment(p);
					Quat4d mq = (Quat4d)body3d.getJointAngle().get(bs.name());
					if(mq != null){
						rotT.set( mq );
						euler = Kinematics.calcZXY( rotT );

						if(Math.abs(euler.x) < 0.00001) euler.x = 0;
						if(Math.abs(euler.y) < 0.00001) euler.y = 0;
						if(Math.abs(euler.z) < 0.00001) euler.z = 0;
						euler.x *= 57.29577951308232;
						euler.y *= 57.29577951308232;
						euler.z *= 57.29577951308232;
					}
					else{
						euler = new Vector3d(0.0, 0.0, 0.0);
					}

					if(p + 1 != this.body.numofBodySegment()){
						str += euler.z + zkmToString("") + euler.x + zkmToString("") + euler.y + zkmToString("");
					}else{
						str += euler.z + zkmToString("") + euler.x + zkmToString("") + euler.y;
					}
				}

				pw.println(str);
				str = "";
			}
			pw.close();


		}catch(Exception e){
			e.printStackTrace();
			Logger.log(zkmToString("") + e);
		}
	}

	/**
	 * Re-initialises the parser statically on the file, builds a BVHMotion with interpolators for
	 * the body's segments and hands it to the polygon body. It then imports every frame as a key
	 * at scale 0.5 with the parser's frame delta. Any exception shows an error dialog with texts
	 * from the resource bundle.
	 */
	public void loadBVH(BVHParser bvhparser, PolygonBody pbody, String filepath){
		try{
			BVHParser.ReInit(new FileInputStream(filepath));

			BVHMotion bm = new BVHMotion(bvhparser);

			bm.createInterpolators(body._segmentTable);

			pbody.setBVHMotion(bm);

			// インポート的処理に
			importBVHMotion(bm, 0.5, bvhparser.delta());
		}catch(Exception e){
			JOptionPane.showMessageDialog(null , Resources.textBundle.getString(zkmToString("")) ,
            Resources.textBundle.getString(zkmToString("")),
						JOptionPane.ERROR_MESSAGE);

			e.printStackTrace();

			return;
		}
	}

	/**
	 * BVHモーションの各フレームをキーフレームとして取り込む
	 *
	 * @param motion
	 * @param scale
	 * @param delta
	 */

	public void importBVHMotion(BVHMotion motion, double scale, double delta){
		int time_step;
		try{
			String keyNum = (String)motion._data.keys().nextElement();
			BVHParserJointInfo time_info = (BVHParserJointInfo)motion._data.get(keyNum);
			time_step = time_info._data[0].length;
		}catch(Exception e){
			e.printStackTrace();

			return;
		}
		if(delta < 0){
			delta = 0.01;
		}

		if(time_step <= 0){
			return;
		}
		for(int i = 0; i < time_step; i ++){
			double this_time = delta * i;

			double frac = i / (double)(time_step - 1);
			Body3D body3d = new Body3D(body);
			body3d._time = this_time;
			body3d._scale = scale;

			body3d.calc3DPosFromMotion(frac, body, motion);

			Logger.log(zkmToString(""));

			Body2D body2d = new Body2D(body);
			calc3d.calc2d(body3d, body2d);
			insertKeyFrame(body2d, body3d);
			Logger.log(zkmToString(""));
			// Asks the JVM to collect garbage every tenth frame, since each insert allocates many
			// temporary poses; the JVM may ignore the request.
			if(i % 10 == 0){
				System.gc();
			}
		}
	}


	/**
	 * Sets the spacing to timePts/100; for example, 5 gives 0.05.
	 */
	public void setFilterParam(int timePts){
		if(_filterPts < 0 || _filterPts > 100){
			_filterDelta = DEFAULT_FILTER_DELTA;
		}

		_filterDelta = timePts/100.0;
	}

	/**
	 * Returns the live map, so changes made by the caller change this trajectory's poses.
	 */
	public Map getBody2Ds(){
		return body2Ds;
	}

	public void setOptionParameters(OptionParameters params) {
		this.params = params;
	}

	/**
	 * 時刻tのBody2Dを返す。なければnull
	 *
	 */

	public Body2D getBody2Dat(float t){

		Iterator it = body2Ds.keySet().iterator();

		Float f = null;
		while(it.hasNext()){
			Float key = (Float)it.next();

			if(t == key.floatValue()){
				f = key;
				break;
			}
		}

		if(f == null){
			return null;
		}

		return (Body2D)body2Ds.get(f);
	}
	
	/**
	 * Counts the key times not above t by walking the sorted map; for example, keys 0, 1, 2 give 2
	 * for t=1.5 and 0 for t=-1.
	 */
	public int getFrameNumAt(float t){
		int cf = 0;
	    for( Float f : (Set<Float>)body2Ds.keySet()){
	      if( f > t) break;
	      cf ++;
	    }
			return cf;

		}

	public void setOptionPane(JOptionPane jop){
		progressPane = jop;
	}

	public void setMaximum(int max){
		this.max = max;
	}

	void setStartTime(){
		startTime = System.currentTimeMillis();
		prevTime = startTime;
		sxy = 0;
		sx2 = 0;
		count = 0;
	}

	void updateProgress(int line){
		if(progressPane != null){
			long nowTime = System.currentTimeMillis();
			long dt = nowTime - prevTime;
			count ++;
			prevTime = nowTime;
			sx2 += count * count;
			sxy += count * dt;
			double x = sxy / sx2;
			int percent = 100 * line / max;
			if(percent > 100) percent = 100;
			int hh = 0;
			int mm = 0;
			int ss = 0;
			String strM = "";
			String strS = "";

			String pre_str_val = Resources.textBundle.getString(zkmToString(""));
			int nt = (int)((double)(max * count) / line);
			int time_left = (int)(x * (nt * nt - count * count) / 2000);
			hh = time_left / (60 * 60);
			time_left -= hh * (60 * 60);
			mm = time_left / 60;
			time_left %= 60;
			ss = time_left;
			strM = Integer.toString(mm);
			strS = Integer.toString(ss);
			if(strM.length() == 1){
				strM = "" + strM;
			}
			if(strS.length() == 1){
				strS = "" + strS;
			}
			String vl = pre_str_val + hh + "" + strM + "" + strS;
			progressPane.setMessage(Resources.textBundle.getString(zkmToString(""))
				+ percent + zkmToString("") + vl);
			progressPane.requestFocus();
		}
	}


	/**
	 * 各パートの位置を30fpsでサンプリングしたベクタを返す。
	 * @param name 対象パート名
	 *
	 */
	public Vector getMotionVector(String[] name){

		if(getNumOfFrame() < 2){
			return null;
		}
		Vector motionVectors = new Vector();                // 動作ベクタ値を格納
		final int division = 30;                            // 30fps
		int framenum = (int) ((tf() - t0()) * division);

		Quat4f quat        = new Quat4f();
		Vector3f v            = new Vector3f();
		Point3f  suf        = new Point3f();

		RotPosScaleLorvovikSplinePathInterpolator path = null;
		Vector fuse = null;


		for (Enumeration f = _table.keys(); f.hasMoreElements(); ) {
			String part = (String)f.nextElement();
			boolean flag = false;                           // nameと一致するフラグ

			if(name[0].equals(zkmToString("")))
				flag = true;
			else
				for(int j = 0; j<name.length; j++){
					if(name[j].equals(part)){
						flag = true;
					}
				}


				if(flag){
					fuse = new Vector();
					fuse.add(part);
					path = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(part);

					for(int i = 0; i<framenum; i++){
						double t = (float)i/(float)framenum;
						path.calcValue((float) t, quat, v, suf, body.hasLimit);
						fuse.add(v.clone());
		}
					motionVectors.add(fuse);
		}
		}


		return motionVectors;
		}

	/**
	 * 補間した姿勢から各パートの位置を30fpsでサンプリングしたベクタを返す。
	 * @param name 対象パート名
	 */
	public Vector getFilteredMotionVector(String[] name){

		if(getNumOfFrame() < 2){
			return null;
		}

		Vector motionVectors = new Vector();                // 動作ベクタ値を格納
		final int division = 30;                            // 30fps
		int framenum = (int) ((tf() - t0()) * division);

		Quat4f quat        = new Quat4f();
		Vector3f v            = new Vector3f();
		Point3f  suf        = new Point3f();

		Vector fuse = null;

		Body3D body3d = new Body3D(body);

		for (Enumeration f = _table.keys(); f.hasMoreElements(); ) {
			String part = (String)f.nextElement();
			boolean flag = false;                           // nameと一致するフラグ

			if(name[0].equals(zkmToString("")))
				flag = true;
			else
				for(int j = 0; j < name.length; j++) {
					if(name[j].equals(part)) {
						flag = true;
					}
				}

			if(flag){
				fuse = new Vector();
				fuse.add(part);
				motionVectors.add(fuse);
			}
		}

		for(int i = 0; i < framenum; i++) {
			double t = (float) i / (float) framenum;

			calc(t, body3d);

			for(int j = 0; j < motionVectors.size(); j++){
				fuse = (Vector) motionVectors.elementAt(j);
				String partName = (String) fuse.elementAt(0);

				Vector3d pos = (Vector3d) body3d._table.get(partName);

				if (pos == null) {
					continue;
				}

				fuse.add(pos.clone());
			}
		}

		return motionVectors;
	}


	/**
	 * 各パートのキーフレームの位置とノットを返す。
	 * @param name 対象パート名
	 *
	 */
	public Vector getKeyFrameVector(String[] name){

		if(getNumOfFrame() < 2){
			return null;
		}
		Vector keyFrameVectors = new Vector();           // キーフレームベクタ値を格納
		final int division = 30;                            // 30fps
		int framenum = (int) (tf() - t0()) * division;  // フレーム数算出
		Vector fuse = null;

		Quat4f quat        = new Quat4f();
		Vector3f v            = new Vector3f();
		Point3f  suf        = new Point3f();

		RotPosScaleLorvovikSplinePathInterpolator path = null;


		for (Enumeration f = _table.keys(); f.hasMoreElements(); ) {
			String part = (String)f.nextElement();
			boolean flag = false;


			if(name[0].equals(zkmToString("")))
				flag = true;
		else
			for(int j = 0; j < name.length; j++){
				if(name[j].equals(part)){
					flag = true;
		}
		}


			if(flag){
				fuse = new Vector();
				fuse.add(part);

				path = (RotPosScaleLorvovikSplinePathInterpolator)_table.get(part);
				for(int i = 0; i < path.keyFrames.length; i++){
					// キーフレームのparameterを取り出す
					v.set(path.keyFrames[i].position);
					Float knot = new Float(path.keyFrames[i].knot);
					fuse.add(v.clone());
					fuse.add(knot);
				}
				keyFrameVectors.add(fuse);
			}
		}
		return keyFrameVectors;
	}

	/**
	 * Projects body3d to 2D with the default root fit and inserts it, so a key within tolerance of
	 * body3d._time is replaced.
	 */
	public void updateKeyFrame(Body3D body3d){

		Body2D body2d = new Body2D(body);
		calc3d.calc2d(body3d, body2d);
		insertKeyFrame(body2d, body3d);
	}

	/**
	 * Rebuilds a 3D pose from the stored 2D pose at exactly time t, then fills its joint angles
	 * with IK.set3D. t must match a key time exactly, because getBody2Dat returns null otherwise.
	 */
	public Body3D getBody3D(Float t){
		Body3D out = new Body3D(this.body);

		Body2D body2d = this.getBody2Dat(t);
		calc3d.calc3d(body2d, out, body2d._root_fit);

		IK.set3D(out);

		return out;
	}

	public void setLimitRotation(){

	}

	// 難読化された文字列を復元する
	private static String zkmToString(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 113;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
