/*
 * Reads an old-format project from text: four file names, a line of two numbers, then Body2D
 * blocks, each with a time and one line per keyed point giving x, y and a near flag, up to End.
 * The current directory is example so body.bvh is found, and the joints must come back with IK.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.File;

import _generated.javacc_def.TrjVer1Reader;
import junit.framework.TestCase;

public class TrjVer1ReaderTest extends TestCase {

    public void testOldProjectGivesTheSkeletonWithIkAndItsTwoDKeyframes() throws Exception {
        String trj = "walk.avi\nbody.bvh\nbody.poly\nbody.keys\n12.0 -3.5\n"
                + "Body2D 0.0 0.5 -\nHips 10.0 20.0 1\nLeftKnee 11.5 -4.0 0\nEnd\n"
                + "Body2D 0.5 0.5 LeftKnee\nHips 12.0 20.0 1\nEnd\n";
        TrjVer1Reader reader = new TrjVer1Reader(new ByteArrayInputStream(trj.getBytes()));
        reader.setCurrentDir(new File("example"));
        SegmentPointTop top = reader.read();
        assertEquals("walk.avi", reader.aviFileName);
        assertEquals("Hips", top.getName());
        assertNotNull(top.getIk());
        assertNotNull(top.findSegmentJoint("LeftKnee").getIk());
        assertEquals(2, top.get2DKeyframeTimes().length);
        assertEquals(12.0, top.get2DKeyframePoint(0.5).x, 0);
        // Flag 0 on the LeftKnee line reads as not near.
        assertFalse(top.findSegmentPoint("LeftKnee").get2DKeyframePoint(0.0).near);
        assertEquals(-4.0, top.findSegmentPoint("LeftKnee").get2DKeyframePoint(0.0).y, 0);
    }
}
