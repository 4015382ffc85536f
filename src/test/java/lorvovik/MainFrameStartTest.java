package lorvovik;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;
import util.Gui;
import util.LoginDialog;

public class MainFrameStartTest extends TestCase {

    public void testStartRunsTheLicenceCheckThenOpensTheMainWindowAsDemo() throws Exception {
        File home = new File("target/home.bvh");
        java.nio.file.Files.copy(new File("example/body.bvh").toPath(), home.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Gui.registry(home);
        Thread start = new Thread(() -> MainFrame.main(new String[0]));
        start.start();

        LoginDialog login = Gui.waitFor(() -> Gui.window(LoginDialog.class), 30000);
        JButton cancel = (JButton) Gui.waitFor(() -> Gui.named(login, "CancelButton"), 5000);
        SwingUtilities.invokeLater(cancel::doClick);
        Gui.answer(JOptionPane.YES_OPTION);

        MainFrame frame = Gui.waitFor(() -> Gui.window(MainFrame.class), 60000);
        assertTrue(Environment.demo);
        assertFalse(Environment.registered || Environment.trial);
        assertEquals(home.getAbsolutePath(), Environment.LORVOVIK_HOME);
        assertNotNull(frame.getJMenuBar());
        assertSame(frame.getMainPanel(), frame.mainPanel);
        frame.dispose();
    }
}
