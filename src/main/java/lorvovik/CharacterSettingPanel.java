/*
 * Options panel with one combo box that chooses the base character stored in OptionParameters.
 * Display labels come from the resource bundle, and a parallel array holds the values written
 * back. The combo index links the two, so both arrays must keep the same length and order. The
 * initial selection comes from the current setting, and each user change is saved at once.
 */
package lorvovik;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import util.Resources;

class CharacterSettingPanel extends JPanel {

	String[] supportedChar = {Resources.textBundle.getString(zkmToString("")),Resources.textBundle.getString(zkmToString("")), Resources.textBundle.getString(zkmToString("")), 
                              Resources.textBundle.getString(zkmToString("")),Resources.textBundle.getString(zkmToString("")), Resources.textBundle.getString(zkmToString("")),
                              Resources.textBundle.getString(zkmToString(""))
                              };
	/**
	 * Index-aligned with supportedChar: position i here is the value saved when label i is chosen.
	 */
	String[] charDir = {
			zkmToString(""), zkmToString(""), zkmToString(""), 
            zkmToString(""), zkmToString(""), zkmToString(""),
            zkmToString("")};

	
	OptionParameters params;
	
	GridLayout gridLayout1 = new GridLayout();
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JLabel defaultCharLabel = new JLabel(Resources.textBundle.getString(zkmToString("")));
	JComboBox defaultChar = new JComboBox(supportedChar);


	public CharacterSettingPanel(OptionParameters params) {
		this.params = params;
		try {
  	  	  jbInit();
  		}
  		catch (Exception e) {
  	  	  e.printStackTrace();
  		}
	}
	
	private void jbInit() throws Exception {
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);
		this.setLayout(gridLayout1);
		String baseChar = params.getBaseCharacter();
		// Falls back to the first entry when the stored value matches none; if values repeat, the
		// last matching index wins.
		defaultChar.setSelectedIndex(0);
		
		for (int i=0; i<charDir.length; i++) {
			if (charDir[i].equals(baseChar)) {
				defaultChar.setSelectedIndex(i);
			}
		}
		
		defaultChar.addActionListener(
								new ActionListener() {
									public void actionPerformed(ActionEvent e) {
										// Writes on every selection, so there is no separate apply
										// step.
										params.setBaseCharacter(charDir[defaultChar.getSelectedIndex()]);
									}
								});
		
		this.add(jPanel1, null);
		titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),Resources.textBundle.getString(zkmToString("")));
		jPanel1.setBorder(titledBorder1);
		jPanel1.add(defaultChar, null);

	}
	
	// Decodes a string constant stored XOR-scrambled.
	private static String zkmToString(String s) {
		// Each char is XORed with one of five keys picked by its position modulo five; output
		// length equals input length, and applying it twice restores the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 28; break;
				case 1: key = 70; break;
				case 2: key = 71; break;
				case 3: key = 60; break;
				default: key = 91; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
