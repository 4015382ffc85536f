/*
 * Copies the loop check box's selected state into OptionParameters each time the user toggles it,
 * so params follows the box.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoopToggleListener implements ActionListener {

    private final VariousParamSettingPanel panel;

    LoopToggleListener(VariousParamSettingPanel panel) {
        this.panel = panel;
    }

    /** actionPerformed.
     * @param e un ActionEvent.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        panel.params.setAnimationLoop(panel.animationLoopCheckBox.isSelected());
    }
}
