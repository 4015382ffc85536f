/*
 * Opens an AWT file dialog in load mode while the frame is being built, and keeps the chosen
 * file's full path and bare name for the two getters. The constructor adds one button, registers
 * the frame as its own window listener, then blocks in the dialog before it returns. main then
 * shows and sizes the frame. Only windowClosing reacts to events, by disposing the frame.
 */
package display;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class GFileDialog extends Frame implements ActionListener, WindowListener
{

    /**
     * Returns null if the dialog was cancelled, because the fields are set only when a file was
     * picked.
     */
    String getFileName()
    {
        return _filename;
    }

    String getLocalFileName()
    {
        return _localFileName;
    }

    GFileDialog()
    {
        super(zkmToString(""));

        setLayout(new FlowLayout());
        button = new Button(zkmToString(""));
        button.addActionListener(this);
        add(button);

        addWindowListener(this);

        FileDialog filedialog = new FileDialog(this, zkmToString(""), 0);
        filedialog.show();
        // getFile returns null on cancel, so both fields then keep their default null.
        if (filedialog.getFile() != null) {
            // The full path is the directory string joined directly to the file name.
            _filename = new String(filedialog.getDirectory() + filedialog.getFile());
            _localFileName = new String(filedialog.getFile());
        }
    }

    public static void main(String args[])
    {
        GFileDialog gfiledialog = new GFileDialog();
        gfiledialog.setVisible(true);
        gfiledialog.setSize(300, 500);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
    }

    public void windowActivated(WindowEvent windowevent)
    {
    }

    public void windowClosed(WindowEvent windowevent)
    {
    }

    public void windowDeactivated(WindowEvent windowevent)
    {
    }

    public void windowDeiconified(WindowEvent windowevent)
    {
    }

    public void windowIconified(WindowEvent windowevent)
    {
    }

    public void windowOpened(WindowEvent windowevent)
    {
    }

    public void windowClosing(WindowEvent windowevent)
    {
        // Without this call, the window's close control would leave the frame open.
        dispose();
    }

    Button button;
    String _filename;
    String _localFileName;

    private static String zkmToString(String s)
    {
        char ac[] = s.toCharArray();
        int length = ac.length;
        int j = 0;
        // XOR every character with a key cycling over five values
        while (j < length) {
            int l;
            switch(j % 5)
            {
            case 0: // '\0'
                l = 21;
                break;

            case 1: // '\001'
                l = 33;
                break;

            case 2: // '\002'
                l = 73;
                break;

            case 3: // '\003'
                l = 15;
                break;

            default:
                l = 70;
                break;
            }
            // The key index is j % 5, so j = 6 uses 33, and running the routine twice restores the
            // input.
            ac[j] = (char)(ac[j] ^ l);
            j++;
        }
        return new String(ac);
    }
}
