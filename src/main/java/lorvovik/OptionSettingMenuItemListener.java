/*
 * Relays the option-setting menu action and its event to optionSettingMenuItem_actionPerformed on
 * the owning main frame.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionSettingMenuItemListener implements ActionListener {
	private final MainFrame owner;

	OptionSettingMenuItemListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.optionSettingMenuItem_actionPerformed(event);
	}
}
