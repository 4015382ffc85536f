/*
 * Records a one-second movie with DVControl, opens it as a movie frame, and checks its length,
 * frame interval, frame size and brightness at half a second against the first frame. A second
 * test writes plain text under an .avi name and expects the constructor to refuse it.
 */
package lorvovik;

import java.awt.image.BufferedImage;
import java.io.File;

import junit.framework.TestCase;
import util.Gui;

public class MovieWindowTest extends TestCase {

    /**
     * Draws the image into an RGB buffer so any Image type can be read by pixel, then returns the
     * low byte of the pixel at (80, 60), the centre of a 160 by 120 frame.
     */
    private static int gray(java.awt.Image image) {
        BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(image, 0, 0, null);
        return b.getRGB(80, 60) & 0xFF;
    }

    public void testMovieOpensAndGivesTheFrameOfEachTime() throws Exception {
        File avi = new File("target/movie.avi");
        Gui.record(avi, 1000);

        MovieFileOpenFrame movie = new MovieFileOpenFrame(null, avi);
        try {
            assertTrue(movie.isIsRealized());
            assertEquals(1.0, movie.getMovieLength(), 0.15);
            // The movie is recorded at ten frames a second, so 0.1 is the seconds between frames.
            assertEquals(0.1f, movie.frameRate, 1e-6);
            java.awt.Image first = movie.getImage(0f);
            assertEquals(160, first.getWidth(null));
            assertEquals(120, first.getHeight(null));
            ImageKeyFrame key = movie.getImageKeyFrame(0.5);
            assertEquals(0.5, key.getTime(), 0);
            // Half a second at ten frames a second is frame 5, and each recorded frame is expected
            // to be 8 levels brighter, so the key frame is 40 above the first.
            assertEquals(gray(first) + 5 * 8, gray(key.getImage()));
        } finally {
            movie.dispose();
        }
    }

    public void testAFileJmfCannotPlayIsRefused() throws Exception {
        File bad = new File("target/not-a-movie.avi");
        java.nio.file.Files.write(bad.toPath(), "not a movie".getBytes());
        try {
            new MovieFileOpenFrame(null, bad);
            // Reached only if the constructor returns; any exception type counts as a refusal.
            fail();
        } catch (Exception expected) {
        }
    }
}
