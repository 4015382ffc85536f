/*
 * Checks Environment's static paths: setLorvovikHome sets LORVOVIK_HOME, under which the icon path
 * lies, and setMovieFile sets both the last access directory and the movie file name. It then
 * loads the text bundle and reads it by key.
 */
package lorvovik;

import java.io.File;

import junit.framework.TestCase;
import util.Resources;

public class EnvironmentTest extends TestCase {

    public void testEnvironmentLoadsAndAnswersItsPaths() {
        Environment.setLorvovikHome("/opt/lorvovik/body.bvh");
        assertEquals("/opt/lorvovik/body.bvh", Environment.LORVOVIK_HOME);
        assertTrue(Environment.LORVOVIK_ICON.startsWith(Environment.LORVOVIK_HOME));

        // The movie's parent directory becomes the last access directory, and its absolute path
        // becomes the movie file name.
        Environment.setMovieFile(new File("/data/movies/walk.avi"));
        assertEquals("/data/movies", Environment.getLastAccessDir());
        assertEquals(new File("/data/movies/walk.avi").getAbsolutePath(), Environment.getMovieFileName());
    }

    public void testTextBundleLoadsUnderItsHiddenName() {
        // setTextResource fills Resources.textBundle for Environment.lang, where the key camera
        // reads "Camera".
        Resources.setTextResource(Environment.lang);
        assertNotNull(Resources.textBundle);
        assertEquals("Camera", Resources.textBundle.getString("camera"));
        assertEquals("", Resources.textBundle.getString(""));
    }
}
