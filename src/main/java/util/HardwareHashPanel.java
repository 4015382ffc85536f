/*
 * Shows a user name, product ID and formatted hardware hash in a label grid, with a button that
 * copies the shown hash to the system clipboard and an explanation box that opens a help page when
 * clicked. Callers fill the labels through the setters and must call setDialog before the pointer
 * can enter the explanation box, since the hover handlers change that frame's cursor. Label texts,
 * the hash font name and the hash group separator come from resource keys or strings run through
 * decodeString.
 */
package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HardwareHashPanel
    extends JPanel
    implements ClipboardOwner, MouseListener
{
    /**
     * Value labels filled by the setters; CopyButton reads hardwareHash_ and copies its displayed,
     * grouped text.
     */
    private JLabel username_, productID_, hardwareHash_;
    /**
     * System clipboard, taken once in the constructor and written by CopyButton.
     */
    private Clipboard clipboard_;
    private JFrame dialog_;
    private HelpExplore helpExplore;

    public HardwareHashPanel() {
	clipboard_ = getToolkit().getSystemClipboard();
	setOpaque(false);

	username_ = new JLabel();
	JLabel usernameLabel =
	    new JLabel(Resources.textBundle.getString(decodeString("")));
	usernameLabel.setLabelFor(username_);
	Container userpanel =
	    BoxPanelCreator.create(BoxLayout.X_AXIS, new Dimension(200,30));
	userpanel.add(Box.createGlue());
	userpanel.add(usernameLabel);
	userpanel.add(Box.createGlue());
	userpanel.add(username_);
	    
	productID_ = new JLabel();
	JLabel productIDLabel =
	    new JLabel(Resources.textBundle.getString(decodeString("")));
	productIDLabel.setLabelFor(productID_);

	hardwareHash_ = new JLabel();
	Font font = hardwareHash_.getFont();
	hardwareHash_
	    .setFont(
		     new Font(decodeString(""),
			      font.getStyle(), 13));
	JLabel hardwareHashLabel =
	    new JLabel(Resources.textBundle.getString(decodeString("")));
	hardwareHashLabel.setLabelFor(hardwareHash_);
	    
	JPanel top = new JPanel();
	top.setLayout(new TableLayout(4, 2));
	top.setOpaque(false);
	top.add(usernameLabel); top.add(username_);
	top.add(productIDLabel); top.add(productID_);
	top.add(hardwareHashLabel); top.add(hardwareHash_);
	top.add(new JLabel(" ")); //add empty JLabel with space to get some space between

	// The panel is both the source of the hash label and the clipboard owner passed to
	// setContents.
	CopyButton copyButton = new CopyButton(this, this);

	JPanel panel = new JPanel();
	panel.setLayout(new ColumnLayout());
	panel.setOpaque(false);
	panel.add(top);
	panel.add(copyButton);
	panel.add(new JLabel(" ")); //add empty JLabel with space to get some space between
	
	Box explanationPanel = Box.createVerticalBox();
	explanationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	
	explanationPanel
	    .add(new JLabel(Resources
			    .textBundle
			    .getString(decodeString(""))));
	explanationPanel
	    .add(new JLabel(Resources
			    .textBundle
			    .getString(decodeString(""))));
	// The whole explanation box is the target: a click opens help, and entering or leaving it
	// switches dialog_'s cursor.
	explanationPanel.addMouseListener(this);

	panel.add(explanationPanel);
	
	add(panel);

	helpExplore = new HelpExplore(this);
	// setURL writes HelpExplore's static htmDir, so this location applies to every HelpExplore.
	helpExplore.setURL(Resources.textBundle.getString(decodeString("")));
    }

    public void setUserName(String username) {
	username_.setText(username);
    }
    
    public void setProductID(String productID) {
	productID_.setText(productID);
    }
	    
    public void setHardwareHash(String hardwareHash) {
	hardwareHash_.setText(format(hardwareHash));
    }

    /**
     * Splits the hash into groups of five joined by a decoded separator; inputs of five characters
     * or fewer are returned unchanged.
     */
    private String format(String input) {	
	int length = input.length();

	if (length <= 5)
	    return input;

	int groupSize = 5;
	// Using length - 1 keeps a multiple of five from producing an empty last group: length 12
	// gives two groups after the first, chars 5-9 and 10-11, while length 10 gives one, chars 5-9.
	int groups = (length - 1) / groupSize;

	int extra = length % groupSize;

	String output = input.substring(0, 5);
	for (int i = 0; i < groups; i++) {
	    // The last group takes the rest of the string, which may be shorter than five.
	    if (i == groups-1) {
		output += decodeString("") + input.substring((i+1)*groupSize);
	    }
	    else
		output += decodeString("") + input.substring((i+1)*groupSize, (i+2)*groupSize);
	}
	
	return output;
    }
    
    /**
     * Required by ClipboardOwner; losing the clipboard needs no action.
     */
    public void lostOwnership (Clipboard clipboard, Transferable contents){}

    public void setDialog(JFrame dialog) {
	dialog_ = dialog;
    }

    public void mouseClicked(MouseEvent me) { helpExplore.show(); }

    public void mousePressed(MouseEvent me) {}

    public void mouseReleased(MouseEvent me) {}

    /**
     * Throws NullPointerException if setDialog was not called first.
     */
    public void mouseEntered(MouseEvent me) {
	dialog_.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent me) {
	dialog_.setCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * Same scheme as HardwareHash.decodeString with a different set of five keys.
     */
    private static String decodeString(String input)
    {
        char stringBytes[] = input.toCharArray();
        for(int i = 0; i < stringBytes.length; i++)
        {
            int j = 0;
            switch(i % 5)
            {
            case 0: // '\0'
                j = 28;
                break;
                

            case 1: // '\001'
                j = 60; // '<'
                break;
                

            case 2: // '\002'
                j = 80; // 'P'
                break;
                

            case 3: // '\003'
                j = 45; // '-'
                break;
                

            default:
                j = 42; // '*'
                break;
            }
            stringBytes[i] = (char)(stringBytes[i] ^ j);
        }
        return new String(stringBytes);
    }

    /**
     * Button labelled from a resource key that copies the panel's current hash text, with its
     * grouping separators, to the clipboard.
     */
    static class CopyButton
	extends JButton
	implements ActionListener
    {
	private final HardwareHashPanel hashPanel;
	
	ClipboardOwner owner_;
	
    	public CopyButton(HardwareHashPanel panel, ClipboardOwner owner) {
	    super(Resources.textBundle.getString(decodeString("")));
	    
	    hashPanel = panel;
		
	    owner_ = owner;
	    setOpaque(false);
		
	    addActionListener(this);
    	}
	
	public void actionPerformed(ActionEvent e) {
	    // Reads the label at click time, so it copies whatever setHardwareHash last set.
	    StringSelection link = new StringSelection(hashPanel.hardwareHash_.getText());
	    hashPanel.clipboard_.setContents(link, owner_);
	}
    	
    	/**
    	 * Uses its own key set, separate from the outer class's decodeString.
    	 */
    	private static String decodeString(String input)
    	{
    	    char stringBytes[] = input.toCharArray();
    	    for(int i = 0; i < stringBytes.length; i++)
    	    {
    		int j = 0;
    		switch(i % 5)
    		{
        	    case 0: // '\0'
        		j = 119;
        		break;
                        
    
        	    case 1: // '\001'
        		j = 60; // '<'
        		break;
                        
    
        	    case 2: // '\002'
        		j = 12;
        		break;
                        
    
        	    case 3: // '\003'
        		j = 88; // 'X'
        		break;
        		
    
        	    default:
        		j = 77; // 'M'
        		break;
    		}
    		stringBytes[i] = (char)(stringBytes[i] ^ j);
    	    }
    	    return new String(stringBytes);
    	}
    }
}
