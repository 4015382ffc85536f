/*
 * Handles the popup action that marks the selected segment far, then recalculates the body and
 * repaints.
 */
package lorvovik;

import display.Body2D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import util.LorvovikPoint;

class BodyClickPanel$2 implements ActionListener {
	private final BodyClickPanel outer;
	BodyClickPanel$2(BodyClickPanel outer) {
		this.outer = outer;
	}
	@Override public void actionPerformed(ActionEvent e) {
		try {
			// In manual track mode only switchNearFar runs; the return also skips the
			// recalculation and repaint below.
			if (outer.myMouseInputAdapter.getIsManualTrackMode()) {
				outer.switchNearFar();
				return;
			}
			// Same command as the near action, built with FAR instead.
			outer.execute(outer.new CommandChangeNearOrFar(LorvovikPoint.FAR, new String(outer.selectedPopupSegment), outer.nearArray));
		} catch (EventStackException e1) {
			// a rejected command still leaves the view to be recalculated
		}
		final Body2D body2D = outer.body2DManager.getBody2D();
		outer.Calc3D(body2D);
		outer.THIS.repaint();
	}
}
