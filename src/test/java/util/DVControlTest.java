/*
 * Drives the static DVControl API: transport commands and the timecode they leave, then recording
 * an AVI, copying it with convert, and the errors for a missing source and for stopping when
 * nothing is recording. The timecode fields are filled only by getTimecode, so each read calls it
 * first.
 */
package util;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

/** The DV camera through DVControl and the device stand-in. */
public class DVControlTest extends TestCase {

    /**
     * Converts hh:mm:ss:ff to frames at 30 a second; for example, 0:00:01:15 gives 45.
     */
    private static int frames() {
        DVControl.getTimecode();
        return ((DVControl.t_hr * 60 + DVControl.t_min) * 60 + DVControl.t_sec) * 30 + DVControl.t_fr;
    }

    public void testTransportCommandsMoveTheTimecode() throws Exception {
        assertTrue(DVControl.initialiseDV());
        DVControl.rewind();
        assertEquals(0, frames());
        DVControl.startDV();
        Thread.sleep(400);
        DVControl.stopDV();
        int played = frames();
        // 400 ms at 30 frames a second is about 12 frames; 9 to 29 allows timing slack while
        // staying under one second.
        assertTrue("played " + played, played >= 9 && played < 30);
        DVControl.fastforward();
        // Fast forward moves exactly 300 frames, which is ten seconds.
        assertEquals(played + 300, frames());
        DVControl.seekATN(45);
        assertEquals(45, frames());
        // 45 frames splits into 1 second and 15 frames.
        assertEquals(1, DVControl.t_sec);
        assertEquals(15, DVControl.t_fr);
        DVControl.freeDV();
        assertFalse(DVControl.isConnected());
    }

    public void testRecordWritesAnAviAndConvertCopiesIt() throws Exception {
        File avi = new File("target/dv-record.avi");
        DVControl.startRec(avi.getPath());
        Thread.sleep(500);
        DVControl.stopRec();
        byte[] data = Files.readAllBytes(avi.toPath());
        assertEquals("RIFF", new String(data, 0, 4));
        // The AVI form type follows the 4-byte RIFF tag and the 4-byte size.
        assertEquals("AVI ", new String(data, 8, 4));
        // More than four raw 160 by 120 RGB frames; 500 ms at ten frames a second gives about
        // five.
        assertTrue(data.length > 160 * 120 * 3 * 4);
        File out = new File("target/dv-converted.avi");
        DVControl.convert(avi.getPath(), out.getPath());
        assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(out.toPath())));
        try {
            DVControl.convert("target/no-such.avi", out.getPath());
            fail();
        } catch (DVException expected) {
        }
        try {
            // The recording already stopped, so a second stop throws.
            DVControl.stopRec();
            fail();
        } catch (DVException expected) {
        }
        assertTrue(DVControl.getEncoders().length > 0);
    }
}
