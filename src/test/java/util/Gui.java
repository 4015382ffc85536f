package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: waits for windows and components, answers dialogs, writes the registry file. */
public final class Gui {

    private Gui() {
    }

    public static <T> T waitFor(Supplier<T> s, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            T t = s.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static <T extends Window> T window(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    public static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T t = find((Container) c, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** the first component whose class has this simple name */
    public static Component named(Container root, String simpleName) {
        for (Component c : root.getComponents()) {
            if (c.getClass().getSimpleName().equals(simpleName)) {
                return c;
            }
            if (c instanceof Container) {
                Component t = named((Container) c, simpleName);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** the first showing option pane of that option type (a question, or a message: DEFAULT_OPTION) */
    public static JOptionPane optionPane(int optionType) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                JOptionPane p = find(w, JOptionPane.class);
                if (p != null && p.getOptionType() == optionType) {
                    return p;
                }
            }
        }
        return null;
    }

    /** answers the next yes/no question with the value */
    public static void answer(Object value) throws Exception {
        answer(JOptionPane.YES_NO_OPTION, value);
    }

    /** answers the next option pane of that option type with the value */
    public static void answer(int optionType, Object value) throws Exception {
        JOptionPane p = waitFor(() -> optionPane(optionType), 10000);
        SwingUtilities.invokeAndWait(() -> p.setValue(value));
    }

    /** answers the next file chooser with the file */
    public static void choose(File file) throws Exception {
        javax.swing.JFileChooser chooser = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                javax.swing.JFileChooser c = w.isShowing() ? find(w, javax.swing.JFileChooser.class) : null;
                if (c != null) {
                    return c;
                }
            }
            return null;
        }, 10000);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** fills the next in/out dialog and presses its OK button */
    public static void convert(File in, File out) throws Exception {
        InOutSelectDialog d = waitFor(() -> window(InOutSelectDialog.class), 10000);
        SwingUtilities.invokeAndWait(() -> {
            d.inField.setText(in.getPath());
            d.outField.setText(out.getPath());
            d.okButton.doClick();
        });
    }

    /** a movie recorded for that long by the DV stand-in: an uncompressed AVI of 10 frames a second */
    public static void record(File movie, long millis) throws Exception {
        DVControl.startRec(movie.getPath());
        Thread.sleep(millis);
        DVControl.stopRec();
    }

    /** the registry file of the native stand-in (LORVOVIK_REGISTRY), holding the install folder */
    public static void registry(File home) throws IOException {
        try (FileWriter w = new FileWriter(System.getenv("LORVOVIK_REGISTRY"))) {
            w.write("-2147483646\t\t\t" + home.getAbsolutePath() + "\n");
        }
    }
}
