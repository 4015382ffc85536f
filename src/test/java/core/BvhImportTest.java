/*
 * Checks the BVH and KVH readers and the FileBvh loader against example/body.bvh and small inline
 * texts. setUp empties the shared list of top segments, because loadMotion adds its skeleton there
 * and the loader test reads element 0 of that list.
 */
package core;

import java.io.File;
import java.io.FileInputStream;

import _generated.javacc_def.BvhReader;
import _generated.javacc_def.KvhReader;
import _generated.javacc_def.ParseException;
import junit.framework.TestCase;

public class BvhImportTest extends TestCase {

    private static final File BODY = new File("example/body.bvh");

    protected void setUp() {
        SegmentPoint.clearTopSegments();
    }

    public void testBvhReaderBuildsTheSkeletonAndKeepsTheMotion() throws Exception {
        BvhReader reader = new BvhReader(new FileInputStream(BODY));
        // The argument becomes the group name; the root name comes from the file.
        SegmentPointTop top = reader.read("body");
        assertEquals("Hips", top.getName());
        assertEquals("body", top.getGroupName());
        assertEquals(3, top.getChildPoints().length);
        assertEquals("Chest", top.getChildPoints()[0].getName());
        SegmentPoint knee = top.findSegmentPoint("LeftKnee");
        assertEquals(-17.0, knee.getRelpos().y, 0);
        assertEquals("LeftKnee_End", knee.getChildPoints()[0].getName());
        assertEquals(36, reader.channels.size());
        assertEquals(3, reader.frames.size());
        assertEquals(0.5, reader.frameTime, 0);
        assertEquals(70.0, top.getHeight(), 1e-9);
    }

    public void testFileBvhKeysTheCurvesOfTheLoadedSkeletonByJointName() {
        FileBvh.getInstance().loadMotion(BODY);
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        assertEquals(1.0, top.getTransX().calcValueTime(0.5), 1e-9);
        assertEquals(35.0, top.getTransY().calcValueTime(1.0), 1e-9);
        assertEquals(20.0, top.getRotY().calcValueTime(1.0), 1e-9);
        assertEquals(5.0, top.findSegmentJoint("Chest").getRotZ().calcValueTime(0.5), 1e-9);
        assertEquals(60.0, top.findSegmentJoint("RightHip").getRotZ().calcValueTime(1.0), 1e-9);
        // Three frames 0.5 s apart put the last key at (3 − 1) × 0.5 = 1.0 s.
        assertEquals(1.0, top.getMaxTime(), 1e-9);
        // the motion moves the body: the right knee swings with its hip
        assertTrue(top.findSegmentPoint("RightKnee").getCached3DPoint(1.0).x > top.findSegmentPoint("RightKnee").getCached3DPoint(0.0).x);
    }

    public void testBvhWithTooFewValuesIsRefused() throws Exception {
        // Two frames of one channel need two values but only one follows, so the reader must throw
        // ParseException.
        String bvh = "HIERARCHY\nROOT A\n{\nOFFSET 0 0 0\nCHANNELS 1 Xposition\n}\nMOTION\nFrames: 2\nFrame Time: 0.1\n1\n";
        try {
            new BvhReader(new java.io.ByteArrayInputStream(bvh.getBytes())).read("g");
            fail();
        } catch (ParseException expected) {
        }
    }

    public void testKvhCarriesEndSiteNamesAndDependentPoints() throws Exception {
        // Two bones of 100 along Y give the 200 height; the marker end site at (1, 0, 0) adds
        // nothing to it.
        String kvh = "HIERARCHY\nROOT Top\n{\n\tOFFSET 0 0 0\n\tCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
                + "\tJOINT Mid\n\t{\n\t\tOFFSET\t0\t100\t0\n\t\tCHANNELS 3 Zrotation Xrotation Yrotation\n"
                + "\t\tEnd Site Tip\n\t\t{\n\t\t\tOFFSET 0 100 0\n\t\t}\n"
                + "\t\tEnd Site Marker *\n\t\t{\n\t\t\tOFFSET 1 0 0\n\t\t}\n\t}\n}\n";
        SegmentPointTop top = new KvhReader(new java.io.ByteArrayInputStream(kvh.getBytes())).read("tail");
        assertEquals("Top", top.getName());
        SegmentPoint mid = top.getChildPoints()[0];
        assertEquals("Tip", mid.getChildPoints()[0].getName());
        // The plain end site has type 0, the one written with a trailing asterisk type 1.
        assertEquals(0, mid.getChildPoints()[0].getType());
        assertEquals(1, mid.getChildPoints()[1].getType());
        assertEquals(200.0, top.getHeight(), 0);
    }
}
