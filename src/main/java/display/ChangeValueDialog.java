/*
 * Shows a modal dialog holding a label and a text field that starts with a given number. OK parses
 * the text into val and closes the dialog; Cancel just closes it. Because the dialog is modal, the
 * caller reads getValue() after the dialog closes.
 */
package display;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/// ダイアログボックス

class ChangeValueDialog extends Dialog implements ActionListener {
  double val =0;
  TextField tfNumber;
  Button btOK;
  Button btCancel;
  public ChangeValueDialog(Frame parent, String label, double tmpval){
    super(parent, true); //modal
    val = tmpval;
    setSize(180, 140);
    setTitle(unscramble(""));
    Panel panel = new Panel(new GridLayout(0,1));
    panel.add( new Label(label, Label.CENTER) );
    tfNumber = new TextField((new Double(val)).toString(), 10);
    panel.add(tfNumber);

    add(panel, BorderLayout.CENTER);

    Panel panel2 = new Panel();
    btOK = new Button(unscramble(""));
    btOK.addActionListener(this);
    panel2.add(btOK);

    btCancel = new Button(unscramble(""));
    btCancel.addActionListener(this);
    panel2.add(btCancel);

    add(panel2, BorderLayout.SOUTH);
  }

  /**
   * Returns the starting value if the user cancelled or typed text that does not parse.
   */
  public double getValue(){
    return val;
  }

  public void actionPerformed(ActionEvent ae) {
    Object obj = ae.getSource();
    if(obj == btOK){
      try{
        // Unparsable text is ignored, so val keeps its previous value and the dialog still closes.
        val = Double.parseDouble(tfNumber.getText());
      } catch (NumberFormatException e){
      }
    this.dispose();
    }else if(obj == btCancel){
      this.dispose();
    }

  }

	/**
	 * XORs each character with a five-key table, cycling by index; applying it twice gives back
	 * the input.
	 */
	private static String unscramble(String scr){
		char[] work = scr.toCharArray();
		final char[] xor = {(char)94,(char)6,(char)114,(char)32,(char)87};
		for(int ii = 0, len = work.length; ii < len; ii++){
			work[ii] = (char)(work[ii]^xor[ii%5]);
		}
		return new String(work);
	}
}
