package gui2d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 今のキーフレームの固定点を外す */
class cancelFixAction implements ActionListener {
    private final PopUpSegmentPoint owner;

    cancelFixAction(PopUpSegmentPoint owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ae) {
        double activeTime = owner.top.getTime();
        SegmentPoint2D[] points = SegmentPoint2D.getSelectedSegmentPoints();
        if (points.length != 1) return;
        points[0].setFixed(activeTime, false);
        points[0].getTop().setIsUpdated(true);
        owner.top.update(activeTime);
    }
}
