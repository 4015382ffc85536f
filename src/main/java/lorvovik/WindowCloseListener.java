/*
 * Reacts to window closing by calling the main frame's processSystemTerminate; other window events
 * keep WindowAdapter's empty defaults.
 */
package lorvovik;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
    private final MainFrame owner;

    WindowCloseListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void windowClosing( WindowEvent event )
    {
        owner.processSystemTerminate();
    }
}
