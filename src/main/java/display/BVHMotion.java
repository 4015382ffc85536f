/*
 * Turns parsed BVH joint channels into one spline interpolator per joint, and keeps a second,
 * editable set of key frames per joint for pose changes. The constructor copies the parser's joint
 * table into _data. createInterpolators must run next, since it builds _interpolators,
 * _dInterpolators and _dKeyFrameVec from that table and a map of body segments. Each joint's
 * channels become one key frame per sample, with knots spread evenly from 0 to 1. addDiffKeyFrame
 * then writes poses into the editable lists at a chosen knot and resets the matching interpolator
 * from the updated list.
 */
package display;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;

import util.Logger;

public class BVHMotion {

  // key == joint name, data -> BVHParserJointInfo
  Hashtable _data;

  // key -> joint name: data -> Interpolator
  Hashtable _interpolators;

  // for manipulation....
  Hashtable _dKeyFrameVec; // key->joint name, data->Vec of indep. KFs
  Hashtable _dInterpolators; // key->joint name, data-> interpolator, initially
                             // with two KFs

  int numofDiffKeyFrame() {
    return 0;
  }

  // read from BVH
  public BVHMotion(BVHParser bvhParser) {
    // Motion data is read before the joint table is copied; if either step throws, the exception
    // is logged and printed and _data stays null.
    try {
      BVHParser.readMotion();
      // The new Hashtable holds the same joint-info objects as the parser's table, so changes to
      // those objects show through both.
      _data = new Hashtable(bvhParser.getJointInfoTable());
    }
    catch (Exception e) {
      Logger.log(revealString(""));
      e.printStackTrace();
    }
  }

  // hashtable<jointName, BodySegment>
  public void createInterpolators(Hashtable bodyMap) {
    int bv = BodyTrajManipulatePanel.a;
    // bodyMap : hashtable<bodysegment name, bodysegment>

    _interpolators = new Hashtable();
    _dInterpolators = new Hashtable();
    _dKeyFrameVec = new Hashtable();

    // Each joint is handled on its own; a joint with no matching body segment gets no
    // interpolators and no editable key-frame list.
    Enumeration kEnum = _data.keys();

    while (kEnum.hasMoreElements()) {

      String jointName = (String) kEnum.nextElement();
      BVHParserJointInfo jointInfo = (BVHParserJointInfo) _data.get(jointName);
      if (jointInfo == null && bv == 0)
        continue;

      // The sample count comes from the first channel's row, so every other channel row of the
      // joint must be at least this long.
      int nSample = jointInfo._data[0].length;

      BodySegment bodySegment = (BodySegment) bodyMap.get(jointName);
      if (bv == 0) {
        if (bodySegment == null) {
          // When the joint name has no segment, its alternative names are tried in order, and the
          // first one found in bodyMap is used.
          String[] segNames = BodySegmentNameTable.getFriends(jointName);
          System.out.println(revealString("") + jointName
              + revealString("") + segNames);
          if (segNames != null) {
            for (int i = 0; i < segNames.length; i++) {
              System.out.print(revealString("") + segNames[i]);
              bodySegment = (BodySegment) bodyMap.get(segNames[i]);

              if (bv != 0)
                break;
              if (bodySegment != null)
                break;
            }
          }
        }
      }

      if (bodySegment == null) {
        continue;
      }

      LorvovikKeyFrame[] keyFrameArray = new LorvovikKeyFrame[nSample];

      _dKeyFrameVec.put(jointName, new Vector());

      for (int sampleIdx = 0; sampleIdx < nSample; sampleIdx++) {
        // collect joint rotations
        Quat4f q = new Quat4f();
        // Rotation starts as identity, and each rotation channel's quaternion is multiplied on in
        // channel order, so the order of channels decides the combined rotation.
        Matrix3f m = new Matrix3f();
        m.setIdentity();
        q.set(m);

        AxisAngle4f axisAngle;

        // get position
        Point3d pos = new Point3d();

        // position contribution of one DOF
        Point3d contri = new Point3d();
        boolean isThereBeenZeroDOF = false;
        if (bv != 0)
          return;
        // Channel values are in degrees and become radians; a channel marked as position instead
        // adds value times its axis to pos, so axis (0,1,0) with value 4 adds 4 to pos.y.
        for (int dofIdx = 0; dofIdx < jointInfo._DOF; dofIdx++) {
          // fill joint Rotation
          axisAngle = new AxisAngle4f(jointInfo._axis[dofIdx], jointInfo._data[dofIdx][sampleIdx]
              * (float) Math.PI / 180.0f);
          if (jointInfo._rotation[dofIdx] == true) {
            Quat4f dofRot = new Quat4f();
            dofRot.set(axisAngle);
            q.mul(dofRot);
          }
          else {
            isThereBeenZeroDOF = true;

            // fill position
            contri.set(jointInfo._axis[dofIdx]);
            contri.scale((double) jointInfo._data[dofIdx][sampleIdx]);
            pos.add(contri);
          }
        }

        Vector3d bodySegRelPos = new Vector3d();

        bodySegment.getRelPos(bodySegRelPos);

        Point3f relPos = new Point3f();
        double c = 2.5;
        // The summed translation is scaled by 2.5 before use, so a y of 4 becomes 10.
        pos.scale(c);

        if (bv == 0) {
          // A joint with any position channel uses the scaled channel position; a joint with only
          // rotation channels keeps its body segment's relative position in every key frame.
          if (isThereBeenZeroDOF == false)
            relPos.set((float) bodySegRelPos.x, (float) bodySegRelPos.y,
                (float) bodySegRelPos.z);
          else
            relPos.set((float) pos.x, (float) pos.y, (float) pos.z);
        }
        if (bv != 0) {
          relPos.set((float) bodySegRelPos.x, (float) bodySegRelPos.y,
              (float) bodySegRelPos.z);
        }

        Point3f scale = new Point3f(1.0f, 1.0f, 1.0f);

        // Knots run evenly from 0 to 1: with nSample 5 the key frames sit at 0, 0.25, 0.5, 0.75
        // and 1.
        keyFrameArray[sampleIdx] = new LorvovikKeyFrame((float) sampleIdx
            / ((float) nSample - 1.0f), 0, relPos, q, scale, 0f, 0f, 0f);

        if (bv != 0)
          break;
      }

      // This interpolator replays the captured motion; addDiffKeyFrame works only on the editable
      // set and leaves it as it is.
      RotPosScaleLorvovikSplinePathInterpolator lerp = new RotPosScaleLorvovikSplinePathInterpolator();
      lerp.setKeyFrames(keyFrameArray);
      _interpolators.put(jointName, lerp);

      // The editable set starts with two identity key frames at knots 0 and 1, with zero position
      // and unit scale, which addDiffKeyFrame later overwrites or fills between.
      for (int w = 0; w < 2; w++) {
        Quat4f q = new Quat4f();
        Matrix3f m = new Matrix3f();
        m.setIdentity();
        q.set(m);

        Point3f relPos = new Point3f();
        Point3f pos = new Point3f();
        Point3f scale = new Point3f(1.0f, 1.0f, 1.0f);

        LorvovikKeyFrame keyFrame = new LorvovikKeyFrame(w, 0, pos, q, scale, 0f,
            0f, 0f);
        ((Vector) _dKeyFrameVec.get(jointName)).add(keyFrame);

        if (bv != 0)
          break;
        if (bv != 0)
          break;
      }

      RotPosScaleLorvovikSplinePathInterpolator dLerp = new RotPosScaleLorvovikSplinePathInterpolator();
      Vector dKFs = (Vector) _dKeyFrameVec.get(jointName);
      // The array is sized for the two frames added above, so toArray fills it in place.
      LorvovikKeyFrame[] dKFArray = new LorvovikKeyFrame[2];
      dKFs.toArray(dKFArray);
      dLerp.setKeyFrames(dKFArray);
      _dInterpolators.put(jointName, dLerp);

      if (bv != 0)
        break;
    }
  }

  /**
   * For each joint key in readBVHMap, takes that joint's pose from vPoseTransforms and stores it
   * at knot alpha in the joint's editable key-frame list, then resets the joint's interpolator.
   * Each key must also be present in _dKeyFrameVec, _dInterpolators and vPoseTransforms, or the
   * lookups below fail.
   */
  void addDiffKeyFrame(double alpha, Hashtable vPoseTransforms, Hashtable readBVHMap) {
    int bv = BodyTrajManipulatePanel.a;
    Enumeration kEnum = readBVHMap.keys();
    while (kEnum.hasMoreElements()) {
      String key = (String) kEnum.nextElement();
      Vector dKFs = (Vector) _dKeyFrameVec.get(key);
      RotPosScaleLorvovikSplinePathInterpolator rpsSplineInterpolator = (RotPosScaleLorvovikSplinePathInterpolator) _dInterpolators.get(key);
      Matrix4d vPoseTransf = (Matrix4d) vPoseTransforms.get(key);

      Quat4f q = new Quat4f();
      Point3f s = new Point3f();
      Point3f t = new Point3f();

      float knot = (float) alpha;
      Quat4d q64 = new Quat4d();
      Vector3d t3 = new Vector3d();
      // Getting a Matrix4d into a Quat4d takes its rotation part, and into a Vector3d takes its
      // translation.
      vPoseTransf.get(q64);
      vPoseTransf.get(t3);

      q.set((float) q64.x, (float) q64.y, (float) q64.z, (float) q64.w);
      s.set(1.0f, 1.0f, 1.0f);
      t.set((float) t3.x, (float) t3.y, (float) t3.z);

      LorvovikKeyFrame[] kfArray;

      LorvovikKeyFrame kfMin = (LorvovikKeyFrame) dKFs.get(0);
      LorvovikKeyFrame kfMax = (LorvovikKeyFrame) dKFs.get(dKFs.size() - 1);

      // A knot within 0.01 of the last or first key frame overwrites that frame instead of adding
      // one, and the last frame is checked first; with end knots 0 and 1, alpha 0.995 overwrites
      // the frame at 1.
      if ((Math.abs(knot - kfMax.knot)) < 0.01) {
        kfMax.quat.set(q);
        kfMax.position.set(t);
        kfMax.scale.set(s);
      }
      else if ((Math.abs(knot - kfMin.knot)) < 0.01) {
        kfMin.quat.set(q);
        kfMin.position.set(t);
        kfMin.scale.set(s);
      }
      else if (knot > kfMax.knot) {
        LorvovikKeyFrame newKf = new LorvovikKeyFrame(knot, 0, t, q, s, 0f, 0f, 0f);
        dKFs.add(dKFs.size() - 1, newKf);
      }
      else if (knot < kfMin.knot) {
        LorvovikKeyFrame newKf = new LorvovikKeyFrame(knot, 0, t, q, s, 0f, 0f, 0f);
        dKFs.add(0, newKf);
      }
      else {
        // Otherwise the list is scanned pair by pair: a knot within 0.001 of either neighbour
        // overwrites it, and a knot strictly between kf0 and kf1 is inserted between them, which
        // ends the scan. With knots 0 and 1, alpha 0.5 gives 0, 0.5, 1.
        for (int idx = 0; idx < dKFs.size() - 1; idx++) {

          LorvovikKeyFrame kf0 = (LorvovikKeyFrame) dKFs.get(idx);
          LorvovikKeyFrame kf1 = (LorvovikKeyFrame) dKFs.get(idx + 1);

          if ((Math.abs(kf0.knot - knot)) < 0.001) {
            kf0.quat.set(q);
            kf0.position.set(t);
            kf0.scale.set(s);
          }
          else if ((Math.abs(kf1.knot - knot)) < 0.001) {
            kf1.quat.set(q);
            kf1.position.set(t);
            kf1.scale.set(s);
          }
          else if (knot < kf1.knot) {
            if (knot > kf0.knot) {
              LorvovikKeyFrame newKf = new LorvovikKeyFrame(knot, 0, t, q, s, 0f, 0f,
                  0f);
              dKFs.add(idx + 1, newKf);
              break;
            }
          }
        }
      }

      // The interpolator gets a fresh array built from the whole list, so its key frames include
      // every change made so far.
      kfArray = new LorvovikKeyFrame[dKFs.size()];
      dKFs.toArray(kfArray);
      rpsSplineInterpolator.setKeyFrames(kfArray);

      if (bv != 0)
        break;
    }
  }

  // XORs every character with a repeating five-value key
  private static String revealString(String encoded) {
    char[] chars = encoded.toCharArray();
    // One-character input skips the first end check so its character is still transformed; longer
    // or empty input is checked for the end before each character.
    int checkEnd = chars.length != 1 ? 1 : 0;
    int i = 0;
    for (;;) {
      if (checkEnd != 0) {
        if (i >= chars.length)
          return new String(chars);
        checkEnd = 0;
      }
      char[] target = chars;
      int pos = i;
      for (;;) {
        int mask;
        switch (i % 5) {
        case 0:
          mask = 'e';
          break;
        case 1:
          mask = '%';
          break;
        case 2:
          mask = 'g';
          break;
        case 3:
          mask = 'G';
          break;
        default:
          mask = '_';
        }
        // Each character is XORed once, with the mask picked by its index modulo 5, so running the
        // method twice gives back the input.
        target[pos] = (char) (target[pos] ^ mask);
        i++;
        if (chars.length != 0) {
          checkEnd = 1;
          break;
        }
        target = chars;
        pos = chars.length;
      }
    }
  }
}
