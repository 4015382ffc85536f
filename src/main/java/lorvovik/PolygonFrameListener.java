/*
 * Toggles the polygon body's 3D frame: if it is showing it is hidden, otherwise it is shown.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PolygonFrameListener implements ActionListener {
	private final MainFrame owner;

	PolygonFrameListener(MainFrame owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		// The loop body runs only once, because both return and break leave it.
		for (;;) {
			final display.Frame3D pbf = this.owner.mainPanel
					.getBodyTrajManipulatePanel().getPolygonBody()
					.getFrame3D();
			if (pbf.isShowing()) {
				pbf.hide();
				return;
			}
			pbf.show();
			break;
		}
	}
}
