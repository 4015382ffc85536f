/*
 * Forwards the save-BVH2 menu action, with its event, to the main frame's
 * saveBVH2_actionPerformed.
 */
package lorvovik;

class SaveBvh2Listener implements java.awt.event.ActionListener
{
    private final MainFrame owner;
    SaveBvh2Listener( MainFrame owner )
    {
        this.owner = owner;
    }

    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.saveBVH2_actionPerformed(e);
    }
}
