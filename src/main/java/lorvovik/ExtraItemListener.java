/*
 * Handles selection of the extra-mode menu item, and ignores deselection. If the body trajectory's
 * t0() equals tf(), an error dialog appears and the selection reverts to the normal item.
 * Otherwise a warning dialog with two bundle-text buttons asks for confirmation. OK sets
 * Environment.mode to EXTRA_MODE and calls changeNormalExtraMode; any other outcome restores the
 * normal item.
 */
package lorvovik;

import display.BodyTraj;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import util.Resources;

class ExtraItemListener implements ActionListener {
	private final MainFrame owner;

	ExtraItemListener(MainFrame owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent ae) {
		// Single-pass loop: break goes on to the confirmation dialog, and return ends the action.
		for (;;) {
			if (!owner.extraItem.isSelected())
				return;
			final BodyTraj trj = owner.mainPanel.getBodyTrajManipulatePanel()
					.getBodyTraj();
			if (trj.t0() != trj.tf())
				break;
			JOptionPane.showMessageDialog(owner.mainFrame, Resources.textBundle.getString(unscramble(""
							)), Resources.textBundle.getString(unscramble(
							""
									)), JOptionPane.ERROR_MESSAGE);
			// Both items are reset so the menu matches the mode, which this path does not change.
			owner.extraItem.setSelected(false);
			owner.normalItem.setSelected(true);
			return;
		}
		final Object[] options = new Object[] {
				Resources.textBundle.getString(unscramble(
						""
							)),
				Resources.textBundle.getString(unscramble(
						""
							)) };
		final int retFlag = JOptionPane.showOptionDialog(owner.mainFrame,
				Resources.textBundle.getString(unscramble(
						""
								)), Resources.textBundle.getString(unscramble(
						""
								)), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);

		// With custom options, showOptionDialog returns the chosen index, so the first button
		// (index 0) matches OK_OPTION. The second button, or closing the dialog, counts as cancel.
		if (retFlag != JOptionPane.OK_OPTION) {
			owner.normalItem.setSelected(true);
			owner.extraItem.setSelected(false);
		} else {
			owner.normalItem.setSelected(false);
			Environment.mode = Environment.EXTRA_MODE;
			owner.changeNormalExtraMode();
		}
	}

	// Reverses the XOR scrambling of the resource key strings.
	private static String unscramble(final String enscrambled) {
		final char[] cArr = enscrambled.toCharArray();
		int idx = 0;
		while (idx < cArr.length) {
			cArr[idx] = (char) (cArr[idx] ^ keyAt(idx));
			idx++;
		}
		return new String(cArr);
	}

	// XOR key, cycling every five characters.
	private static int keyAt(final int index) {
		// Example: index 6 gives 6 % 5 = 1, key 20.
		switch (index % 5) {
		case 0:
			return 29;
		case 1:
			return 20;
		case 2:
			return 34;
		case 3:
			return 28;
		default:
			return 44;
		}
	}

}
