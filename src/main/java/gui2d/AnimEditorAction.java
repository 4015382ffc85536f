/*
 * Menu handler that adds each selected point to the animation editor, and stops with a dialog at
 * the first point that has no keyframe at index 1.
 */
package gui2d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import util.Utils;

class AnimEditorAction implements ActionListener {
    private final PopUpSegmentPoint owner;

    AnimEditorAction(PopUpSegmentPoint owner){
        this.owner = owner;
    }
    public void actionPerformed(ActionEvent ae){
        owner.top.getTime();

	// The loop holds the selection set's lock, so other code that also locks the set cannot change
	// it during the loop.
	synchronized(SegmentPoint2D.selectedPoints){
		for(java.util.Iterator<SegmentPoint2D> it = SegmentPoint2D.selectedPoints.iterator(); it.hasNext();) {
                SegmentPoint2D sp = it.next();

                // Points added before a failing point stay added, and the points after it are
                // skipped.
                if(sp.getCorePoint().get2DKeyframePointByIndex(1) != null){
                    sp.addToAnimEditor();
                }else{
			Utils.showMoreThan2frameDialog();
			break;
		}
        }
	}
    }
}
