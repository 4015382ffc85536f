/*
 * Sets the first top segment's body type, then has the first top 3D point of the polygon body's
 * frame update its body scale.
 */
package lorvovik;

import core.SegmentPoint;

class BodyTypeEmptyListener implements java.awt.event.ActionListener
{
    private final MainFrame owner;

    BodyTypeEmptyListener( MainFrame owner )
    {
        this.owner = owner;
    }
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        SegmentPoint[] sp = SegmentPoint.getTopSegments();
        sp[0].setBodyType("");
        display.Frame3D f = owner.mainPanel.getBodyTrajManipulatePanel().getPolygonBody().getFrame3D();
        gui3d.SegmentPointTop3D _sp[] = f.getTopPoints();
        // This runs after setBodyType, so the scale refresh follows the type change.
        _sp[0].updateBodyScale();
    }
}
