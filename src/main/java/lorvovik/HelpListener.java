/*
 * Shows the main frame's helpCmd component whenever the help action fires.
 */
package lorvovik;

class HelpListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    HelpListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
    	owner.helpCmd.show();
    }
}
