/*
 * Toggles the body manager window from a menu action: if it is showing it is hidden, otherwise it
 * is shown.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BodyManagerListener implements ActionListener {
	private final MainFrame owner;

	BodyManagerListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		// The loop body runs only once, because both return and break leave it.
		for (;;) {
			final BodyManagerFrame bmf = owner.mainPanel.getBodyManagerFrame();
			if (bmf.isShowing()) {
				bmf.hide();
				return;
			}
			bmf.show();
			break;
		}
	}
}
