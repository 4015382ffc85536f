/*
 * Marks the one selected segment point as fixed at the owner's current time, flags its top as
 * updated and redraws the owner at that time.
 */
package gui2d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 選ばれた点を、今のキーフレームの固定点にする */
class fixAction implements ActionListener {
    private final PopUpSegmentPoint owner;

    fixAction(PopUpSegmentPoint owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ae) {
        double activeTime = owner.top.getTime();
        SegmentPoint2D[] points = SegmentPoint2D.getSelectedSegmentPoints();
        // With no selection, or with several selected points, nothing changes.
        if (points.length != 1) return;
        points[0].setFixed(activeTime, true);
        points[0].getTop().setIsUpdated(true);
        owner.top.update(activeTime);
    }
}
