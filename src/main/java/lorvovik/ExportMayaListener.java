package lorvovik;

class ExportMayaListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    ExportMayaListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.exportMaya_actionPerformed(e);
    }
}
