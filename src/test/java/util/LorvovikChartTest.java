package util;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import lorvovik.MainFrame;
import lorvovik.MainFrameTest;

/** The chart of the main window's motion: sampled at 30 a second, zoomed in and out. */
public class LorvovikChartTest extends TestCase {

    public void testChartSamplesTheMotionAndZooms() throws Exception {
        MainFrame f = MainFrameTest.frame();
        SwingUtilities.invokeAndWait(() -> f.chart_actionPerformed(null));
        LorvovikChart chart = LorvovikChart.kc;
        display.BodyTraj traj = MainFrameTest.motion(f, 2);
        // a motion of 1.25 seconds: 37 samples after its name
        double end = traj.tf();
        SwingUtilities.invokeAndWait(() -> {
            traj.changeKeyFrameTime(traj.getNumOfFrame() - 1, traj.t0() + 1.25);
            chart.showButton.doClick();
        });
        assertEquals(37, chart.gPanel.frameno);

        // zoomed in three times at once, the slider's range is eight heights
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 3; i++) chart.zoomIn.doClick();
        });
        assertEquals(chart.gPanel.getHeight() * 8, chart.ySlider.getMaximum());
        // zoomed out from the slider's end, the origin halves with the range
        SwingUtilities.invokeAndWait(() -> {
            chart.ySlider.setValue(chart.ySlider.getMaximum());
            chart.zoomOut.doClick();
        });
        assertEquals(chart.gPanel.getHeight() * 4, chart.gPanel.origin.y);
        SwingUtilities.invokeAndWait(() -> {
            chart.setVisible(false);
            traj.changeKeyFrameTime(traj.getNumOfFrame() - 1, end);
        });
    }
}
