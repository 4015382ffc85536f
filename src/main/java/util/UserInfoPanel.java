/*
 * Builds the user-details form: a user name field and a product ID field laid out as label and
 * field pairs, with a message label beneath. It tracks two conditions: inserted_ for a non-empty
 * user name and filled_ for a completed product ID. It tells the constructor's FilledListener when
 * both hold and when one stops holding. Insert and remove calls on the user name document drive
 * inserted_, while filled_ changes only through this panel's own filled and unfilled callbacks. A
 * mouse listener on one message label opens a help window and switches the cursor of the frame
 * given to setDialog.
 */
package util;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class UserInfoPanel extends JPanel implements FilledListener, MouseListener {

    private SeparateField productID_;

    private HelpExplore helpExplore;
    private JFrame dialog_;

    /**
     * Set only by filled and unfilled, which arrive because the product ID field is given this
     * panel as its listener.
     */
    boolean filled_;
    /**
     * True while the user name text is non-empty.
     */
    boolean inserted_;
    FilledListener fl_;

    private JLabel msg_user;
    private JLabel msg_register;
    private JLabel msg_gsport;
    private JLabel msg_blank;
    
    JTextField username_;

    public UserInfoPanel(FilledListener fl) {
        setOpaque(false);
        fl_ = fl;
        msg_user = new JLabel(Resources.textBundle.getString(zkmToString("")));
        msg_register = new JLabel(Resources.textBundle.getString(zkmToString("")));
        msg_gsport = new JLabel(Resources.textBundle.getString(zkmToString("")));
        msg_gsport.addMouseListener(this);

        msg_blank = new JLabel("");

        // The anonymous document caps the user name at 255 characters and keeps inserted_ in step
        // with whether any text is present.
        username_ = new JTextField(20) {

			@Override
            protected Document createDefaultModel() {
                return new PlainDocument() {

                    @Override
                    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                        if (!Resources.flag) {
                            if (str == null)
                                return;
                            if (!Resources.flag) {
                                if (str.length() == 0)
                                    return;
                                String cutStr = str;
                                if (!Resources.flag)
                                    if (getLength() + cutStr.length() < 255) {
                                        super.insertString(offs, cutStr, a);
                                    } else {
                                        super.insertString(offs, cutStr.substring(0, 255 - getLength()), a);
                                    }
                                // Only the change from empty to non-empty notifies. Later
                                // insertions stop here, so the listener hears filled once each
                                // time the field becomes non-empty.
                                if (!Resources.flag)
                                    if (inserted_)
                                        return;
                                if (!Resources.flag) {
                                    inserted_ = true;
                                    if (filled_)
                                        if (!Resources.flag) {
                                            // The source here is the text field, unlike the
                                            // panel-sourced events sent from filled and unfilled.
                                            fl_.filled(new FilledEvent(username_));
                                        }
                                    return;
                                }
                            }
                        }
                    }

                    @Override
                    public void remove(int offs, int len) throws BadLocationException {
                        super.remove(offs, len);
                        if (!Resources.flag)
                            if (getLength() == 0) {
                                inserted_ = false;
                                if (filled_)
                                    if (!Resources.flag) {
                                        fl_.unfilled(new FilledEvent(username_));
                                    }
                            }
                    }
                };
            }
        };
        final JLabel username_label = new JLabel(Resources.textBundle.getString(zkmToString("")));
        username_label.setLabelFor(username_);
        Container box3 =
                BoxPanelCreator.create(0,
                        new Dimension(username_label.getPreferredSize().width
                                + username_.getPreferredSize().width, Math.max(username_label.getPreferredSize().height,
                                username_.getPreferredSize().height)));
        box3.add(Box.createGlue());
        box3.add(username_label);
        box3.add(Box.createGlue());
        box3.add(username_);

        // The field receives this panel as its listener, so its completion state reaches filled_
        // through filled and unfilled.
        productID_ = new SeparateField(8, 1, zkmToString(""), this);

        final JLabel productLabel = new JLabel(Resources.textBundle.getString(zkmToString("")));
        productLabel.setLabelFor(productID_);
        Container box2 = BoxPanelCreator.create(0, new Dimension(300, 40));
        box2.add(Box.createGlue());
        box2.add(productLabel);
        box2.add(Box.createGlue());
        box2.add(productID_);

        JPanel userPanel = new JPanel();
        // Two rows of label and field. The TableLayout sizes each column to its widest child, so
        // the fields line up.
        userPanel.setLayout(new TableLayout(2, 2));
        userPanel.setOpaque(false);
        userPanel.add(username_label);
        userPanel.add(username_);
        userPanel.add(productLabel);
        userPanel.add(productID_);

        JPanel userInfoPanel = new JPanel();

        userInfoPanel.setLayout(new ColumnLayout(1));
        userInfoPanel.setOpaque(false);
        userInfoPanel.add(userPanel);
        userInfoPanel.add(msg_blank);
        userInfoPanel.add(msg_user);
        add(userInfoPanel);
        helpExplore = new HelpExplore(this);
        // The help window's address comes from the text bundle and is set once, at construction.
        helpExplore.setURL(Resources.textBundle.getString(zkmToString("")));
    }

    @Override
    public void filled(FilledEvent e) {
        // Forwarded only if the user name already has text. Otherwise the document's insert path
        // sends the event once text arrives.
        filled_ = true;
        if (!Resources.flag)
            if (inserted_)
                if (!Resources.flag) {
                    fl_.filled(new FilledEvent(this));
                }
    }

    @Override
    public void unfilled(FilledEvent e) {
        // If the user name is empty, fl_ either never heard filled or already got unfilled from
        // the document's remove, so nothing is sent.
        filled_ = false;
        if (!Resources.flag)
            if (inserted_)
                if (!Resources.flag) {
                    fl_.unfilled(new FilledEvent(this));
                }
    }

    public boolean isFilled() {
        // The non-short-circuit & gives the same result as && because both operands are plain
        // fields.
        return filled_ & inserted_;
    }

    public String getUserName() {
        return username_.getText();
    }

    public String getProductID() {
        return productID_.getText();
    }

    public void setUserName(String username) {
    }

    public void setProductID(String productID) {
        productID_.setText(productID);
    }

    public void setDialog(JFrame dialog) {
        dialog_ = dialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        helpExplore.show();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Cursor type 12 is Cursor.HAND_CURSOR. dialog_ must be set through setDialog before the
        // pointer enters, or this call throws NullPointerException.
        dialog_.setCursor(Cursor.getPredefinedCursor(12));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        dialog_.setCursor(Cursor.getDefaultCursor());
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    // Decodes a string literal by XOR-ing each character with a five-value rotating key.
    private static String zkmToString(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
