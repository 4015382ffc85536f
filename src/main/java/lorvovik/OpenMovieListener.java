/*
 * Forwards the open-movie menu action, passing its event, to openMovieMenuItem_actionPerformed on
 * the main frame.
 */
package lorvovik;

class OpenMovieListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    OpenMovieListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        owner.openMovieMenuItem_actionPerformed( e );
    }
}
