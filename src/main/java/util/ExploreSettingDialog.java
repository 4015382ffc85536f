package util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorvovik.MiscFileFilter;

public class ExploreSettingDialog extends JDialog implements ActionListener
{
    JButton okButton;
    JButton cancelButton;
    GridBagLayout gridBagLayout1;
    JLabel fileLabel;
    JTextField fileField;
    JButton openButton;
    int status;
    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;
    JPanel panel1;
    BorderLayout borderLayout1;
    
    public ExploreSettingDialog(final Frame owner, final String title, final boolean modal) {
        super(owner, title, modal);
        this.okButton = new JButton(Resources.textBundle.getString(decodeString("")));
        this.cancelButton = new JButton(Resources.textBundle.getString(decodeString("")));
        this.gridBagLayout1 = new GridBagLayout();
        this.fileLabel = new JLabel();
        this.fileField = new JTextField();
        this.openButton = new JButton();
        this.status = -1;
        this.panel1 = new JPanel();
        this.borderLayout1 = new BorderLayout();
        try {
            this.jbInit();
            this.pack();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public ExploreSettingDialog() {
        this(null, "", false);
    }
    
    public File getSelectedFile() {
        return new File(this.fileField.getText());
    }
    
    public int showDialog() {
        super.show();
        return this.status;
    }
    
    private void jbInit() throws Exception {
        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        final JPanel panel = new JPanel(this.gridBagLayout1);
        this.fileLabel.setText(decodeString(""));
        this.fileField.setColumns(20);
        this.fileField.setText(HelpExplore.iexplore);
        this.openButton.setText(decodeString(""));
        panel.add(this.fileLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(15, 10, 5, 0), 0, 0));
        panel.add(this.openButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 10, 0, 20), 0, 0));
        panel.add(this.fileField, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, 10, 0, new Insets(0, 10, 0, 0), 0, 0));
        contentPane.add(panel, BorderLayout.CENTER);
        final JPanel panel2 = new JPanel(new FlowLayout(1));
        panel2.add(this.okButton);
        panel2.add(this.cancelButton);
        contentPane.add(panel2, BorderLayout.SOUTH);
        this.okButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
        this.openButton.addActionListener(this);
    }
    
    public void actionPerformed(final ActionEvent actionEvent) {
        final boolean a = Resources.flag;
        JButton button = this.openButton;
        if (!a) {
            if (actionEvent.getSource() == this.openButton) {
                final CustomFileChooser customFileChooser = new CustomFileChooser(HelpExplore.defIexplore);
                customFileChooser.setDialogType(1);
                customFileChooser.setFileFilter(MiscFileFilter.createExeFileFilter());
                if (customFileChooser.showSaveDialog(this) != 0) {
                    return;
                }
                final String s = customFileChooser.getSelectedFile().getAbsolutePath();
                this.fileField.setText(s);
                return;
            }
            if (actionEvent.getSource() == this.okButton) {
                final String s2 = this.fileField.getText().substring(0, this.fileField.getText().lastIndexOf(""));
                Logger.log(decodeString("").concat(String.valueOf(String.valueOf(s2))));
                final File file = new File(s2);
                final String extension = Utils.getExtension(new File(this.fileField.getText()));
                final String s3 = decodeString("").concat(String.valueOf(String.valueOf(extension)));
                Logger.log(s3);
                if (!file.exists()) {
                    JOptionPane.showMessageDialog(this, decodeString(""), decodeString(""), 0);
                    return;
                }
                if (extension == null || !extension.equals(decodeString(""))) {
                    JOptionPane.showMessageDialog(this, decodeString(""), decodeString(""), 0);
                    return;
                }
                this.status = 0;
                this.dispose();
                return;
            }
            button = this.cancelButton;
        }
        if (actionEvent.getSource() == button) {
            this.status = 1;
            this.dispose();
        }
    }
    
    // Reverses the XOR obfuscation applied to string constants.
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int beginIndex = 0;
        while (beginIndex < length) {
            final char c = charArray[beginIndex];
            char c2 = '\0';
            switch (beginIndex % 5) {
                default: {
                    c2 = 'q';
                    break;
                }
                case 0: {
                    c2 = 't';
                    break;
                }
                case 1: {
                    c2 = 'q';
                    break;
                }
                case 2: {
                    c2 = '\u000b';
                    break;
                }
                case 3: {
                    c2 = 'j';
                    break;
                }
            }
            charArray[beginIndex] = (char)(c ^ c2);
            ++beginIndex;
        }
        return new String(charArray);
    }
}
