package lorvovik;

import function.DopeSheetFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DopeSheetListener implements ActionListener {
	public void actionPerformed(final ActionEvent event) {
		DopeSheetFrame.getInstance().show();
	}
}
