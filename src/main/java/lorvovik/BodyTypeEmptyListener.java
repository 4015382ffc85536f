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
        PolygonBodyFrame f = owner.mainPanel.getBodyTrajManipulatePanel().getPolygonBody().getFrame3D();
        SegmentPoint _sp[] = f.getTopPoints();
        _sp[0].updateBodyScale();
    }
}
