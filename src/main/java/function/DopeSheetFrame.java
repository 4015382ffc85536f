/*
 * Keeps a single dope-sheet window, created on the first request with a DopeSheetPanel and placed
 * on the right of the screen.
 */
package function;

import java.awt.Dimension;
import java.awt.Toolkit;

public class DopeSheetFrame extends AnimationEditorFrame {
	private static DopeSheetFrame mainFrame = null;

	public static synchronized DopeSheetFrame getInstance() {
		if (mainFrame == null) {
			mainFrame = new DopeSheetFrame();
			mainFrame.init(new DopeSheetPanel());
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// On a 1920×1080 screen this gives a 768×540 frame at (1152, 510).
			mainFrame.setSize(new Dimension(d.width * 2 / 5, d.height / 2));
			mainFrame.setLocation(d.width * 3 / 5, (d.height / 2 - 30));
		}
		return mainFrame;
	}

}
