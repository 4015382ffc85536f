/*
 * Sends the new-menu-item action and its event to the main frame's newMenuItem_actionPerformed
 * handler for processing.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewMenuItemListener implements ActionListener {
	private final MainFrame owner;

	NewMenuItemListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.newMenuItem_actionPerformed(event);
	}
}
