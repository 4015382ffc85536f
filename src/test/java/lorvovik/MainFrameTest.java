/*
 * Starts the lorvovik program once per JVM with a copy of the example BVH file as its install
 * path. It cancels the login and accepts the prompt that follows, which leaves the program in demo
 * mode, and keeps the main window in a static field for every test. Each test drives the window's
 * menus, listeners and panels, and singleton windows such as Frame3D, on the Swing thread.
 * Anything that shows a modal dialog or a file chooser is started with invokeLater, so the test
 * thread can answer it through util.Gui. The helpers motion and openProject load keyframes or the
 * example project when a test needs them, and some tests clear core.SegmentPoint's top segments
 * when they end.
 */
package lorvovik;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import display.Frame3D;
import display.IK;
import junit.framework.TestCase;
import util.Gui;
import util.LoginDialog;

/** The program's start and the main window's jobs. */
public class MainFrameTest extends TestCase {

    /**
     * Set once by frame() and shared by all tests in the JVM.
     */
    static MainFrame frame;

    /**
     * Later written over by the options save, which testOptionsAreSavedAndReadBack reads back.
     */
    static final File HOME = new File("target/home.bvh");

    /** the install path the start took from the registry (another program's test may set it later) */
    static String homeAtStart;

    /** the program's start, once a JVM (the static BVH parser is built once): login cancelled */
    public static MainFrame frame() throws Exception {
        // Runs only on the first call. It copies the example BVH file to HOME, hands HOME to
        // Gui.registry, and starts main on its own thread so this thread can wait for the
        // program's windows.
        if (frame == null) {
            Files.copy(new File("example/body.bvh").toPath(), HOME.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Gui.registry(HOME);
            new Thread(() -> MainFrame.main(new String[0])).start();
            LoginDialog login = Gui.waitFor(() -> Gui.window(LoginDialog.class), 30000);
            // The login's cancel button is found by its name and clicked through invokeLater,
            // which leaves this thread free to answer the question that follows with YES.
            JButton cancel = (JButton) Gui.waitFor(() -> Gui.named(login, "CancelButton"), 5000);
            SwingUtilities.invokeLater(cancel::doClick);
            Gui.answer(JOptionPane.YES_OPTION);
            // Waits up to 60 s for the main window to appear after the login closes.
            frame = Gui.waitFor(() -> Gui.window(MainFrame.class), 60000);
            homeAtStart = Environment.LORVOVIK_HOME;
        }
        return frame;
    }

    /** the main window's keyframes, with the example BVH motion loaded where it has fewer than n */
    public static display.BodyTraj motion(MainFrame f, int n) {
        display.BodyTraj traj = f.mainPanel.getBodyTrajManipulatePanel().getBodyTraj();
        // Loads the example BVH motion only when there are fewer than n keyframes, so tests may
        // run in any order and repeated calls do not load it again.
        if (traj.getNumOfFrame() < n) {
            traj.loadBVH(f.mainPanel.parser, f.mainPanel.getBodyTrajManipulatePanel().getPolygonBody(), "example/body.bvh");
        }
        return traj;
    }

    /** the example project opened from File > Open; the core skeleton it loaded */
    static core.SegmentPointTop openProject(MainFrame f) throws Exception {
        java.util.concurrent.atomic.AtomicBoolean opened = new java.util.concurrent.atomic.AtomicBoolean();
        // The open listener shows a file chooser, so it runs through invokeLater. The flag is set
        // only after actionPerformed returns, so waiting for it waits for the project to finish
        // loading.
        SwingUtilities.invokeLater(() -> {
            new OpenTrjListener(f).actionPerformed(null);
            opened.set(true);
        });
        Gui.choose(new File("example/project.trj"));
        Gui.waitFor(opened::get, 30000);
        // The first top segment is the skeleton the project just loaded.
        return core.SegmentPoint.getTopSegments()[0];
    }

    public void testStartRunsTheLicenceCheckThenOpensTheMainWindowAsDemo() throws Exception {
        MainFrame f = frame();
        // Cancelling the login leaves demo mode on, with neither registered nor trial set.
        assertTrue(Environment.demo);
        assertFalse(Environment.registered || Environment.trial);
        assertEquals(HOME.getAbsolutePath(), homeAtStart);
        assertNotNull(f.getJMenuBar());
        assertSame(f.getMainPanel(), f.mainPanel);
        assertNotNull(f.mainPanel.body2DManager.getBody());

        // a demo saves nothing, and playback giving the keys back does not change that
        javax.swing.JMenu file = f.getJMenuBar().getMenu(0);
        // Accelerators are switched off and on again, and the first File item must have its
        // accelerator back.
        f.disableAllAccelerators();
        f.enableAllAccelerators();
        // getItem returns null for separators, hence the null check; every item whose text begins
        // with the save text must be disabled in demo mode.
        for (int i = 0; i < file.getItemCount(); i++) {
            javax.swing.JMenuItem item = file.getItem(i);
            if (item != null && item.getText().startsWith(util.Resources.textBundle.getString("menu_save"))) {
                assertFalse(item.getText(), item.isEnabled());
            }
        }
        assertNotNull(file.getItem(0).getAccelerator());
    }

    public void testLoadBvhMotionImportsItsFramesAsKeyframes() throws Exception {
        MainFrame f = frame();
        // The BVH chooser is answered from here. Loading is done once three keyframes exist, and
        // the motion then ends at time 1.
        SwingUtilities.invokeLater(() -> f.loadBVHMotion_actionPerformed(null));
        Gui.choose(new File("example/body.bvh"));
        Gui.waitFor(() -> f.mainPanel.getBodyTrajManipulatePanel().getBodyTraj().getNumOfFrame() >= 3, 20000);
        assertEquals(1.0f, f.mainPanel.getBodyTrajManipulatePanel().getBodyTraj().tf(), 1e-6f);

        // the popup's animation editor shows the curves of the root segment and its children
        SwingUtilities.invokeAndWait(() -> {
            // Panel 1 of the animation editor is chosen, after which both the function curve and
            // the dope sheet windows are showing.
            f.mainPanel.showAnimationEditor();
            f.mainPanel._animationEditor.selectEditorPanel(1);
        });
        assertTrue(function.FunctionCurveFrame.getInstance().isShowing());
        assertTrue(function.DopeSheetFrame.getInstance().isShowing());
    }

    public void testKeyframesSkippedMovedDeletedAndTheEditUndone() throws Exception {
        MainFrame f = frame();
        display.BodyTraj traj = motion(f, 3);
        KeyFrameHistoryPanel keys = f.mainPanel.bframe.getKeyFrameHistoryPanel();
        BodyClickPanel click = f.mainPanel.getBody2DManipulationPanel().getBodyClickPanel();
        SwingUtilities.invokeAndWait(() -> {
            // From time 0, the next keyframe is the one at 0.5, and 0.5 is also the keyframe
            // before time 1.
            keys.setCurrentFrame(0f);
            keys.selectNextKeyframe(true);
        });
        assertEquals(0.5f, keys.getCurrentFrame(), 0);
        assertEquals(0.5f, keys.findingThePreviousKeyFrame(1f), 0);
        // Moving the key from 0.5 to 0.7 changes its time in the trajectory, the time of the 2D
        // body stored there, and the panel's current frame.
        SwingUtilities.invokeAndWait(() -> keys.moveKeyframe(0.5f, 0.7f));
        assertEquals(0.7f, traj.getKeyFrameTime(1), 1e-6f);
        assertEquals(0.7f, traj.getBody2Dat(0.7f).getTime(), 1e-6f);
        assertEquals(0.7f, keys.getCurrentFrame(), 0);

        // an edit of the 2D body is undone and redone
        String part = (String) click.getBody2D().getBody2DPartPositions().keys().nextElement();
        // Keeps the first part's x; the change of 7 is made on a clone, which is then handed to
        // the click panel.
        double x = ((util.LorvovikPoint) click.getBody2D().getBody2DPartPositions().get(part)).x;
        display.Body2D edited = click.getBody2D().getClone();
        ((util.LorvovikPoint) edited.getBody2DPartPositions().get(part)).x = x + 7;
        // Reads the live body on each call, since setBody2D, undo and redo may each put another
        // Body2D in place.
        java.util.function.Supplier<Double> now = () -> ((util.LorvovikPoint) click.getBody2D().getBody2DPartPositions().get(part)).x;
        SwingUtilities.invokeAndWait(() -> click.setBody2D(edited));
        assertEquals(x + 7, now.get(), 1e-9);
        SwingUtilities.invokeAndWait(click::undo);
        assertEquals(x, now.get(), 1e-9);
        SwingUtilities.invokeAndWait(click::redo);
        assertEquals(x + 7, now.get(), 1e-9);

        // Ctrl+Z in the 3D window does the same (its Ctrl+R is not tried: the update after the undo
        // runs into IK.set3D's hidden marker names, and the key behaviour stops there)
        if (!Frame3D.getInstance().isShowing()) {
            // PolygonFrameListener toggles the 3D window, so it is run only when the window is
            // hidden.
            SwingUtilities.invokeAndWait(() -> new PolygonFrameListener(f).actionPerformed(null));
        }
        java.awt.Component canvas = Gui.find(Frame3D.getInstance().getContentPane(), javax.media.j3d.Canvas3D.class);
        // A short pause lets the window appear before the key event reaches its canvas.
        Thread.sleep(500);
        // Ctrl+Z on the 3D canvas undoes the redone edit, so x returns to its first value.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED)));
        Gui.waitFor(() -> Math.abs(now.get() - x) < 1e-9, 10000);

        int n = traj.getNumOfFrame();
        // Deleting the current keyframe at 0.7 drops one key, leaves no body at 0.7, and moves the
        // current frame to a time before it.
        SwingUtilities.invokeAndWait(keys::deleteKeyFrame);
        assertEquals(n - 1, traj.getNumOfFrame());
        assertNull(traj.getBody2Dat(0.7f));
        assertTrue(keys.getCurrentFrame() < 0.7f);
    }

    public void testBodySizeSliderScalesTheBodyAndEveryKeyframe() throws Exception {
        MainFrame f = frame();
        display.BodyTraj traj = motion(f, 2);
        // Picks the slider's own SliderMouseAdapter out of its mouse listeners; a press, a value
        // change, a drag and a release are replayed through it.
        BodySizeAdjustmentSlider slider = f.mainPanel.getBody2DManipulationPanel().getBodySizeAdjustmentSlider();
        java.awt.event.MouseListener drag = java.util.Arrays.stream(slider.getMouseListeners())
                .filter(l -> l instanceof BodySizeAdjustmentSlider.SliderMouseAdapter).findFirst().get();
        java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0, 0, 5, 5, 1, false);
        int before = slider.getValue();
        display.Body2D last = traj.getBody2Dat(traj.getKeyFrameTime(traj.getNumOfFrame() - 1));
        java.util.Map<Object, Double> xs = new java.util.HashMap<>();
        last.getBody2DPartPositions().forEach((k, p) -> xs.put(k, ((util.LorvovikPoint) p).x));
        // The second pass restores the first value, so later tests see the original scale.
        for (int value : new int[] {5000, before}) {
            SwingUtilities.invokeAndWait(() -> {
                drag.mousePressed(e);
                slider.setValue(value);
                ((BodySizeAdjustmentSlider.SliderMouseAdapter) drag).mouseDragged(e);
                drag.mouseReleased(e);
            });
            // Maps the slider range onto a scale from 0 to 2: 10 gives 0, 10000 gives 2, and 5000
            // gives 4990 / 9990 · 2 ≈ 0.999.
            double scale = (value - 10) / 9990.0 * 2;
            // Both the manager's current scale and the body of keyframe 1 take that scale.
            assertEquals(scale, f.mainPanel.body2DManager.getCurrentScale(), 1e-6);
            assertEquals(scale, traj.getBody2Dat(traj.getKeyFrameTime(1)).getScale(), 1e-6);
            // the last keyframe's 2D body is recomputed at that scale too
            if (value != before) assertFalse(last.getBody2DPartPositions().keySet().stream()
                    .allMatch(k -> xs.get(k) == ((util.LorvovikPoint) last.getBody2DPartPositions().get(k)).x));
        }
    }

    public void testMovieStepsWithTheTimeSliderAndGivesItsFrameToTheMainWindow() throws Exception {
        MainFrame f = frame();
        File avi = new File("target/main-movie.avi");
        // Gui.record writes a movie, and the slider's end time confirms it is about one second
        // long.
        Gui.record(avi, 1000);
        // createMovieFileOpenFrame opens the movie window, which the keyframe panel then holds.
        SwingUtilities.invokeAndWait(() -> f.createMovieFileOpenFrame(avi));
        assertTrue(f.isMovieFileOpenFrame());
        MovieFileOpenFrame movie = f.mainPanel.bframe.getKeyFrameHistoryPanel().getMovieFrame();
        assertEquals(1.0, f.mainPanel.getTimeSlider().getEndTime(), 0.15);

        // Moving the main slider to 0.5 moves the movie's frame and the 2D body to the same time,
        // and that movie frame has an image.
        SwingUtilities.invokeAndWait(() -> f.mainPanel.getTimeSlider().setActiveTime(0.5, true));
        assertEquals(0.5, movie.getImageKeyFrame().getTime(), 1e-6);
        assertNotNull(movie.getImageKeyFrame().getImage());
        assertEquals(0.5, f.mainPanel.getBody2DManipulationPanel().getBodyClickPanel().getBody2D().getTime(), 1e-6);

        // the movie window's button takes its frame to the main window's time
        SwingUtilities.invokeAndWait(() -> movie.setTime(0.3f));
        // The first button of the movie window sends the movie's time, 0.3, to the main slider.
        JButton toMain = Gui.find(movie.getContentPane(), JButton.class);
        SwingUtilities.invokeAndWait(toMain::doClick);
        assertEquals(0.3, f.mainPanel.getTimeSlider().getActiveTime(), 1e-6);

        // track on the movie's last frame: no next frame to track, so no keyframe is put
        display.BodyTraj traj = f.mainPanel.getBodyTrajManipulatePanel().getBodyTraj();
        // Counts the keyframes before tracking, to show that tracking from the last frame adds
        // none.
        int n = traj.getNumOfFrame();
        KeyFrameHistoryPanel keys = f.mainPanel.bframe.getKeyFrameHistoryPanel();
        SwingUtilities.invokeAndWait(() -> {
            // Sets the time to half of frameRate before the movie's length.
            keys.setCurrentFrame((float) (movie.getMovieLength() - movie.frameRate / 2));
            keys.trackButtonAction();
        });
        assertEquals(n, traj.getNumOfFrame());

        // Closing the movie window leaves the main window without one.
        SwingUtilities.invokeAndWait(f::deleteMovieFileOpenFrame);
        assertFalse(f.isMovieFileOpenFrame());
    }

    public void testDvWindowOpensFromTheMainWindow() throws Exception {
        MainFrame f = frame();
        // The DV window opens with a DV connection, and is closed through closeDVApp before
        // disposal.
        SwingUtilities.invokeAndWait(() -> new OpenDvListener(f).actionPerformed(null));
        assertTrue(f.dvapp.isShowing());
        assertTrue(util.DVControl.isConnected());
        SwingUtilities.invokeAndWait(() -> {
            f.dvapp.closeDVApp();
            f.dvapp.dispose();
        });
    }

    public void testConvertWritesTheOutputAndReportsAFailure() throws Exception {
        MainFrame f = frame();
        File in = new File("target/convert-in.avi"), out = new File("target/convert-out.avi");
        Gui.record(in, 300);
        out.delete();
        // Gui.convert fills in the conversion dialog; a successful run leaves an output file as
        // long as the input.
        SwingUtilities.invokeLater(() -> new ConvertListener(f).actionPerformed(null));
        Gui.convert(in, out);
        Gui.waitFor(() -> out.length() == in.length(), 10000);

        // A second run into a directory that does not exist brings up an error dialog, answered
        // OK, after which the DV connection is closed.
        SwingUtilities.invokeLater(() -> new ConvertListener(f).actionPerformed(null));
        Gui.convert(in, new File("target/no-such-dir/out.avi"));
        Gui.answer(JOptionPane.DEFAULT_OPTION, JOptionPane.OK_OPTION);
        Gui.waitFor(() -> !util.DVControl.isConnected(), 5000);
    }

    public void testManualTrackingWindowFollowsItsToggle() throws Exception {
        MainFrame f = frame();
        // Looks for the manual tracking window among all windows, waiting up to 1 s.
        ManualTrackingControlFrame mt = Gui.waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof ManualTrackingControlFrame) return (ManualTrackingControlFrame) w;
            }
            return null;
        }, 1000);
        // Each click of the track toggle button shows or hides that window in turn.
        SwingUtilities.invokeAndWait(f.mainPanel.m_trackToggleButton::doClick);
        assertTrue(mt.isShowing());
        SwingUtilities.invokeAndWait(f.mainPanel.m_trackToggleButton::doClick);
        assertFalse(mt.isShowing());
    }

    public void testOpenLoadsTheProjectSkeletonInto2DAndThe3DWindow() throws Exception {
        MainFrame f = frame();
        // Opens the project twice; the second opening replaces the first, leaving one top segment.
        openProject(f);
        // opened again, it takes the place of the first one
        core.SegmentPointTop top = openProject(f);
        assertEquals(1, core.SegmentPoint.getTopSegments().length);
        assertNotNull(top.findSegmentPoint("LeftKnee"));
        // The 2D click panel and the 3D window each hold a wrapper around this same core top.
        assertSame(top, f.mainPanel.getBody2DManipulationPanel().getBodyClickPanel().getTopPoint().getCoreTop());
        assertEquals(1, Frame3D.getInstance().getTopPoints().length);
        assertSame(top, Frame3D.getInstance().getTopPoints()[0].getCoreTop());
    }

    public void testDraggingAPointOfTheCoreSkeletonMovesItIn2DAnd3D() throws Exception {
        MainFrame f = frame();
        core.SegmentPointTop top = openProject(f);
        BodyClickPanel click = f.mainPanel.getBody2DManipulationPanel().getBodyClickPanel();
        // Sets time 0 and paints the 640×480 panel once, so the click coordinates below map as the
        // comment after this gives.
        SwingUtilities.invokeAndWait(() -> {
            f.mainPanel.getTimeSlider().setActiveTime(0.0, false);
            click.setSize(640, 480);
            click.paintImmediately(0, 0, 640, 480);
        });
        assertNotNull(click.getTopPoint());
        core.SegmentPoint knee = top.findSegmentPoint("LeftKnee");
        // (4, 18) in data is (324, 192) on the panel; up by two pixels bends the knee out of the picture plane
        Runnable bendTheKnee = () -> {
            // Presses, drags two pixels up and releases on the knee, all through the top point's
            // own handlers.
            click.getTopPoint()._mousePressed(new java.awt.event.MouseEvent(click, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 324, 192, 1, false));
            click.getTopPoint()._mouseDragged(new java.awt.event.MouseEvent(click, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0, 0, 324, 190, 1, false));
            click.getTopPoint()._mouseReleased(new java.awt.event.MouseEvent(click, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 324, 190, 1, false));
        };
        SwingUtilities.invokeAndWait(bendTheKnee);
        // The knee's 2D y goes from 18 to 20, and its 3D point leaves the picture plane by 8.
        assertEquals(20.0, knee.get2DKeyframePoint(0).y, 1e-9);
        assertEquals(8.0, Math.abs(knee.getCached3DPoint(0).z), 1e-9);

        // far: the bent knee goes behind the picture plane
        double z = knee.getCached3DPoint(0).z;
        // Picks item 1 when the knee is near and item 0 otherwise, which chooses the other side,
        // so the knee's 3D z changes sign.
        javax.swing.JPopupMenu nearFar = gui2d.PopUpSegmentPoint.getInstansce(click.getTopPoint());
        SwingUtilities.invokeAndWait(((javax.swing.JMenuItem) nearFar.getComponent(knee.get2DKeyframePoint(0).near ? 1 : 0))::doClick);
        assertEquals(-z, knee.getCached3DPoint(0).z, 1e-9);

        // the selected point fixed and its fix cancelled from the popup menu (near, far, fix, cancel fix, ...)
        javax.swing.JPopupMenu popup = gui2d.PopUpSegmentPoint.getInstansce(click.getTopPoint());
        // Item 2 makes the knee the top's fixed point at time 0.
        SwingUtilities.invokeAndWait(((javax.swing.JMenuItem) popup.getComponent(2))::doClick);
        assertSame(knee, top.getFixedPoint(0));
        // The menu is fetched again after that; its item 3 is then enabled, and clicking it clears
        // the fixed point.
        popup = gui2d.PopUpSegmentPoint.getInstansce(click.getTopPoint());
        assertTrue(((javax.swing.JMenuItem) popup.getComponent(3)).isEnabled());
        SwingUtilities.invokeAndWait(((javax.swing.JMenuItem) popup.getComponent(3))::doClick);
        assertNull(top.getFixedPoint(0));

        // reset body (main window) puts the skeleton's pose at this time back to its rest
        SwingUtilities.invokeAndWait(() -> f.resetBodyMenuItem_actionPerformed(null));
        // Reset puts the knee back at y 18, in the picture plane.
        assertEquals(18.0, knee.get2DKeyframePoint(0).y, 1e-9);
        assertEquals(0.0, knee.getCached3DPoint(0).z, 1e-9);

        // a pose put at 0.5 and its keyframe deleted: no 2D or 3D key of it stays
        SwingUtilities.invokeAndWait(() -> {
            // The knee is bent again at time 0.5, which adds a translation key at that time.
            f.mainPanel.getTimeSlider().setActiveTime(0.5, false);
            bendTheKnee.run();
        });
        assertNotNull(top.getTransX().getPoint(0.5));
        // Deleting the keyframe removes both the knee's 2D key and the top's translation key at
        // 0.5.
        SwingUtilities.invokeAndWait(click.getTopPoint()::deleteKeyframe);
        assertNull(knee.get2DKeyframePoint(0.5));
        assertNull(top.getTransX().getPoint(0.5));

        // the time slider marks the skeleton's keyframes (0 and 1) and steps between them
        gui2d.TimeSlider slider = f.mainPanel.getTimeSlider();
        // Paints the slider before stepping; from 0.2 the next key is 1, and from 0.8 the previous
        // key is 0.
        SwingUtilities.invokeAndWait(() -> {
            slider.setActiveTime(0.2, false);
            slider.paintImmediately(0, 0, slider.getWidth(), slider.getHeight());
            slider.selectNextFrame();
        });
        assertEquals(1.0, slider.getActiveTime(), 1e-9);
        SwingUtilities.invokeAndWait(() -> {
            slider.setActiveTime(0.8, false);
            slider.selectPrevFrame();
        });
        assertEquals(0.0, slider.getActiveTime(), 1e-9);
        // played, or stepped, from just before its end without looping: it stops at the end, showing play
        OptionParameters options = f.mainPanel.getOptionParameters();
        // Looping is turned off for this check and restored afterwards.
        boolean loop = options.isAnimationLoop();
        options.setAnimationLoop(false);
        // Clicks every sibling of the named PlayButton whose class is PlayButton, starting 0.02
        // before the end. Playback is over once its icon is back to the one it had, and the time
        // must not pass the end.
        for (java.awt.Component c : Gui.named(slider, "PlayButton").getParent().getComponents()) {
            if (!c.getClass().getSimpleName().equals("PlayButton")) continue;
            JButton play = (JButton) c;
            javax.swing.Icon off = play.getIcon();
            SwingUtilities.invokeAndWait(() -> {
                slider.setActiveTime(slider.getEndTime() - 0.02, false);
                play.doClick();
            });
            Gui.waitFor(() -> play.getIcon() == off, 5000);
            assertTrue(slider.getActiveTime() <= slider.getEndTime());
        }
        options.setAnimationLoop(loop);
        // Removes the skeleton, so later tests start without it.
        core.SegmentPoint.clearTopSegments();
    }

    public void testBodyManagerOpensOnTheCoreSkeletonAndSetsTheKeysFrom3D() throws Exception {
        MainFrame f = frame();
        core.SegmentPointTop top = openProject(f);
        BodyManagerFrame manager = f.mainPanel.getBodyManagerFrame();
        SwingUtilities.invokeAndWait(() -> new BodyManagerListener(f).actionPerformed(null));
        assertTrue(manager.isShowing());
        // The height field shows the body height rounded to one place; a height of 158.04 becomes
        // round(1580.4) / 10.0 = 158.0.
        assertEquals(String.valueOf(Math.round(top.getHeight() * 10) / 10.0), manager.heightField.getText());

        // a limb end found on the front view and dragged lengthens the body; the height field then scales it
        javax.swing.event.MouseInputAdapter mouse = manager.refBodyManagerControl.getMouseAdapter();
        BodyManagerPanel front = manager.getBodyPanelFront();
        double height = top.getHeight();
        java.awt.Point hit = null;
        // Scans the front view from the bottom in 3-pixel steps. The height field is emptied
        // before each click, and a click that finds a point fills it again, which ends the scan.
        for (int y = front.getHeight() - 1; hit == null && y >= 0; y -= 3) {
            for (int x = 0; hit == null && x < front.getWidth(); x += 3) {
                java.awt.Point p = new java.awt.Point(x, y);
                SwingUtilities.invokeAndWait(() -> {
                    manager.heightField.setText("");
                    mouse.mousePressed(new java.awt.event.MouseEvent(front, 0, 0, 0, p.x, p.y, 1, false));
                    mouse.mouseReleased(new java.awt.event.MouseEvent(front, 0, 0, 0, p.x, p.y, 1, false));
                });
                hit = manager.heightField.getText().isEmpty() ? null : p;
            }
        }
        assertNotNull(hit);
        java.awt.Point from = hit;
        // Dragging the found point 40 pixels down makes the body taller.
        SwingUtilities.invokeAndWait(() -> {
            mouse.mousePressed(new java.awt.event.MouseEvent(front, 0, 0, 0, from.x, from.y, 1, false));
            mouse.mouseDragged(new java.awt.event.MouseEvent(front, 0, 0, 0, from.x, from.y + 40, 1, false));
            mouse.mouseReleased(new java.awt.event.MouseEvent(front, 0, 0, 0, from.x, from.y + 40, 1, false));
        });
        assertTrue(top.getHeight() > height);
        // Typing 150 and firing the field's action sets the height to exactly 150.
        SwingUtilities.invokeAndWait(() -> {
            manager.heightField.setText("150");
            manager.actionPerformed(new java.awt.event.ActionEvent(manager.heightField, 0, ""));
        });
        assertEquals(150, top.getHeight(), 1e-6);

        // a movie frame taken into the body manager as its background
        File avi = new File("target/manager-movie.avi");
        // A recorded movie is opened from the manager; the movie window's button then makes its
        // frame at 0.2 the front view's background, as the same image object.
        Gui.record(avi, 500);
        SwingUtilities.invokeLater(() -> manager.openMovieMenuItem_actionPerformed(null));
        Gui.choose(avi);
        MovieFileOpenFrame movie = Gui.waitFor(() -> Gui.window(MovieFileOpenFrame.class), 20000);
        SwingUtilities.invokeAndWait(() -> movie.setTime(0.2f));
        SwingUtilities.invokeAndWait(Gui.find(movie.getContentPane(), JButton.class)::doClick);
        assertSame(movie.getImageKeyFrame().getImage(), manager.getBodyPanelFront().getBackgroundImage());
        SwingUtilities.invokeAndWait(movie::dispose);

        // Sets the 2D x of the knee end at keyframe 1 to 99; the set button closes the manager and
        // puts that 2D key back on the cached 3D point.
        core.SegmentPoint knee = top.findSegmentPoint("LeftKnee_End");
        knee.get2DKeyframePoint(1).x = 99;
        SwingUtilities.invokeAndWait(manager.setButton::doClick);
        assertFalse(manager.isShowing());
        assertEquals(knee.getCached3DPoint(1).x, knee.get2DKeyframePoint(1).x, 1e-9);
        // Resets the 3D window's points and clears the skeleton for later tests.
        SwingUtilities.invokeAndWait(() -> Frame3D.getInstance().resetSegmentPoint3D());
        core.SegmentPoint.clearTopSegments();
    }

    public void testBvhKeyframeCountDialogSetsTheCount() throws Exception {
        MainFrame f = frame();
        // The dialog is modal, so it is opened through invokeLater and filled in from here.
        SwingUtilities.invokeLater(() -> f.bvhKeyframeNumItem_actionPerformed(null));
        SetBVHKeyframeNumDialog dialog = Gui.waitFor(() -> Gui.window(SetBVHKeyframeNumDialog.class), 10000);
        JTextField field = Gui.find(dialog, JTextField.class);
        JButton ok = Gui.find(dialog, JButton.class);
        SwingUtilities.invokeAndWait(() -> {
            field.setText("42");
            ok.doClick();
        });
        // OK stores 42 as the BVH keyframe count.
        assertEquals(42, Environment.getNumOfBVHKeyframe());
    }

    public void testPhoenicsDataFileChosenWithoutAnExtension() throws Exception {
        MainFrame f = frame();
        // Opens the dialog with at least three keyframes loaded.
        motion(f, 3);
        SwingUtilities.invokeLater(() -> new PhoenicsListener(f).actionPerformed(null));
        PhoenicsSettingDialog dialog = Gui.waitFor(() -> Gui.window(PhoenicsSettingDialog.class), 10000);
        // The data file is chosen without an extension, and the dialog keeps its absolute path
        // exactly as given.
        SwingUtilities.invokeLater(dialog.fileButton1::doClick);
        File dat = new File("target/phoenics");
        Gui.choose(dat);
        Gui.waitFor(() -> dat.getAbsolutePath().equals(dialog.getDATPath()) ? dialog : null, 10000);
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    public void testOptionsAreSavedAndReadBack() throws Exception {
        MainFrame f = frame();
        OptionParameters options = f.mainPanel.getOptionParameters();
        // no option file could be read at the start: each option has its default
        assertEquals(ParamConf.DEFAULT_TIME_BETWEEN_KEY_FRAME, options.getTimeBetweenKeyFrame(), 0);
        options.setAviFrameRate(12);
        SwingUtilities.invokeLater(() -> f.optionSettingMenuItem_actionPerformed(null));
        // Waits for a dialog with a button in its south area, and takes the first such button as
        // OK.
        JButton ok = Gui.waitFor(() -> {
            javax.swing.JDialog d = Gui.window(javax.swing.JDialog.class);
            if (d == null) return null;
            java.awt.Container content = d.getContentPane();
            java.awt.Component south = ((java.awt.BorderLayout) content.getLayout()).getLayoutComponent(java.awt.BorderLayout.SOUTH);
            return south == null ? null : Gui.find((java.awt.Container) south, JButton.class);
        }, 10000);
        SwingUtilities.invokeAndWait(ok::doClick);
        // written over the install path (the option file's name is hidden); the base character,
        // also hidden, is written empty, so the line cannot be read back whole
        java.util.List<String> saved = Gui.waitFor(() -> {
            // The option file is written over HOME; waiting for a single line tells the new file
            // apart from the BVH copy that was there before.
            try {
                java.util.List<String> lines = Files.readAllLines(HOME.toPath());
                return lines.size() == 1 ? lines : null;
            } catch (java.io.IOException e) {
                return null;
            }
        }, 10000);
        // The second space-separated field holds the frame rate, set to 12 above.
        assertEquals("12", saved.get(0).split(" ")[1]);
    }

    public void testExtraModeShowsTheIkMenuOfThe3DWindowAndNormalModeHidesIt() throws Exception {
        MainFrame f = frame();
        motion(f, 2); // Extra mode needs a motion longer than one instant
        javax.swing.JMenuBar bar = Frame3D.getInstance().getJMenuBar();
        // Counts the 3D window's menus that are visible.
        java.util.function.IntSupplier shown = () -> (int) java.util.Arrays.stream(bar.getComponents()).filter(java.awt.Component::isVisible).count();
        // The Extra item shows an OK/Cancel warning, so it is clicked through invokeLater and the
        // warning's first option is chosen.
        SwingUtilities.invokeLater(f.extraItem::doClick);
        JOptionPane warning = Gui.waitFor(() -> Gui.optionPane(JOptionPane.OK_CANCEL_OPTION), 10000);
        SwingUtilities.invokeAndWait(() -> warning.setValue(warning.getOptions()[0]));
        Gui.waitFor(() -> Environment.mode == Environment.EXTRA_MODE, 10000);
        int extra = shown.getAsInt();
        // Back in normal mode, one menu fewer is visible.
        SwingUtilities.invokeAndWait(f.normalItem::doClick);
        assertEquals(Environment.NORMAL_MODE, Environment.mode);
        assertEquals(extra - 1, shown.getAsInt());
    }

    public void testTheMeasureDraggedOnThe2DPanelGoesBackWithResetMeasure() throws Exception {
        MainFrame f = frame();
        BodyClickPanel click = f.mainPanel.getBody2DManipulationPanel().getBodyClickPanel();
        // Resets the measure first, so start is the position that reset gives.
        SwingUtilities.invokeAndWait(() -> new ResetMeasureListener(f).actionPerformed(null));
        java.awt.Point start = click.infoScaleBar.currentPos();
        java.util.function.BiConsumer<Integer, java.awt.Point> mouse = (id, p) -> click.dispatchEvent(
                new java.awt.event.MouseEvent(click, id, 0, java.awt.event.InputEvent.BUTTON1_MASK, p.x, p.y, 1, false));
        SwingUtilities.invokeAndWait(() -> {
            // Presses one pixel inside the start, drags by (30, 40) and releases, so the scale bar
            // moves by the drag.
            mouse.accept(java.awt.event.MouseEvent.MOUSE_PRESSED, new java.awt.Point(start.x + 1, start.y + 1));
            mouse.accept(java.awt.event.MouseEvent.MOUSE_DRAGGED, new java.awt.Point(start.x + 31, start.y + 41));
            mouse.accept(java.awt.event.MouseEvent.MOUSE_RELEASED, new java.awt.Point(start.x + 31, start.y + 41));
        });
        assertEquals(new java.awt.Point(start.x + 30, start.y + 40), click.infoScaleBar.currentPos());
        // Reset measure brings the scale bar back to start.
        SwingUtilities.invokeAndWait(() -> new ResetMeasureListener(f).actionPerformed(null));
        assertEquals(start, click.infoScaleBar.currentPos());
    }

    public void testSegmentPositionsLoadedFromAKvhFile() throws Exception {
        MainFrame f = frame();
        core.SegmentPointTop top = openProject(f);
        // Takes the hierarchy part of the example BVH, before MOTION, changes its first offset of
        // 0 10 to 0 12, and saves the result as a .kvh file.
        String bvh = new String(Files.readAllBytes(new File("example/body.bvh").toPath()));
        File kvh = new File("target/longer-chest.kvh");
        Files.write(kvh.toPath(), bvh.substring(0, bvh.indexOf("MOTION")).replaceFirst("OFFSET 0.00 10.00", "OFFSET 0.00 12.00").getBytes());
        SwingUtilities.invokeLater(() -> new LoadSegmentKvhListener(f).actionPerformed(null));
        Gui.choose(kvh);
        // Loading the file sets Chest's offset y to 12, and Neck's offset is then 18.
        Gui.waitFor(() -> top.findSegmentPoint("Chest").getRelpos().y == 12, 10000);
        assertEquals(18.0, top.findSegmentPoint("Neck").getRelpos().y, 0);
        core.SegmentPoint.clearTopSegments();
    }

    public void testMoveHandAndThe3DWindowToggle() throws Exception {
        MainFrame f = frame();
        // moveHand flips IK's fit-hand flag, and the 3D window listener flips whether Frame3D is
        // showing.
        boolean before = IK.getFitHand();
        f.moveHand_actionPerformed(null);
        assertEquals(!before, IK.getFitHand());
        boolean showing = Frame3D.getInstance().isShowing();
        SwingUtilities.invokeAndWait(() -> new PolygonFrameListener(f).actionPerformed(null));
        assertEquals(!showing, Frame3D.getInstance().isShowing());
    }

    public void testExitAnsweredNoKeepsTheWindow() throws Exception {
        MainFrame f = frame();
        // The exit confirmation is answered NO through Gui; after a short pause the window is
        // still displayable.
        SwingUtilities.invokeLater(() -> f.terminateMenuItem_actionPerformed(null));
        Gui.answer(JOptionPane.NO_OPTION);
        Thread.sleep(300);
        assertTrue(f.isDisplayable());
    }
}
