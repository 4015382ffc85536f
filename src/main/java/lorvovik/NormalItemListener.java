/*
 * When the normal-mode item becomes selected, clears the extra-mode item, sets Environment.mode to
 * NORMAL_MODE and applies it through changeNormalExtraMode; deselection does nothing.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NormalItemListener implements ActionListener {
	private final MainFrame owner;

	NormalItemListener(MainFrame owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent ae) {
		boolean selected = owner.normalItem.isSelected();
		if (!selected)
			return;
		owner.extraItem.setSelected(false);
		Environment.mode = Environment.NORMAL_MODE;
		owner.changeNormalExtraMode();
	}
}
