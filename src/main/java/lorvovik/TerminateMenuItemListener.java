/*
 * Relays the terminate menu item's action and its event to terminateMenuItem_actionPerformed on
 * the main frame that owns it.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TerminateMenuItemListener implements ActionListener
{
    private final MainFrame owner;

    TerminateMenuItemListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(ActionEvent e)
    {
        owner.terminateMenuItem_actionPerformed(e);
    }
}
