package lorvovik;

class ExportLwsListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    ExportLwsListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.exportLWS_actionPerformed(e);
    }
}
