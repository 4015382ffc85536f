/*
 * Calls the main frame's openTrj on each action; the event itself is not passed on.
 */
package lorvovik;

class OpenTrjListener implements java.awt.event.ActionListener
{

    private final MainFrame owner;

    OpenTrjListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.openTrj();
    }
}
