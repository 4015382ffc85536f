/*
 * Routes the move-hand menu action, with its event, to moveHand_actionPerformed on the owning main
 * frame.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MoveHandListener implements ActionListener {
	private final MainFrame owner;

	MoveHandListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.moveHand_actionPerformed(event);
	}
}
