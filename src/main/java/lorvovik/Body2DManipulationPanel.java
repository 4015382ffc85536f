/*
 * Builds the body editing panel: a vertical size slider on the west edge and a click panel in the
 * center, both sharing one coordinate manager. The constructor creates the click panel, then the
 * slider, which takes the click panel and manager, then hands the slider back to the click panel,
 * so each holds the other before layout runs. jbInit then sets the layout and slider range; any
 * exception it throws is only printed, leaving the panel partly built.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Body2DManipulationPanel extends JPanel {
	Body2DCoordinateManager body2DManager;
	BorderLayout borderLayout1 = new BorderLayout();
	
	BodySizeAdjustmentSlider bodySizeAdjustmentSlider;
	
	JPanel southPanel = new JPanel();
	StatusPanel statusPanel;
	BodyClickPanel bodyClickPanel;
	
	public Body2DManipulationPanel(Body2DCoordinateManager body2DManager) {
		this.body2DManager = body2DManager;
		bodyClickPanel = new BodyClickPanel(body2DManager);
		bodySizeAdjustmentSlider = new BodySizeAdjustmentSlider(bodyClickPanel, this.body2DManager);
		// The slider needs the click panel at construction, so this back reference can only be set
		// once both exist.
		bodyClickPanel.setBodySizeAdjustmentSlider(bodySizeAdjustmentSlider);
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	private void jbInit() throws Exception {
		setLayout(borderLayout1);
		bodySizeAdjustmentSlider.setOrientation(SwingConstants.VERTICAL);
		// The bounds are set before updateValue so any value it applies falls within 10 to 10000,
		// not the slider's default range.
		bodySizeAdjustmentSlider.setMaximum(10000);
		bodySizeAdjustmentSlider.setMinimum(10);
		bodySizeAdjustmentSlider.updateValue();
		bodySizeAdjustmentSlider.setToolTipText("");
		setPreferredSize(new Dimension(500, 400));
		add(bodySizeAdjustmentSlider, BorderLayout.WEST);
		add(bodyClickPanel, BorderLayout.CENTER);
	}
	public Body2DCoordinateManager getBody2DManager() {
		return body2DManager;
	}
	public void setBody2DManager(Body2DCoordinateManager body2DManager) {
		this.body2DManager = body2DManager;
	}
	public BodyClickPanel getBodyClickPanel() {
		return bodyClickPanel;
	}
	public void setBodyClickPanel(BodyClickPanel bodyClickPanel) {
		this.bodyClickPanel = bodyClickPanel;
	}
	public BodySizeAdjustmentSlider getBodySizeAdjustmentSlider() {
		return bodySizeAdjustmentSlider;
	}
}
