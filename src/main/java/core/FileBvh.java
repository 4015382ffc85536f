/*
 * Loads BVH motion onto the first registered skeleton, matching channels to joints by name, and
 * uses the BVH skeleton itself when none is registered. The reader parses the file into a channel
 * list and per-frame value rows. Each channel is mapped to a Bezier curve on the matching joint.
 * Each frame's value becomes a key at frame index times frame time. Every curve that got keys is
 * refreshed once, and the skeleton's cached 3D points are then dropped.
 */
package core;

import function.BezierCurve;
import function.BezierPoint;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import _generated.javacc_def.BvhReader;

/**
 * BVH のモーションを、読み込まれている骨格に関節名で対応させて取り込む。
 * 骨格が無ければ BVH の骨格をそのまま使う。
 */
public class FileBvh {

    private static FileBvh instance = null;

    /**
     * Lazily creates the shared loader on first call and returns the same object after that.
     */
    public static FileBvh getInstance() {
        if (instance == null) {
            instance = new FileBvh();
        }
        return instance;
    }

    public void loadMotion(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            BvhReader reader = new BvhReader(in);
            SegmentPointTop bvh;
            try {
                // The stream is closed in the finally block whether or not parsing succeeds.
                bvh = reader.read(file.getName());
            } finally {
                in.close();
            }
            if (SegmentPoint.getTopSegments().length == 0) {
                // With nothing registered, the parsed BVH skeleton becomes the target, so the
                // motion lands on its own bones.
                SegmentPoint.addTopSegment(bvh);
            }
            SegmentPointTop top = SegmentPoint.getTopSegments()[0];
            // Existing translation and rotation keys are cleared before loading, so the result
            // holds only this file's motion; any exception is printed and swallowed, leaving
            // whatever keys were added before it.
            top.clear3dKeys();

            // curves[c] lines up with reader.channels[c] and with values[c] in every frame row; a
            // null entry marks a channel with no matching joint, which is skipped.
            BezierCurve[] curves = new BezierCurve[reader.channels.size()];
            for (int c = 0; c < curves.length; c++) {
                curves[c] = curveOf(top, reader.channels.get(c));
            }
            Set<BezierCurve> keyed = new HashSet<BezierCurve>();
            for (int f = 0; f < reader.frames.size(); f++) {
                // For example, with a frame time of 0.0333, frame 3 is keyed at about 0.1.
                double time = f * reader.frameTime;
                double[] values = reader.frames.get(f);
                for (int c = 0; c < curves.length; c++) {
                    if (curves[c] != null) {
                        curves[c].addPoint(new BezierPoint(time, values[c]));
                        // The set makes sure each curve is updated only once, after all its keys
                        // are in.
                        keyed.add(curves[c]);
                    }
                }
            }
            for (BezierCurve curve : keyed) {
                curve.updateCurve(true);
            }
            top.set3DUpdated();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** BVH のチャンネルに当たる曲線。骨格にその関節が無ければ null */
    private static BezierCurve curveOf(SegmentPointTop top, String[] channel) {
        // channel[0] is the joint name and channel[1] the channel name, such as "Zrotation".
        SegmentJoint joint = top.findSegmentJoint(channel[0]);
        if (joint == null) {
            return null;
        }
        // The axis comes from the first letter of the channel name, so "Xposition" gives 'X'; any
        // letter other than X or Y falls to Z.
        char axis = Character.toUpperCase(channel[1].charAt(0));
        if (channel[1].endsWith("rotation")) {
            return axis == 'X' ? joint.getRotX() : axis == 'Y' ? joint.getRotY() : joint.getRotZ();
        }
        // Position channels are kept only for the root, whose translation lives in the top's
        // transX/Y/Z curves; position channels on other joints return null and are dropped.
        if (joint == top) {
            return axis == 'X' ? top.getTransX() : axis == 'Y' ? top.getTransY() : top.getTransZ();
        }
        return null;
    }
}
