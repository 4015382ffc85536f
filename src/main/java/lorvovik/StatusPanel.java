/*
 * Shows editor status in one row of bordered labels: cursor position, scale and zoom, a part
 * label, a segment name, a time readout and a pointed key frame. Callers push values through the
 * setters, and most of them write their label directly. setTimeLabel and setKeyFrameNum instead
 * store values in fields, and both rebuild the time label through updateText, so that label always
 * shows the latest of both. MainFrame.a changes number truncation, the segment-name text and
 * whether the pointed key frame is written at all.
 */
package lorvovik;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import util.Resources;

public class StatusPanel extends JPanel
{
	JLabel cursorPositionLabel = new JLabel();
	JLabel whichPartPanel = new JLabel();

	/**
	 * A no-argument GridLayout places every added label in a single row with equal widths, left to
	 * right in the order of the add calls.
	 */
	GridLayout gridLayout = new GridLayout();
	Border border;

	JLabel segmentNameLabel = new JLabel();
	JLabel timeLabel = new JLabel();

	JLabel pointedKeyFrame = new JLabel();
	/**
	 * These hold the last time split by setTimeLabel and are read by updateText; miliSec holds
	 * hundredths of a second, and all stay 0 until the first call.
	 */
	private int keyFrameNum = 0, hour, minute, sec, miliSec;
	JLabel scaleZoomLabel = new JLabel();

	//Construct the panel
	public StatusPanel()
	{
		super();
		// An exception from jbInit is only printed, so the panel is still built, but any component
		// set up or added after the failing step is missing.
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		timeLabel.setToolTipText(Resources.textBundle.getString(zkmToString("")));
	}
	//Component initialization
	private void jbInit() throws Exception
	{
		border = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.white, Color.white,new Color(148, 145, 140),new Color(103, 101, 98)),BorderFactory.createEmptyBorder(0,0,0,5));
		cursorPositionLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		cursorPositionLabel.setText(zkmToString(""));

		this.setBorder(BorderFactory.createLoweredBevelBorder());
		this.setLayout(gridLayout);

		whichPartPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		whichPartPanel.setText(zkmToString(""));
		whichPartPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		timeLabel.setText(zkmToString(""));
		timeLabel.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		timeLabel.setBorder(BorderFactory.createLoweredBevelBorder());

		segmentNameLabel.setText(zkmToString(""));
		segmentNameLabel.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		segmentNameLabel.setBorder(BorderFactory.createLoweredBevelBorder());

		pointedKeyFrame.setBorder(BorderFactory.createLoweredBevelBorder());
		pointedKeyFrame.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		pointedKeyFrame.setText(Resources.textBundle.getString(zkmToString("")));

        scaleZoomLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        scaleZoomLabel.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        scaleZoomLabel.setText("");


		this.add(cursorPositionLabel, null);
        this.add(scaleZoomLabel, null);

		this.add(whichPartPanel, null);
		this.add(segmentNameLabel, null);
		this.add(timeLabel, null);
		this.add(pointedKeyFrame, null);
	}

    public void setScaleLabel(double scale, double zoom){
       String dummyStr = "";
       // Values are truncated, not rounded, to four characters unless MainFrame.a is true: 0.33333
       // becomes 0.33, and 12.5 stays whole.
       int endStrPos = String.valueOf(scale).length();
       if(!MainFrame.a)
       	dummyStr = String.valueOf(scale).substring(0, (endStrPos > 4) ? 4 : endStrPos);
       else
       	dummyStr = String.valueOf(scale).substring(0, endStrPos);

       endStrPos = String.valueOf(zoom).length();
       if(!MainFrame.a)
       	dummyStr = zkmToString("") + dummyStr + zkmToString("") + String.valueOf(zoom).substring(0, (endStrPos > 4) ? 4 : endStrPos);
       else
       	dummyStr = zkmToString("") + dummyStr + zkmToString("") + String.valueOf(zoom).substring(0, endStrPos);


       scaleZoomLabel.setText(dummyStr);
       scaleZoomLabel.repaint();
    }

    public void setCursorPosition(Point p){
        cursorPositionLabel.setText(zkmToString("") + p.x + zkmToString("") + p.y);
		repaint();
    }

    public void setPartLabel(String labelString){
    	whichPartPanel.setText(labelString);
    	repaint();
    }

    /**
     * parts must not be null, since its toString is called on every path; when isZFix and
     * MainFrame.a both hold, the second setText replaces the first.
     */
    public void setSegmentName(Object parts){
    	if(OptionParameters.getInstance().isZFix())
    	{
			segmentNameLabel.setText(zkmToString("") + parts.toString() + zkmToString(""));
			if(MainFrame.a) segmentNameLabel.setText(zkmToString("")+parts.toString());
		}
		else
			segmentNameLabel.setText(zkmToString("")+parts.toString());
		repaint();
	}

    /**
     * Splits seconds into hours, minutes, whole seconds and hundredths by truncation: 3725.5 gives
     * hour 1, minute 2, sec 5 and miliSec 50.
     */
    public void setTimeLabel(double nowTime){
    	hour = (int)(nowTime / 3600);
		minute = (int)((nowTime - hour * 3600) / 60);
        sec = (int)(nowTime - hour * 3600 - minute * 60);
		miliSec = ( (int)( (nowTime - hour * 3600 - minute * 60 - sec) * 100) );
		updateText();
    }

    public void setKeyFrameNum(int num){
    	keyFrameNum = num;
    	updateText();
    }

    /**
     * When MainFrame.a is true nothing is written, and the label keeps its previous text.
     */
    public void setPointedKeyFrame(float num){
		String frameString = new String();
		if(!MainFrame.a)
		{
			// A negative value shows only a bundle text and skips the time formatting.
			if(num < 0)
			{
				frameString += Resources.textBundle.getString(zkmToString(""));
				pointedKeyFrame.setText(frameString);
				return;
			}
			java.text.DecimalFormat fmt = new java.text.DecimalFormat();
	        fmt.setMaximumIntegerDigits(2);
	        fmt.setMinimumIntegerDigits(2);

			// These locals shadow the fields, so updateText output is unaffected; frm is in
			// hundredths, so 61.25 gives 0, 1, 1 and 25.
			int hour = (int)(num / 3600);
			int minute = (int)((num - hour * 3600) / 60);
			int sec = (int)(num - hour * 3600 - minute * 60);
			int frm = (int)(((num - hour * 3600 - minute * 60 - sec)) * 100);

			frameString += (Resources.textBundle.getString(zkmToString("")) + hour + ""
					+ fmt.format(minute) + "" + fmt.format(sec)
					+ "" + fmt.format(frm) );
			pointedKeyFrame.setText(frameString);
		}
    }

    private void updateText(){
        java.text.DecimalFormat fmt = new java.text.DecimalFormat();
        fmt.setMaximumIntegerDigits(2);
        // Setting both the minimum and maximum to two integer digits pads 5 to 05; hour is not
        // passed through fmt, so it prints with as many digits as it has.
        fmt.setMinimumIntegerDigits(2);
        String time = zkmToString("") + keyFrameNum + zkmToString("") + hour + "" + fmt.format(minute) + "" + fmt.format(sec)
				+ "" + fmt.format(miliSec);
        timeLabel.setText(time);
    }
	// Decodes an obfuscated string literal
	private static String zkmToString(String s)
	{char[] chs = s.toCharArray();int i = chs.length;int h=0;for(;h<i;h++)
	chs[h] = (char)(chs[h]^((h%5==0)?28:(h%5==1)?3:(h%5==2)?104:(h%5==3)?17:111));return new String(chs);}
}
