/*
 * Starts the whole BuildingResearchFrame program once, on copies of the example project and BVH
 * file, and keeps its window in a static field for every test. Tests read the loaded skeleton
 * through core.SegmentPoint's static top segments. They also export outlines to DXF through file
 * choosers answered by util.Gui, play the animation for a while, and import the BVH motion. Calls
 * that bring up a chooser go through invokeLater, so the test thread is free to answer it.
 */
package lorraNor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import core.SegmentPoint;
import core.SegmentPointTop;
import junit.framework.TestCase;
import util.Gui;

public class BuildingResearchFrameTest extends TestCase {

    /**
     * Set by the first start() and reused by every later test in the JVM.
     */
    private static BuildingResearchFrame frame;

    /**
     * Read right after the start, before any test moves the time.
     */
    private static String timeShownAtStart;

    /**
     * Starts the program only on the first call; later calls return the same window.
     */
    private static BuildingResearchFrame start() throws Exception {
        if (frame == null) {
            File dir = new File("target/building");
            dir.mkdirs();
            // Copies the example files into target/building, where the program opens them and
            // where the DXF files are later written.
            for (String f : new String[] {"project.trj", "body.bvh"}) {
                Files.copy(new File("example", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Gui.registry(new File(dir, "project.trj"));
            // main runs on its own thread, so this one can poll for the window for up to 60 s.
            new Thread(() -> BuildingResearchFrame.main(new String[0])).start();
            frame = Gui.waitFor(() -> Gui.window(BuildingResearchFrame.class), 60000);
            // After a one-second pause, reads the time field of the AnimationSettingPanel as first
            // shown.
            Thread.sleep(1000);
            timeShownAtStart = Gui.find(frame.getContentPane(), AnimationSettingPanel.class).timeField.getText();
        }
        return frame;
    }

    public void testStartLoadsTheProjectIntoTheThreeDView() throws Exception {
        BuildingResearchFrame f = start();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        assertEquals("Hips", top.getName());
        // In the example project, Hips carries two 2D keyframes and a height of 158.
        assertEquals(2, top.get2DKeyframeTimes().length);
        assertEquals(158.0, top.getHeight(), 1e-9);
        assertEquals(1, f.topPoints.length);
        // The frame's single top point wraps the same core skeleton object.
        assertSame(top, f.topPoints[0].getCoreTop());
        // the animation panel showed the project's start time, which the outline export reads
        assertEquals(0.0, Double.parseDouble(timeShownAtStart), 0);
    }

    public void testOutlinesAndEachChosenViewInItsOwnDxf() throws Exception {
        BuildingResearchFrame f = start();
        // With 0x111, three outline lists come back, and the first has content.
        ArrayList[] views = f.getSilouette(false, 0x111);
        assertEquals(3, views.length);
        assertFalse(views[0].isEmpty());
        // the extension is a hidden string: the program adds "." and nothing to the chosen name
        File front = new File("target/building/front.dxf."), side = new File("target/building/side.dxf.");
        // Old output is deleted, so the length waits below see only files from this run.
        front.delete();
        side.delete();
        // Uses invokeLater because the export with 0x11 asks for two file names in turn, answered
        // here with front and then side.
        SwingUtilities.invokeLater(() -> f.ouputDXF(false, 0x11));
        Gui.choose(new File("target/building/front.dxf"));
        Gui.waitFor(() -> front.length() > 0, 30000);
        Gui.choose(new File("target/building/side.dxf"));
        Gui.waitFor(() -> side.length() > 0, 30000);
        // A length above 0 only shows that a file has been begun, so the pause gives the writing
        // time to end before the bytes are compared.
        Thread.sleep(1000);
        assertFalse("each file holds its own view",
                java.util.Arrays.equals(Files.readAllBytes(front.toPath()), Files.readAllBytes(side.toPath())));
    }

    public void testPlaybackMovesTheTimeAndTheBody() throws Exception {
        BuildingResearchFrame f = start();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        AnimationSettingPanel anim = Gui.find(f.getContentPane(), AnimationSettingPanel.class);
        // Rewinds to time 0 before playback.
        SwingUtilities.invokeAndWait(() -> f.getSlider().setActiveTime(0.0, true));
        SwingUtilities.invokeAndWait(anim::startMovie);
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(anim::stopMovie);
        // t is the time reached after 600 ms of play. The hips' x is then checked against 2·min(t,
        // 1) within 0.5: t = 0.6 expects 1.2, and past 1 the expected value stays 2.
        double t = f.getSlider().getActiveTime();
        assertTrue("played to " + t, t > 0.3);
        assertFalse(anim.isPlaying());
        // the hips move with the keyframes: x 0 at t=0, 2 at t=1
        assertEquals(2 * Math.min(t, 1), top.getTranslation(t).x, 0.5);
    }

    public void testBvhImportKeysTheLoadedSkeleton() throws Exception {
        BuildingResearchFrame f = start();
        // importBvh opens a chooser, so it goes through invokeLater. The import is done once the
        // top's maximum time becomes 1.0, after which its Y rotation at 1.0 is 20.
        SwingUtilities.invokeLater(f::importBvh);
        Gui.choose(new File("target/building/body.bvh"));
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        Gui.waitFor(() -> top.getMaxTime() == 1.0, 10000);
        assertEquals(20.0, top.getRotY().calcValueTime(1.0), 1e-9);
    }
}
