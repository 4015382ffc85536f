/*
 * Dialog that lets the user pick a rate from 30 down to 5 in steps of 5 and reports which button
 * closed it. The constructor builds the layout through jbInit. For a modal dialog, showDialog
 * blocks until actionPerformed disposes the window and then returns status. After OK_OPTION,
 * getSelecteRate gives the rate parsed from the chosen item.
 */
package display;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.Resources;

public class LWSFrameRateDialog extends JDialog implements ActionListener {

    /**
     * Button and label captions are looked up in Resources.textBundle by keys that zkmToString
     * produces.
     */
    JButton okButton = new JButton(Resources.textBundle.getString(zkmToString("")));
    JButton cancelButton = new JButton(Resources.textBundle.getString(zkmToString("")));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JComboBox rateCombo = new JComboBox();
    private JLabel rateLabel = new JLabel(Resources.textBundle.getString(zkmToString("")));
    /**
     * Stays -1 if the window is closed without pressing OK or Cancel, so callers can see a third
     * outcome.
     */
    int status = -1;
    /**
     * Only set when OK is pressed; otherwise it keeps -1.
     */
    int selectedRate = -1;

    //button options
    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;

    public LWSFrameRateDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int showDialog() {
        super.show();
        return status;
    }

    public int getSelecteRate() {
        return selectedRate;
    }

    private void jbInit() throws Exception {
        // Adds six items in descending order: 30, 25, 20, 15, 10, 5, each followed by the same
        // suffix.
        for (int i = 30; i >= 5; i -= 5) {
            rateCombo.addItem("" + i + zkmToString(""));
        }
        // Index 3 in that descending list is 15, which is the preselected rate.
        rateCombo.setSelectedIndex(3);
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        JPanel panel1 = new JPanel(gridBagLayout1);

        rateLabel.setText(Resources.textBundle.getString(zkmToString("")));
        
        cp.add(panel1, BorderLayout.CENTER);
        panel1.add(rateLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 30, 10, 30), 0, 0));

        panel1.add(rateCombo,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 20, 30), 0, 0));

        JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        subPanel.add(okButton);
        subPanel.add(cancelButton);
        cp.add(subPanel, BorderLayout.SOUTH);

        //Event handling
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        pack();
        // Centers on the whole screen rather than on the owner frame; for example, a 1920x1080
        // screen and a 300x200 dialog give location (810, 440).
        Dimension dlgSize = getSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);

    }

    /**Handles the OK and Cancel buttons
     */
    public void actionPerformed(ActionEvent e) {
        Object subject = e.getSource();
        if (subject == okButton) {
            status = OK_OPTION;
            // The item text must start with the number followed by a space, because everything
            // before the first space is parsed as the rate; a selection without a space would make
            // substring fail.
            String currentSelect = (String) rateCombo.getSelectedItem();
            int idx = currentSelect.indexOf(" ");
            selectedRate = Integer.parseInt(currentSelect.substring(0, idx));
            dispose();
        } else if (subject == cancelButton) {
            status = CANCEL_OPTION;
            dispose();
        }
    }

    //decodes the encoded string constants of this class
    private static String zkmToString(String s) {
        // XORs each character with a key that cycles through five values by position (i % 5), so
        // applying the method twice to a string restores it.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
