/*
 * Collects output settings: a size from a fixed list, an output file path, and a file type that is
 * kept in step with the path's extension. jbInit builds the form and registers this object as the
 * listener, and actionPerformed handles browsing, validation and closing. A caller may fill the
 * format list with addFormatItem, then calls showDialog. After OK_OPTION it reads getSelectedFile,
 * getResolution and getSelectedFormat. OK closes the dialog only once the path is non-empty and
 * has a recognized extension, and, if the file already exists, overwriting has been confirmed.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorvovik.Environment;
import lorvovik.MiscFileFilter;

import util.CustomFileChooser;
import util.Resources;
import util.Utils;

public class OutputSettingDialog extends JDialog implements ActionListener {

    /**
     * The item order matters: typeCombo index 0 and 1 are matched against the two extensions in
     * actionPerformed.
     */
    String[] dimensions ={
     	zkmToString(""), zkmToString(""), zkmToString(""), zkmToString("")
    };
    String[] type = {zkmToString(""), zkmToString("")};
    JButton okButton = new JButton(Resources.textBundle.getString(zkmToString("")));
    JButton cancelButton = new JButton(Resources.textBundle.getString(zkmToString("")));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel sizeLabel = new JLabel();
    JComboBox sizeCombo = new JComboBox(dimensions);
    JLabel fileLabel = new JLabel();
    JTextField fileField = new JTextField();
    JButton openButton = new JButton();
    /**
     * Remains -1 if the window is closed by other means than OK or Cancel.
     */
    int status = -1;

    //button options
    final static int OK_OPTION = 0;
    final static int CANCEL_OPTION = 1;
    JLabel jLabel1 = new JLabel();
    JComboBox formatCombo = new JComboBox();
    JLabel typeLabel = new JLabel();
    JComboBox typeCombo = new JComboBox(type);

    /**
     * Without an owner frame JDialog is modeless, so showDialog returns at once with status still
     * -1.
     */
    public OutputSettingDialog() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public OutputSettingDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public File getSelectedFile()
    {
        // Builds the File from whatever is currently in the text field, including any extension
        // actionPerformed appended or replaced when OK was pressed.
        return new File(fileField.getText());
    }
    public Dimension getResolution()
    {
        // The width is the text before the first space and the height the text after the last
        // space, so every size item must start and end with a number separated by spaces; anything
        // else makes parseInt throw.
        String current = (String) sizeCombo.getSelectedItem();
        int firstSpaceIdx = current.indexOf(" ");
        int lastSpaceIdx = current.lastIndexOf(" ");
        int outWidth = Integer.parseInt(current.substring(0, firstSpaceIdx));
        int outHeight = Integer.parseInt(current.substring(lastSpaceIdx + 1, current.length()));
        return new Dimension(outWidth, outHeight);
    }

    public int showDialog() {
        super.show();
        return status;
    }

    public void addFormatItem(Vector v) {
        // Replaces the whole list. Each element is cast to String, so a Vector holding other types
        // throws ClassCastException.
        formatCombo.removeAllItems();
        for (int i = 0; i < v.size(); i++) {
            String currentItem = (String) v.elementAt(i);
            formatCombo.addItem(currentItem);
        }
    }
    
    public String getSelectedFormat() {
        // Needs at least one item, since an empty combo has no selected item to call toString on.
        return formatCombo.getSelectedItem().toString();
    }

    private void jbInit() throws Exception {
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        JPanel panel1 = new JPanel(gridBagLayout1);


        sizeLabel.setText(Resources.textBundle.getString(zkmToString("")));
        
        fileLabel.setText(Resources.textBundle.getString(zkmToString("")));
        fileField.setColumns(20);
        openButton.setText(Resources.textBundle.getString(zkmToString("")));
        // Starting both combos at index 0 means typeCombo matches the first extension until the
        // user or a browsed file changes it.
        sizeCombo.setSelectedIndex(0);
        typeCombo.setSelectedIndex(0);
        jLabel1.setText(Resources.textBundle.getString(zkmToString("")));
        typeLabel.setText(Resources.textBundle.getString(zkmToString("")));
        panel1.add(sizeLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 5, 0), 0, 0));

        panel1.add(fileLabel,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 5, 0), 0, 0));

        panel1.add(openButton,
                new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 20, 20), 0, 0));

        panel1.add(fileField,
                new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 20, 0), 0, 0));

        panel1.add(sizeCombo,
                new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 0, 0, 20), 0, 0));

        panel1.add(typeLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 5, 0), 0, 0));
        cp.add(panel1, BorderLayout.CENTER);

        JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        subPanel.add(okButton);
        subPanel.add(cancelButton);
        cp.add(subPanel, BorderLayout.SOUTH);

        panel1.add(typeCombo,
                new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 0, 5, 20), 0, 0));

        //Event handling
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        openButton.addActionListener(this);
        sizeCombo.addActionListener(this);
        pack();
    }

    /**Handles the buttons and the size combo
     */
    public void actionPerformed(ActionEvent e) {
        CustomFileChooser ch;
        Object subject = e.getSource();
        if (subject == openButton) {
            // The chooser starts from Environment.LORVOVIK_HOME and uses the filter returned by
            // MiscFileFilter.createSaveMovieFilter. If the user cancels, the field and the type
            // are left unchanged.
            ch = new CustomFileChooser(Environment.LORVOVIK_HOME);
            ch.setDialogType(JFileChooser.SAVE_DIALOG);
            javax.swing.filechooser.FileFilter mf1 = MiscFileFilter.createSaveMovieFilter();
            ch.setFileFilter(mf1);
            if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            String path = ch.getSelectedFile().getAbsolutePath();
            fileField.setText(path);
            // Syncs the type combo to the chosen file: the first recognized extension selects
            // index 0 and the second selects index 1; any other extension leaves the selection as
            // it was.
            String extension = Utils.getExtension(new File(path));
            if (extension != null && extension.equals(zkmToString(""))) {
                typeCombo.setSelectedIndex(0);
            } else if (extension != null && extension.equals(zkmToString(""))) {
                typeCombo.setSelectedIndex(1);
            }
        } else if (subject == okButton) {
            // An empty path shows an error and returns without setting status, so the dialog stays
            // open.
            if (fileField.getText().length() <= 0) {
                JOptionPane.showMessageDialog(this, Resources.textBundle.getString(zkmToString("")),
                        Resources.textBundle.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
                return;
            }
            String fileType = Utils.getExtension(new File(fileField.getText()));
            if (fileType == null) {
                //no extension given: take it from the selected file type
                int typeCbSel = typeCombo.getSelectedIndex();
                // Also assigns fileType, so the validation below sees the appended extension and
                // not null.
                if (typeCbSel == 0) {
                    fileType = zkmToString("");
                } else if (typeCbSel == 1) {
                    fileType = zkmToString("");
                }
                String saveName = fileField.getText() + "" + fileType;
                fileField.setText(saveName);
            } else if (fileType.equals(zkmToString("")) && typeCombo.getSelectedIndex() != 0) {
                //the extension does not match the selected file type, so replace it
                String replacedType = zkmToString("");
                String name = fileField.getText();
                name = name.substring(0, name.lastIndexOf("")) + replacedType;
                fileField.setText(name);
            } else if (fileType.equals(zkmToString("")) && typeCombo.getSelectedIndex() != 1) {
                //the extension does not match the selected file type, so replace it
                String name = fileField.getText();
                name = name.substring(0, name.lastIndexOf("")) + zkmToString("");
                fileField.setText(name);
            }
            //file type validation
            File f = new File(fileField.getText());
            // Rejects a path whose extension is neither recognized value; status stays unset and
            // the dialog remains open for correction.
            if (fileType == null || (!(fileType.equals(zkmToString(""))) && !(fileType.equals(zkmToString(""))))) {
                JOptionPane.showMessageDialog(this, Resources.textBundle.getString(zkmToString("")),
                        Resources.textBundle.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
                return;
            }
            //ask before overwriting an existing file
            if (f.exists()) {
                // In an OK/Cancel confirm, OK returns the same value as YES_OPTION, so only OK
                // continues. Cancel or closing the prompt keeps the dialog open.
                int option = JOptionPane.showConfirmDialog(this, f.getName() +
                        Resources.textBundle.getString(zkmToString("")),
                        Resources.textBundle.getString(zkmToString("")), JOptionPane.OK_CANCEL_OPTION);
                if (option != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            status = OK_OPTION;
            dispose();
        } else if (subject == cancelButton) {
            status = CANCEL_OPTION;
            dispose();
        } else if (subject == sizeCombo) {
        }
    }

    //decodes the encoded string constants of this class
    private static String zkmToString(String s) {
        // XORs each character with a key that cycles through five values by position (i % 5);
        // these keys differ from those of the other dialog's method, so the two methods are not
        // interchangeable.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
