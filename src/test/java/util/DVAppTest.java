/*
 * Drives the DV window end to end on the Swing event thread. It starts the window, opens the
 * camera, then plays and stops so the timecode moves. It records a short take, then saves it
 * twice, first to a folder that does not exist and then to a real file. Clicks that open a modal
 * chooser go through invokeLater, since invokeAndWait would block until the chooser closes.
 */
package util;

import java.io.File;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/** The DV window started alone: live view, transport, timecode and recording. */
public class DVAppTest extends TestCase {

    public void testLiveViewTransportAndRecording() throws Exception {
        File dir = new File("target/dv");
        dir.mkdirs();
        lorvovik.Environment.setLastAccessDir(dir.getAbsolutePath());
        SwingUtilities.invokeAndWait(() -> DVApp.main(new String[0]));
        // main stores the window it builds in this static field.
        DVApp app = DVApp.dvapp;
        assertTrue(app.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            try {
                app.openDV();
            } catch (DVException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(DVControl.isConnected());
        // The video component is created asynchronously after openDV, so it is polled for up to 20
        // seconds.
        Gui.waitFor(() -> app.visualComponent != null, 20000);

        SwingUtilities.invokeAndWait(() -> app.playButton.doClick());
        Thread.sleep(600);
        SwingUtilities.invokeAndWait(() -> app.stopButton.doClick());
        DVControl.getTimecode();
        // 600 ms of play at 30 frames a second is about 18 frames; requiring more than 5 leaves
        // slack for start and stop delays.
        assertTrue(DVControl.t_sec * 30 + DVControl.t_fr > 5);
        Gui.waitFor(() -> app.timecodeLabel.getText().length() > 0, 5000);

        SwingUtilities.invokeAndWait(() -> app.recButton.doClick());
        assertTrue(app.isRec);
        File recorded = app.tmpFile;
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> app.recButton.doClick());
        assertFalse(app.isRec);
        // One uncompressed 160 by 120 RGB frame is 57600 bytes; more than three frames' worth
        // shows the 500 ms take wrote frames.
        assertTrue(recorded.length() > 160 * 120 * 3 * 3);

        // a save that cannot be written is reported and keeps the recording; a second save writes it
        SwingUtilities.invokeLater(app.fileChooseButton::doClick);
        Gui.choose(new File(dir, "no/such/folder/take.avi"));
        // The failed write is reported in a message pane with DEFAULT_OPTION buttons, which is
        // closed with OK.
        Gui.answer(javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.OK_OPTION);
        // The same temporary file shows the take was kept after the failed save.
        assertSame(recorded, app.tmpFile);
        File saved = new File(dir, "take.avi");
        // Deleted first so the length check measures only this save.
        saved.delete();
        SwingUtilities.invokeLater(app.fileChooseButton::doClick);
        Gui.choose(saved);
        // The temporary file reference is cleared once the save completes.
        Gui.waitFor(() -> app.tmpFile == null, 10000);
        assertTrue(saved.length() > 160 * 120 * 3 * 3);
        SwingUtilities.invokeAndWait(() -> {
            app.closeDVApp();
            // Disposes leftover dialogs and the window so later tests find none showing.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof javax.swing.JDialog || w == app) {
                    w.dispose();
                }
            }
        });
    }
}
