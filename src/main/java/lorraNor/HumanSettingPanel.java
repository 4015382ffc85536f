/*
 * Builds a vertical settings panel for a human figure, with radio groups for sex, age and body
 * build, a height text field and an apply button. The frame seeds the height through
 * setHumanHeightText and reads the choices through getHumanHeight, getHumanBodyType and
 * getCharacter. Apply validates the height and, if it is accepted, calls the frame's changeHuman.
 * The getters and the listener all branch on the static BuildingResearchFrame.state. The
 * constructor increments that value when SegmentPoint.enabled is set, so each such construction
 * changes the mode that every panel sees.
 */
package lorraNor;

import core.SegmentPoint;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import util.Utils;

public class HumanSettingPanel extends JPanel implements ActionListener{
	final Color borderCol=new Color(148,145,140);

	BuildingResearchFrame frame;

	JButton applyButton;

	JRadioButton bodyThin,bodyNormal,bodyFat;
	JRadioButton maleRadio,femaleRadio;
	JRadioButton youngRadio,adultRadio,oldRadio;
	JTextField heightField;

	/**
	 * Last accepted height text. It is set by setHumanHeightText and by each successful apply, and
	 * it is put back into the field when validation fails.
	 */
	private String prevHeight;
	
	public HumanSettingPanel(BuildingResearchFrame frame)
	{
		super();
		this.frame=frame;
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, borderCol), decodeString("")));

		Container row2=new JPanel();
		add(row2);

		ButtonGroup maleFemaleGroup=new ButtonGroup();
		
		row2.setLayout(new BoxLayout(row2,BoxLayout.LINE_AXIS));

		JLabel label2=new JLabel(decodeString(""));

		row2.add(Box.createHorizontalStrut(15));
		row2.add(label2);
		row2.add(Box.createHorizontalStrut(5));
		
		maleRadio=new JRadioButton(decodeString(""));
		femaleRadio=new JRadioButton(decodeString(""));
		row2.add(maleRadio);
		row2.add(femaleRadio);
		maleFemaleGroup.add(maleRadio);
		maleFemaleGroup.add(femaleRadio);
		row2.add(Box.createHorizontalGlue());
		// Only the sex radios and the apply button get this listener; the age and build radios are
		// read on demand by the getters.
		maleRadio.addActionListener(this);
		femaleRadio.addActionListener(this);
		// The defaults are female, adult and normal build.
		femaleRadio.setSelected(true);

		Container row200=new JPanel();
		add(row200);

		ButtonGroup ageGroup = new ButtonGroup();

		row200.setLayout(new BoxLayout(row200,BoxLayout.LINE_AXIS));

		JLabel label199 = new JLabel(decodeString(""));

		row200.add(Box.createHorizontalStrut(15));
		row200.add(label199);
		row200.add(Box.createHorizontalStrut(5));

		youngRadio= new JRadioButton(decodeString(""));
		adultRadio= new JRadioButton(decodeString(""));
		oldRadio= new JRadioButton(decodeString(""));
		row200.add(youngRadio);row200.add(adultRadio);row200.add(oldRadio);row200.add(Box.createHorizontalGlue());
		ageGroup.add(youngRadio);ageGroup.add(adultRadio);ageGroup.add(oldRadio);
		adultRadio.setSelected(true);

		Container row3=new JPanel();
		row3.setLayout(new BoxLayout(row3,BoxLayout.LINE_AXIS));
		add(row3);

		JLabel label3=new JLabel(decodeString(""));
		row3.add(Box.createHorizontalStrut(15));
		row3.add(label3);
		row3.add(Box.createHorizontalStrut(5));

		ButtonGroup bodyGroup=new ButtonGroup();

		bodyThin=new JRadioButton(decodeString(""));
		bodyGroup.add(bodyThin);
		row3.add(bodyThin);

		bodyNormal=new JRadioButton(decodeString(""));
		bodyGroup.add(bodyNormal);
		row3.add(bodyNormal);
		bodyNormal.setSelected(true);

		bodyFat=new JRadioButton(decodeString(""));
		bodyGroup.add(bodyFat);
		row3.add(bodyFat);

		row3.add(Box.createHorizontalGlue());

		Container row4=new JPanel();
		row4.setLayout(new BoxLayout(row4,BoxLayout.LINE_AXIS));
		add(row4);

		JLabel label4=new JLabel(decodeString(""));
		row4.add(Box.createHorizontalStrut(15));
		row4.add(label4);
		row4.add(Box.createHorizontalStrut(5));

		heightField=new JTextField();
		heightField.setPreferredSize(new Dimension(60, 20));
		row4.add(heightField);

		row4.add(Box.createHorizontalStrut(100));
		row4.add(Box.createHorizontalGlue());
		
		Container row5=new JPanel();
		row5.setLayout(new BoxLayout(row5,BoxLayout.LINE_AXIS));
		add(row5);

		applyButton=new JButton(decodeString(""));
		applyButton.setSize(new Dimension(40, 15));
		applyButton.addActionListener(this);
		row5.add(Box.createHorizontalStrut(5));
		row5.add(Box.createHorizontalGlue());
		row5.add(applyButton);
		
		// Because state is a shared static, this changes the behaviour of every panel's getters
		// and listener, not just this instance.
		if(SegmentPoint.enabled) BuildingResearchFrame.state++;
	}
	
	public void setHumanHeightText(double value){
		// Formats the value to two decimals and stores that exact text as prevHeight, so a later
		// failed apply restores the same formatted text.
		heightField.setText(Utils.doubleToString(value,2));
		prevHeight=heightField.getText();
	}
	
	public double getHumanHeight(){
		// Parses the field's current text, not the last validated value, so an unapplied edit that
		// is not numeric makes this throw NumberFormatException.
		return Double.parseDouble(heightField.getText());
	}

	public String getHumanBodyType() {
		// In mode 0 each of the three builds maps to its own value; in any other mode only thin is
		// distinguished and every other choice falls through to the last return.
		if(BuildingResearchFrame.state == 0){
			if (bodyThin.isSelected()) {
				return decodeString("");
			}
			if (bodyNormal.isSelected()) {
				return "";
			}
			if (bodyFat.isSelected()) {
				return decodeString("");
			}
			return "";
		}else{
			if (bodyThin.isSelected()) {
				return decodeString("");
			}
			return "";
		}
	}

	public String getCharacter() {
		// The branches are checked in order, so in mode 0 a male selection wins over any age
		// choice. Outside mode 0, male gives the third value and everything else gives the last.
		if(BuildingResearchFrame.state == 0 && maleRadio.isSelected()){
			return decodeString("");
		}else if(BuildingResearchFrame.state == 0 && youngRadio.isSelected()){
			return decodeString("");
		}else if((BuildingResearchFrame.state == 0 && adultRadio.isSelected())
				|| (BuildingResearchFrame.state != 0 && maleRadio.isSelected())){
			return decodeString("");
		}else{
			return decodeString("");
		}
	}

	/**
	 * Handles the apply button and the two sex radios; apply is processed only while state is 0.
	 */
	public void actionPerformed(ActionEvent ae) {
		if(BuildingResearchFrame.state == 0){
			if(ae.getSource()==applyButton){
				String value=heightField.getText();
				try {
					Double.parseDouble(value);
					// After parseDouble accepts the text, every char must also be an ASCII digit
					// or a dot. This rejects forms the parser allows, such as "-1", "1e2" or " 2".
					// For example, "1.75" passes, while "-1" parses but fails on '-', so the error
					// dialog appears and prevHeight is restored.
					for(int bi=0;bi<value.length();bi++){
						if(BuildingResearchFrame.state != 0) { return; }
						if((value.charAt(bi) >= 48 && value.charAt(bi) <= 57) || value.charAt(bi)=='.'){
							//okay
						}else{
							throw new Exception();
						}
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(frame, decodeString(""),decodeString(""),JOptionPane.ERROR_MESSAGE);
					heightField.setText(prevHeight);
					return;
				}
				// Records the accepted text so later failures revert to it, then hands control to
				// the frame's changeHuman.
				prevHeight=value;
				this.frame.changeHuman();
				return;
			}
		}

		// In mode 0, choosing male disables young and old and forces adult. The radio that
		// re-enables them is female in mode 0 but male in any other mode.
		if(BuildingResearchFrame.state == 0 && ae.getSource()==this.maleRadio){
			youngRadio.setEnabled(false);
			oldRadio.setEnabled(false);
			adultRadio.setSelected(true);
		} else if(ae.getSource()==(BuildingResearchFrame.state == 0 ? this.femaleRadio : this.maleRadio)){
			youngRadio.setEnabled(true);
			oldRadio.setEnabled(true);
		}
	}

	/**
	 * Uses the same scheme as the menu's decoder with a different five-value key: each char is
	 * XORed with a value chosen by its index modulo 5.
	 */
	private static String decodeString(String obj) {
		char data[] = obj.toCharArray();
		int len = data.length;
		int key = 0;

		while (key < len) {
			int ch = data[key];
			int tmp = key % 5;
			int ofs;
			if (tmp == 0) {
				ofs = 48;
			} else if (tmp == 1) {
				ofs = 26;
			} else if (tmp == 2) {
				ofs = 66;
			} else if (tmp == 3) {
				ofs = 85;
			} else {
				ofs = 109;
			}
			ch = ch ^ ofs;
			data[key] = (char) ch;
			key++;
		}

		return new String(data);
	}
}
