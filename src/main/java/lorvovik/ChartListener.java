/*
 * Passes the chart menu action and its event straight to the owning main frame's chart handler.
 */
package lorvovik;

class ChartListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    ChartListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.chart_actionPerformed(e);
    }


}
