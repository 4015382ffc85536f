/*
 * Forwards the BVH keyframe-number menu action, with its event, to the main frame's
 * bvhKeyframeNumItem_actionPerformed.
 */
package lorvovik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BvhKeyframeNumListener implements ActionListener {
	private final MainFrame owner;

	BvhKeyframeNumListener(MainFrame frame) {
		this.owner = frame;
	}

	public void actionPerformed(ActionEvent event) {
		owner.bvhKeyframeNumItem_actionPerformed(event);
	}
}
