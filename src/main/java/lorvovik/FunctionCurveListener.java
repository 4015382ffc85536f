/*
 * Shows the shared function curve window from FunctionCurveFrame.getInstance whenever the action
 * fires.
 */
package lorvovik;

import function.FunctionCurveFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FunctionCurveListener implements ActionListener {
	public void actionPerformed(final ActionEvent event) {
		FunctionCurveFrame.getInstance().show();
	}
}
