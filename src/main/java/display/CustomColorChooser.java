/*
 * Wraps a JColorChooser in a dialog with OK, Preview and Cancel buttons and its own colour swatch
 * in place of the chooser's built-in preview. Each selection change is copied into selectedColor
 * and repaints the swatch, so OK simply closes and keeps the latest choice. Cancel restores the
 * colour given at construction. Callers read the outcome through getColor() once the dialog has
 * been dismissed. Labels are looked up in Resources.textBundle using keys produced by unscramble.
 */
package display;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorvovik.BodyManagerFrame;

import util.Resources;

public class CustomColorChooser extends JDialog implements ActionListener{
    JColorChooser cc = new JColorChooser();
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
    JPanel previewPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
    JPanel cPanel =new JPanel(new BorderLayout());
    JButton ok = new JButton(Resources.textBundle.getString(unscramble("")));
    JButton cancel = new JButton(Resources.textBundle.getString(unscramble("")));
    JButton preview = new JButton(Resources.textBundle.getString(unscramble("")));
    JLabel label1 = new JLabel(Resources.textBundle.getString(unscramble("")));
    /**
     * Fills the whole label with selectedColor before super.paint, so the border and any text are
     * drawn on top of the swatch.
     */
    JLabel colorLabel = new JLabel(){
    	public void paint(Graphics g){
    		Dimension size = colorLabel.getSize();
    		g.setColor(selectedColor);
    		g.fillRect(0,0,size.width, size.height);
    		super.paint(g);
    	}
    };
    
    BodyManagerFrame bmf = null;
    int view;

    /**
     * Kept so Cancel can undo every change made while the dialog was open.
     */
    private Color origColor;
    Color selectedColor =null;

    /**
     * With no owner frame, both the current and the original colour start as white.
     */
    public CustomColorChooser(){
      selectedColor = Color.white;
      origColor = Color.white;
      try{
        jbInit();
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    public CustomColorChooser(BodyManagerFrame bmf, String title, boolean b, Color c, int view)
    {
      super(bmf, title, b);
      selectedColor = c;
      origColor = c;
      this.bmf = bmf;
      this.view = view;
      try{
        jbInit();
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    /**
     * Builds a new opaque Color from the RGB value, so callers never hold the dialog's own
     * instance; gives null if a null colour was passed in and nothing was picked.
     */
    public Color getColor(){
    	if(selectedColor!=null)
    		return new Color(selectedColor.getRGB());
    	return null;
    }

    private void jbInit()throws Exception{
      colorLabel.setPreferredSize(new Dimension(50,20));
      colorLabel.setSize(new Dimension(50,20));
      colorLabel.setBorder(BorderFactory.createLoweredBevelBorder());
      colorLabel.setFont(colorLabel.getFont().deriveFont(20));
      previewPanel.add(label1);
      previewPanel.add(colorLabel);
      // An empty panel hides the chooser's built-in preview; colorLabel shows the choice instead.
      cc.setPreviewPanel(new JPanel());

      // Keeps selectedColor in step with the chooser as the user picks.
      cc.getSelectionModel().addChangeListener( new ChangeListener(){
        public void stateChanged(ChangeEvent ce){
          selectedColor = cc.getColor();
          colorLabel.repaint();
        }
      });

      Container contentPane = getContentPane();
      cPanel.add(cc, BorderLayout.CENTER);
      cPanel.add(previewPanel, BorderLayout.SOUTH);
      contentPane.add(cPanel, BorderLayout.CENTER);
      contentPane.add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(ok);
      buttonPanel.add(preview);
      buttonPanel.add(cancel);

      ok.addActionListener(this);
      cancel.addActionListener(this);
      preview.addActionListener(this);
      pack();
    }

    public void actionPerformed(ActionEvent ae)
    {
      // OK needs no extra step because the listener has already stored the choice.
      if(ae.getSource().equals(ok)){
    	  dispose();
    	  return;
      }
      if(ae.getSource().equals(cancel)){
    	  // Restores the starting colour so getColor() reports no change.
    	  selectedColor = origColor;
          dispose();
          return;
      }
      if(ae.getSource().equals(preview)){
      }
    }
	/**
	 * XORs each character with a five-key table chosen by index modulo five.
	 */
	private static String unscramble(String scr){
		char[] work = scr.toCharArray();
		final char[] xor = {(char)0x11,(char)'\'',(char)'#',(char)'\f',(char)'r'};
		for(int ii = 0, len = work.length; ii < len; ii++){
			work[ii] = (char)(work[ii]^xor[ii%5]);
		}
		return new String(work);
	}
}
