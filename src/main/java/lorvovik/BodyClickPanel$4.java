/*
 * Handles the popup action that clears the root fit, then recalculates the body and repaints.
 */
package lorvovik;

import display.Body2D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BodyClickPanel$4 implements ActionListener {
	private final BodyClickPanel outer;
	BodyClickPanel$4(BodyClickPanel outer) {
		this.outer = outer;
	}
	@Override public void actionPerformed(ActionEvent e) {
		try {
			// Manual track mode calls switchRootFit(false) and returns before any recalculation.
			if (outer.myMouseInputAdapter.getIsManualTrackMode()) {
				outer.switchRootFit(false);
				return;
			}
			final Body2D body2D = outer.body2DManager.getBody2D();
			String rootFitSegment = body2D.getRootFit();
			// The command runs only when the selected segment is the current root fit, passing an
			// empty string as the new value; otherwise nothing changes.
			if (rootFitSegment != null) {
				if (rootFitSegment.equals(outer.selectedPopupSegment) ) {
					outer.execute(outer.new CommandChangeRootFit(rootFitSegment, "", body2D));
				}
			}
		} catch (EventStackException e1) {
			// a rejected command still leaves the view to be recalculated
		}
		final Body2D body2D = outer.body2DManager.getBody2D();
		outer.Calc3D(body2D);
		outer.THIS.repaint();
	}
}
