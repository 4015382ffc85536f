/*
 * Hands the reset-measure menu action and its event to resetMeasureMenuItem_actionPerformed on the
 * main frame.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetMeasureListener implements ActionListener {
	private final MainFrame owner;

	ResetMeasureListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.resetMeasureMenuItem_actionPerformed(event);
	}
}
