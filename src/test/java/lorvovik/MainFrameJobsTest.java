package lorvovik;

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
import util.Resources;

/** The main window's jobs, behind the licence check (the window is made directly). */
public class MainFrameJobsTest extends TestCase {

    static MainFrame frame;

    static MainFrame frame() throws Exception {
        if (frame == null) {
            File home = new File("target/jobs-home.bvh");
            Files.copy(new File("example/body.bvh").toPath(), home.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Resources.setTextResource(Environment.lang);
            Environment.setLorvovikHome(home.getAbsolutePath());
            SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
        }
        return frame;
    }

    public void testLoadBvhMotionImportsItsFramesAsKeyframes() throws Exception {
        MainFrame f = frame();
        SwingUtilities.invokeLater(() -> f.loadBVHMotion_actionPerformed(null));
        Gui.choose(new File("example/body.bvh"));
        Gui.waitFor(() -> f.mainPanel.getBodyTrajManipulatePanel().getBodyTraj().getNumOfFrame() >= 3, 20000);
        assertEquals(1.0f, f.mainPanel.getBodyTrajManipulatePanel().getBodyTraj().tf(), 1e-6f);
    }

    public void testBvhKeyframeCountDialogSetsTheCount() throws Exception {
        MainFrame f = frame();
        SwingUtilities.invokeLater(() -> f.bvhKeyframeNumItem_actionPerformed(null));
        SetBVHKeyframeNumDialog dialog = Gui.waitFor(() -> Gui.window(SetBVHKeyframeNumDialog.class), 10000);
        JTextField field = Gui.find(dialog, JTextField.class);
        JButton ok = Gui.find(dialog, JButton.class);
        SwingUtilities.invokeAndWait(() -> {
            field.setText("42");
            ok.doClick();
        });
        assertEquals(42, Environment.getNumOfBVHKeyframe());
    }

    public void testOptionsAreSavedAndReadBack() throws Exception {
        MainFrame f = frame();
        OptionParameters options = f.mainPanel.getOptionParameters();
        options.setAviFrameRate(12);
        SwingUtilities.invokeLater(() -> f.optionSettingMenuItem_actionPerformed(null));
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
            try {
                java.util.List<String> lines = Files.readAllLines(new File("target/jobs-home.bvh").toPath());
                return lines.size() == 1 ? lines : null;
            } catch (java.io.IOException e) {
                return null;
            }
        }, 10000);
        assertEquals("12", saved.get(0).split(" ")[1]);
    }

    public void testMoveHandAndThe3DWindowToggle() throws Exception {
        MainFrame f = frame();
        boolean before = IK.getFitHand();
        f.moveHand_actionPerformed(null);
        assertEquals(!before, IK.getFitHand());
        boolean showing = Frame3D.getInstance().isShowing();
        SwingUtilities.invokeAndWait(() -> new PolygonFrameListener(f).actionPerformed(null));
        assertEquals(!showing, Frame3D.getInstance().isShowing());
    }

    public void testExitAnsweredNoKeepsTheWindow() throws Exception {
        MainFrame f = frame();
        SwingUtilities.invokeLater(() -> f.terminateMenuItem_actionPerformed(null));
        Gui.answer(JOptionPane.NO_OPTION);
        Thread.sleep(300);
        assertTrue(f.isDisplayable());
    }
}
