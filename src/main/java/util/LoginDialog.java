/*
 * A window that steps the user through authorization screens: choosing the kind of authorization,
 * starting a trial, entering user information, installing a key and showing a hardware hash. The
 * screens share one CardLayout panel, and a single row of previous, OK and cancel buttons serves
 * all of them. Each display method shows one card, sets up the buttons, then calls
 * waitForPressingButton, which polls until a button listener sets buttonPressed and whichButton,
 * and returns that button code. Panels built with this window as listener call filled and
 * unfilled, which enable or disable OK. The getters read what the user entered after a display
 * method returns.
 */
package util;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

import lorvovik.Environment;

public class LoginDialog extends JFrame implements FilledListener
{
    /** 該当のボタンが押されたことを示します */
    public static final int OK_BUTTON = 0;
    /**
     * NEXT_BUTTON has the same value as OK_BUTTON, so a returned code cannot tell the two apart.
     */
    public static final int NEXT_BUTTON = OK_BUTTON;
    public static final int PREV_BUTTON = 1;
    public static final int CANCEL_BUTTON = 2;

    private final EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
    private OKButton ok;
    private CancelButton cancel;
    private PrevButton prev;
    /**
     * Set by a button listener on the event thread and polled in waitForPressingButton; both flags
     * are reset before each wait.
     */
    private boolean buttonPressed;
    /**
     * Holds OK_BUTTON, PREV_BUTTON or CANCEL_BUTTON; it stays CANCEL_BUTTON when a wait ends
     * without any press.
     */
    private int whichButton;
    private UserInfoPanel userInfoPanel;
    private HardwareHashPanel hardwareHashPanel;
    private InstallKeyPanel installKeyPanel;
    private SelectAuthorizePanel selectAuthorizePanel;
    private StartTrialPanel startTrialPanel;
    
    /**
     * Card container holding the five screens, each added under a name; cards.show switches
     * between them by that name.
     */
    private JPanel panels;
    private CardLayout cards;
    
    private JLabel msg;

    /**
     * Marks the owner's press flags with OK_BUTTON on click; it does not close or hide the window.
     */
    static class OKButton extends JButton implements ActionListener
    {
        private final LoginDialog owner;
        
        public OKButton(LoginDialog owner)
        {
            super(Resources.textBundle.getString(decode("")));
            this.owner = owner;
            addActionListener(this);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            owner.buttonPressed = true;
            owner.whichButton = OK_BUTTON;
        }

        /** Decodes a scrambled string constant. */
        private static String decode(String s)
        {
            char[] cs = s.toCharArray();
            int i = 0;
            // Each character is XORed with a key picked by its index modulo 5, so the key pattern
            // repeats every five characters and the length does not change.
            while (i < cs.length) {
                int key;
                switch (i % 5)
                {
                    case 0: key = 57; break;
                    case 1: key = 48; break;
                    case 2: key = 97; break;
                    case 3: key = 96; break;
                    default: key = 80; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }
    static class CancelButton extends JButton implements ActionListener
    {
        private final LoginDialog owner;
        
        public CancelButton(LoginDialog owner)
        {
            super();
            this.owner = owner;
            // The cancel label depends on whether the environment is in trial or registered state;
            // changeMsgCancelButton repeats this choice later.
            if (Environment.trial || Environment.registered)
                setText(Resources.textBundle.getString(decode("")));
            else
                setText(Resources.textBundle.getString(decode("")));
            addActionListener(this);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            owner.buttonPressed = true;
            owner.whichButton = CANCEL_BUTTON;
        }

        /** Decodes a scrambled string constant. */
        private static String decode(String s)
        {
            char[] cs = s.toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5)
                {
                    case 0: key = 87; break;
                    case 1: key = 41; break;
                    case 2: key = 11; break;
                    case 3: key = 115; break;
                    default: key = 11; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }
    static class PrevButton extends JButton implements ActionListener
    {
        private final LoginDialog owner;
        
        public PrevButton(LoginDialog owner)
        {
            super(Resources.textBundle.getString(decode("")));
            this.owner = owner;
            addActionListener(this);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            owner.buttonPressed = true;
            owner.whichButton = PREV_BUTTON;
        }

        /** Decodes a scrambled string constant. */
        private static String decode(String s)
        {
            char[] cs = s.toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5)
                {
                    case 0: key = 72; break;
                    case 1: key = 17; break;
                    case 2: key = 111; break;
                    case 3: key = 13; break;
                    default: key = 17; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }

    /**
     * Builds the whole window but leaves it hidden; it first appears when waitForPressingButton or
     * showMessage runs.
     */
    public LoginDialog()
    {
        setTitle(Resources.textBundle.getString(decode("")));
        BufferedImage screenImage = null;
        try
        {
            // A failed read only prints the trace, and a null result from ImageIO is skipped
            // below, so the window then opens without its own icon.
            screenImage = ImageIO.read(new File(Environment.LORVOVIK_ICON + decode("")));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        if (screenImage != null)
            setIconImage(screenImage);
        try
        {
            // Set before any component exists so the widgets below use this look and feel; if it
            // is not supported the default stays.
            UIManager.setLookAndFeel(new WindowsLookAndFeel());
        } catch (UnsupportedLookAndFeelException e)
        {
            //ignore
        }
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Places the top-left corner so a 500 by 300 window would be centered, for example at 710,
        // 390 on a 1920 by 1080 screen; pack at the end then resizes the window to its preferred
        // size and keeps this corner.
        setBounds(screenSize.width / 2 - 250, screenSize.height / 2 - 150, 500,
                300);
        buttonPressed = false;
        whichButton = CANCEL_BUTTON;

        msg = new JLabel();
        
        {
            JPanel panelMsg = new JPanel();
            {
                panelMsg.setLayout(new RowLayout(FlowLayout.LEFT));
                panelMsg.setOpaque(false);
                panelMsg.add(msg);
            }

            // OK and previous start disabled; display methods and the filled callbacks enable them
            // as each screen allows.
            ok = new OKButton(this);
            ok.setEnabled(false);
            ok.setOpaque(false);
            cancel = new CancelButton(this);
            cancel.setOpaque(false);
            prev = new PrevButton(this);
            prev.setOpaque(false);
            prev.setEnabled(false);

            Container panelBtn = BoxPanelCreator.create(BoxLayout.X_AXIS, null);
            panelBtn.add(Box.createGlue());
            panelBtn.add(prev);
            panelBtn.add(ok);
            panelBtn.add(Box.createGlue());
            panelBtn.add(cancel);
            panelBtn.add(Box.createGlue());

            // Three panels get this window in their constructor, which lets them report filled and
            // unfilled changes that toggle OK.
            panels = new JPanel(cards = new CardLayout());
            panels.setOpaque(false);
            panels.add(selectAuthorizePanel = new SelectAuthorizePanel(),
                    decode(""));
            panels.add(startTrialPanel = new StartTrialPanel(this),
                    decode(""));
            panels.add(userInfoPanel = new UserInfoPanel(this),
                    decode(""));
            panels.add(installKeyPanel = new InstallKeyPanel(this),
                    decode(""));
            panels.add(hardwareHashPanel = new HardwareHashPanel(),
                    decode(""));

            userInfoPanel.setDialog(this);
            hardwareHashPanel.setDialog(this);
            installKeyPanel.setDialog(this);

            // Stacks, from top to bottom: the message row, glue, an empty label, the card panel,
            // glue, the button row, and glue.
            JPanel panelCM = BoxPanelCreator.create(BoxLayout.Y_AXIS, null);
            panelCM.setOpaque(true);
            panelCM.setBackground(new Color(100, 200, 150));
            panelCM.add(panelMsg);
            panelCM.add(Box.createGlue());
            panelCM.add(new JLabel(""));
            panelCM.add(panels);
            panelCM.add(Box.createGlue());
            panelCM.add(panelBtn);
            panelCM.add(Box.createGlue());

            getContentPane().add(panelCM);

        }

        setVisible(false);
        // Closing the window never disposes it; the listener below asks first and ends the program
        // only on a yes answer.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent ev)
            {
                processSystemTerminate();
            }
        });

        pack();
    }
    
    /**
     * Exits the JVM with status 0 on yes; any other answer, including closing the prompt, leaves
     * the window open.
     */
    final void processSystemTerminate()
    {
        int res = JOptionPane.showConfirmDialog(this,
                Resources.textBundle.getString(decode("")), Resources.textBundle
                        .getString(decode("")),
                JOptionPane.YES_NO_OPTION);
        if (res == JOptionPane.YES_OPTION)
            System.exit(0);
    }
    
    /**
     * Called by a panel when its required input is complete; the OK button follows that state.
     */
    public void filled(FilledEvent e)
    {
        ok.setEnabled(true);
    }

    public void unfilled(FilledEvent e)
    {
        ok.setEnabled(false);
    }

    /**
     * Shows the user information card and returns the pressed button code. firstTime picks one of
     * two messages. OK is synced with the panel's current isFilled state, since the panel may have
     * been filled on an earlier visit and would send no new event.
     */
    public int displayUserInfoPanel(boolean firstTime)
    {
        cards.show(panels, decode(""));
        ok.setText(Resources.textBundle.getString(decode("")));
        prev.setEnabled(true);
        cancel.setEnabled(true);
        if (firstTime)
            msg.setText(Resources.textBundle.getString(decode("")));
        else
            msg.setText(Resources.textBundle.getString(decode("")));
        
        if (userInfoPanel.isFilled())
        {
            filled(new FilledEvent(userInfoPanel));
        }
        else
        {
            unfilled(new FilledEvent(userInfoPanel));
        }

        waitForPressingButton();
        return whichButton;
    }

    public String getUserName()
    {
        return userInfoPanel.getUserName();
    }

    public String getProductID()
    {
        return userInfoPanel.getProductID();
    }

    
    /**
     * Unlike the other screens, this one leaves the cancel button's enabled state as it was.
     */
    public int displayInstallKeyPanel()
    {
        cards.show(panels, decode(""));
        ok.setText(Resources.textBundle.getString(decode("")));
        prev.setEnabled(true);

        if (installKeyPanel.isFilled())
        {
            filled(new FilledEvent(installKeyPanel));
        }
        else
        {
            unfilled(new FilledEvent(installKeyPanel));
        }

        waitForPressingButton();
        return whichButton;
    }

    public String getInstallKey()
    {
        return installKeyPanel.getInstallKey();
    }

    
    /**
     * OK is always enabled here, because this screen only shows the given hash and asks for no
     * input.
     */
    public int displayHardwareHashPanel(String hardwareHash)
    {
        cards.show(panels, decode(""));
        hardwareHashPanel.setHardwareHash(hardwareHash);
        ok.setText(Resources.textBundle.getString(decode("")));
        ok.setEnabled(true);
        prev.setEnabled(true);
        cancel.setEnabled(true);

        waitForPressingButton();
        return whichButton;
    }

    
    /**
     * Previous is disabled since this is a first screen. The install key field is cleared after
     * the press, so a later visit to the key screen starts empty.
     */
    public int displaySelectAuthorizePanel()
    {
        cards.show(panels, decode(""));
        ok.setEnabled(true);
        prev.setEnabled(false);
        cancel.setEnabled(true);
        msg.setText(Resources.textBundle.getString(decode("")));
        waitForPressingButton();
        installKeyPanel.clear();
        return whichButton;
    }

    public boolean getKindOfAuthorization()
    {
        return selectAuthorizePanel.getSelected();
    }

    /**
     * trialDays is passed to the trial panel before the wait; previous is disabled on this screen
     * too.
     */
    public int displayStartTrialPanel(final int trialDays)
    {
        cards.show(panels, decode(""));
        startTrialPanel.setRestDay(trialDays);
        ok.setEnabled(true);
        prev.setEnabled(false);
        cancel.setEnabled(true);
        waitForPressingButton();
        return whichButton;
    }

    public boolean doesStartTrial()
    {
        return startTrialPanel.getSelected();
    }

    /**
     * Sends the same name and ID to both the hardware hash and user information panels so the two
     * screens agree.
     */
    public void setNameAndProductID(final String name, final String id)
    {
        hardwareHashPanel.setUserName(name);
        hardwareHashPanel.setProductID(id);
        userInfoPanel.setUserName(name);
        userInfoPanel.setProductID(id);
    }

    /**
     * Blocks the calling thread, checking every 100 ms, until a button listener sets
     * buttonPressed. It must run on a thread other than the Swing event thread, because the button
     * clicks that end the loop are handled there. If the thread is interrupted, the wait ends and
     * whichButton stays CANCEL_BUTTON.
     */
    public void waitForPressingButton()
    {
        buttonPressed = false;
        whichButton = CANCEL_BUTTON;
        if (!isVisible())
            setVisible(true);
        try
        {
            while (!buttonPressed)
                Thread.sleep(100);
        } catch (InterruptedException e)
        {
            // stop waiting when interrupted
        }
    }

    /**
     * Asks the user to confirm cancelling, with a message chosen by trial or registered state.
     * Returns true only for yes; no and a closed prompt both give false.
     */
    public boolean cancelled()
    {
        String msg = "";
        if (Environment.trial || Environment.registered)
            msg = Resources.textBundle.getString(decode(""));
        else
            msg = Resources.textBundle.getString(decode(""));
        int res = JOptionPane.showConfirmDialog(this, msg, Resources.textBundle
                .getString(decode("")),
                JOptionPane.YES_NO_OPTION);
        if (res == JOptionPane.YES_OPTION)
            return true;
        else if (res == JOptionPane.NO_OPTION)
            return false;
        return false;
    }

    /**
     * Makes the window visible first so the modal message is centered on it.
     */
    public void showMessage(String msg)
    {
        setVisible(true);
        JOptionPane.showMessageDialog(this, msg);
    }
    
    /**
     * Refreshes the cancel label after the trial or registered state may have changed. The null
     * check covers calls made before the constructor has created the button.
     */
    public void changeMsgCancelButton()
    {
        if (cancel != null)
        {
            if (Environment.trial || Environment.registered)
                cancel.setText(Resources.textBundle.getString(decode("")));
            else
                cancel.setText(Resources.textBundle.getString(decode("")));
        }
    }

    public void setOKButtonText(String t)
    {
        ok.setText(t);
    }

    /** Decodes a scrambled string constant. */
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        int i = 0;
        // The XOR key cycles with a period of five by index, and applying the same key again gives
        // back the input.
        while (i < cs.length) {
            int key;
            switch (i % 5)
            {
                case 0: key = 22; break;
                case 1: key = 111; break;
                case 2: key = 35; break;
                case 3: key = 66; break;
                default: key = 51; break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
