package display;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import junit.framework.TestCase;
import util.Gui;

/** The 3D window of the main program: its camera by mouse and by button, and a display toggle. */
public class Frame3DTest extends TestCase {

    static void drag(Component c, int modifiers, int dx, int dy) throws Exception {
        int[] id = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
        for (int i = 0; i < id.length; i++) {
            MouseEvent e = new MouseEvent(c, id[i], System.currentTimeMillis(), modifiers,
                    200 + dx * Math.min(i, 2) / 2, 200 + dy * Math.min(i, 2) / 2, 1, false, MouseEvent.BUTTON1);
            SwingUtilities.invokeAndWait(() -> c.dispatchEvent(e));
            Thread.sleep(300);
        }
    }

    static Transform3D view(Frame3D f3) {
        Transform3D t = new Transform3D();
        f3._viewTransformGroup.getTransform(t);
        return t;
    }

    public void testTheCameraFollowsTheMouseAndTheFrontButtonAndThePlaneToggles() throws Exception {
        lorvovik.MainFrameTest.frame();
        Frame3D f3 = Frame3D.getInstance();
        SwingUtilities.invokeAndWait(() -> f3.show());
        Canvas3D canvas = Gui.find(f3.getContentPane(), Canvas3D.class);
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> {
            f3._tbCamera.setSelected(true);
            f3._frontCameraButton.doClick();
        });
        Vector3d at = new Vector3d();
        view(f3).get(at);
        assertEquals(new Vector3d(0, 0, 5), at);

        // a drag turns the camera about the body, at the same distance
        drag(canvas, MouseEvent.BUTTON1_DOWN_MASK, 40, 0);
        Matrix3d turned = new Matrix3d();
        view(f3).get(turned, at);
        assertTrue("turned by " + turned.m02, Math.abs(turned.m02) > 0.05);
        assertEquals(5, at.length(), 0.01);
        // Alt and a drag down zoom it in
        drag(canvas, MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.ALT_DOWN_MASK, 0, 60);
        view(f3).get(at);
        assertTrue("at " + at.length(), at.length() < 4.5);

        SwingUtilities.invokeAndWait(f3._frontCameraButton::doClick);
        view(f3).get(at);
        assertEquals(new Vector3d(0, 0, 5), at);

        // the XY plane is put into the scene and taken out again
        SwingUtilities.invokeAndWait(f3._tbXY::doClick);
        assertTrue(f3.getChildIndex(f3._sceneBranchGroup, f3.XYPlane) >= 0);
        SwingUtilities.invokeAndWait(f3._tbXY::doClick);
        assertTrue(f3.getChildIndex(f3._sceneBranchGroup, f3.XYPlane) < 0);
        // its matrix window opens and saves from its File menu
        assertSame(f3._em.miOpen, f3._em.getMenuBar().getMenu(0).getItem(0));
        assertSame(f3._em.miSave, f3._em.getMenuBar().getMenu(0).getItem(1));

        // a mass matrix naming no segment is dropped, and a rebuilt scene takes the unit matrix
        java.io.File mass = java.io.File.createTempFile("mass", ".txt");
        java.nio.file.Files.writeString(mass.toPath(), "nosuch nosuch 1\n");
        SwingUtilities.invokeAndWait(() -> {
            f3.loadMassMatrix(mass.getPath());
            f3._pbody.updateSceneGraph();
        });
        assertNotNull(f3._pbody.getMassMatrixTable());

        // a character of more than twenty sticks (the example body, seven tips more on its neck) gets a stick each
        String bvh = java.nio.file.Files.readString(java.nio.file.Path.of("example/body.bvh"));
        java.io.File tips = java.io.File.createTempFile("tips", ".bvh");
        java.nio.file.Files.writeString(tips.toPath(), bvh.replaceFirst("End Site", "End Site { OFFSET 0 1 0 } ".repeat(7) + "End Site"));
        PolygonBody shown = f3._pbody;
        PolygonBody big = new PolygonBody(lorvovik.MainFrameTest.frame().getMainPanel().readBody(tips.getPath()), "target/nosuch");
        big.setFrame3D(f3);
        SwingUtilities.invokeAndWait(() -> {
            f3._pbody = big;
            try {
                big.updateSceneGraph();
                f3.update2DPoints();
            } finally {
                f3._pbody = shown;
                shown.updateSceneGraph();
            }
        });
        assertEquals(15 + 7, big.lineVec.size());

        // Help runs the help program on its page, whose path holds a space
        java.io.File page = new java.io.File("target/help dir/page");
        page.getParentFile().mkdirs();
        page.delete();
        String program = util.HelpExplore.defIexplore, home = lorvovik.Environment.LORVOVIK_HOME;
        util.HelpExplore.defIexplore = "touch";
        lorvovik.Environment.LORVOVIK_HOME = "target";
        f3.helpExplore.setURL(page.getAbsolutePath());
        SwingUtilities.invokeAndWait(f3.helpMenuItem::doClick);
        Gui.waitFor(page::exists, 5000);
        util.HelpExplore.defIexplore = program;
        lorvovik.Environment.LORVOVIK_HOME = home;
    }
}
