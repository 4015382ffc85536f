/*
 * Handles the popup action that makes the selected segment the root fit, then recalculates,
 * repaints and logs the selected segment.
 */
package lorvovik;

import display.Body2D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import util.Logger;

class BodyClickPanel$3 implements ActionListener {
	private final BodyClickPanel outer;
	BodyClickPanel$3(BodyClickPanel outer) {
		this.outer = outer;
	}
	@Override public void actionPerformed(ActionEvent e) {
		try {
			// Manual track mode calls switchRootFit(true) and returns before any recalculation.
			if (outer.myMouseInputAdapter.getIsManualTrackMode()) {
				outer.switchRootFit(true);
				return;
			}
			final Body2D body2D = outer.body2DManager.getBody2D();
			String rootFitSegment = body2D.getRootFit();
			// A command runs when no root fit exists yet or when it differs from the selected
			// segment; if the segment is already the root fit, nothing executes.
			if (rootFitSegment == null) {
				outer.execute(outer.new CommandChangeRootFit(rootFitSegment, outer.selectedPopupSegment, body2D));
			}
			else if (!rootFitSegment.equals(outer.selectedPopupSegment) ) {
				outer.execute(outer.new CommandChangeRootFit(rootFitSegment, outer.selectedPopupSegment, body2D));
		
			}
		} catch (EventStackException e1) {
			// a rejected command still leaves the view to be recalculated
		}
		
		// Reached even when no command ran, so the view is still recalculated.
		final Body2D body2D = outer.body2DManager.getBody2D();
		outer.Calc3D(body2D);
		outer.THIS.repaint();
		Logger.log("" + outer.selectedPopupSegment);
	}
}
