/*
 * Passes the reset-body menu action and its event to the main frame's
 * resetBodyMenuItem_actionPerformed handler.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetBodyListener implements ActionListener {
	private final MainFrame owner;

	ResetBodyListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.resetBodyMenuItem_actionPerformed(event);
	}
}
