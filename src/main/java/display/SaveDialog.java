/*
 * Shows a small AWT frame with one button and opens a save file dialog while the frame is still
 * being constructed, before main makes it visible and sizes it. The frame is its own action and
 * window listener; only windowClosing does anything, and it disposes the frame.
 */
package display;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class SaveDialog extends Frame implements ActionListener, WindowListener {

    Button s;

    /**
     * Construct a SaveDialog object.
     */
    SaveDialog() {
	super(zkmToString(""));
	setLayout(new FlowLayout());
	s = new Button(zkmToString(""));
	s.addActionListener(this);
	add(s);
	addWindowListener(this);

	// FileDialog is modal, so show() blocks until the user chooses or cancels; getFile() returns
	// null on cancel.
	FileDialog box = new FileDialog(this, zkmToString(""), FileDialog.SAVE);
	box.show();
	if (box.getFile() != null) {
	    //Save code goes here...
	}
    }

    public static void main(String[] s) {
	SaveDialog f = new SaveDialog();
	f.setVisible(true);
	f.setSize(300, 500);
    }

    public void actionPerformed(ActionEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Dispose of the Dialog if the user clicks on the close box
     */
    public void windowClosing(WindowEvent e) {
	dispose();
    }

    // decodes a string by XOR with a repeating five-value key
    private static String zkmToString(String str) {
	// Because XOR undoes itself, passing the result through again restores the input, and the
	// length never changes.
	char[] chars = str.toCharArray();
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 44;
		    break;
		case 1:
		    key = 110;
		    break;
		case 2:
		    key = 85;
		    break;
		case 3:
		    key = 107;
		    break;
		default:
		    key = 36;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	}
	return new String(chars);
    }

}
