/*
 * Hands the load-BVH-motion menu action and its event to the main frame's
 * loadBVHMotion_actionPerformed.
 */
package lorvovik;

class LoadBvhListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    LoadBvhListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.loadBVHMotion_actionPerformed(e);
    }
}
