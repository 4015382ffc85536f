/*
 * Menu handler that marks every selected point as far at the top's current time, flags each
 * point's top as updated, then refreshes the owner's top once at that time.
 */
package gui2d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import util.LorvovikPoint;

class FarAction implements ActionListener {
    private final PopUpSegmentPoint owner;

    FarAction(PopUpSegmentPoint owner){
        this.owner = owner;
    }
    public void actionPerformed(ActionEvent ae){
        // The time is read once before the loop, so every point is set at the same instant.
        double activeTime = owner.top.getTime();
        synchronized(SegmentPoint2D.selectedPoints){
            for(final Iterator<SegmentPoint2D> i = SegmentPoint2D.selectedPoints.iterator(); i.hasNext(); ){
            final SegmentPoint2D sp = i.next();
            sp.setNearFar(activeTime, LorvovikPoint.FAR);
            sp.getTop().setIsUpdated(true);
        }
        }
        // The refresh runs once, after the lock is released.
        owner.top.update(activeTime);
    }
}
