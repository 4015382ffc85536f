/*
 * Delegates the reset menu action, with its event, to resetMenuItem_actionPerformed on the owning
 * main frame.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetListener implements ActionListener {
	private final MainFrame owner;

	ResetListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.resetMenuItem_actionPerformed(event);
	}
}
