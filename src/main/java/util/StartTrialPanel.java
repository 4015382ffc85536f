/*
 * Shows a remaining-days label above two mutually exclusive radio buttons, one for a trial and one
 * for the full product, and records which one the user picked. Each nested button is its own
 * ActionListener. When clicked, it writes the outer panel's sel_ flag and relabels the owning
 * LoginDialog's OK button. setRestDay is called from outside to fill the label and decide whether
 * the trial button may be chosen. getSelected reports the choice, which starts as false to match
 * the pro button being created already selected.
 */
package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StartTrialPanel extends JPanel {

    private JLabel restDays;
    private TrialButton rbtnTrial;
    private ProButton rbtnPrime;
    private ButtonGroup btnGroup;
    /**
     * Both nested buttons read this to update the OK button text, so it must be non-null before
     * any button is clicked.
     */
    private LoginDialog dialog_;

    // false : start prime, true : start trial
    private boolean sel_;

    public StartTrialPanel(LoginDialog dlg) {
        setOpaque(false);

        dialog_ = dlg;
        sel_ = false;

        restDays = new JLabel();
        rbtnTrial = new TrialButton(this);
        rbtnPrime = new ProButton(this);

        // The ButtonGroup makes the two buttons exclusive. sel_ changes only in their action
        // listeners, and a programmatic setSelected fires no ActionEvent, so it would leave sel_
        // unchanged.
        btnGroup = new ButtonGroup();
        btnGroup.add(rbtnTrial);
        btnGroup.add(rbtnPrime);

        JPanel panel = new JPanel();
        // Four rows in one column, but only three children are added, so the last row has zero
        // height and only adds its 5-pixel gap to the preferred height.
        panel.setLayout(new TableLayout(4, 1));
        panel.setOpaque(false);
        panel.add(restDays);
        panel.add(rbtnTrial);
        panel.add(rbtnPrime);
        add(panel);
    }

    public boolean getSelected() {
        return sel_;
    }

    /**
     * Negative days disables the trial button, zero keeps it enabled with its own message, and any
     * positive count is shown between a prefix and a suffix text. When Resources.flag is set, both
     * special cases are skipped and every value takes the last path.
     */
    public void setRestDay(int days) {
        if (!Resources.flag) {
            if (days < 0) {
                restDays.setText(Resources.textBundle.getString(zkmToString("")));
                rbtnTrial.setEnabled(false);
                return;
            }
        }
        if (!Resources.flag) {
            if (days == 0) {
                restDays.setText(Resources.textBundle.getString(zkmToString("")));
                rbtnTrial.setEnabled(true);
                return;
            }
        }

        // For days = 7 the label reads the prefix resource, then "7", then the suffix resource,
        // joined with no extra spaces.
        restDays.setText(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(Resources.textBundle
                .getString(zkmToString(""))))).append(days).append(Resources.textBundle.getString(zkmToString("")))));
        rbtnTrial.setEnabled(true);
    }

    // Decodes a string literal by XOR-ing each character with a five-value rotating key.
    private static String zkmToString(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 105;
                    break;
            }
            // XOR with the same key restores a character, so this routine is its own inverse. i %
            // 5 picks the key, so index 6 uses the case 1 value.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

    /**
     * Choosing this button clears sel_, so getSelected reports the full-product path.
     */
    static class ProButton extends JRadioButton implements ActionListener {

        private final StartTrialPanel owner;

        public ProButton(StartTrialPanel startTrialPanel) {
            // The true argument starts this button selected, matching sel_ = false in the panel
            // constructor. The unqualified call resolves to ProButton's own zkmToString, which
            // shadows the outer one and uses a different key cycle.
            super(Resources.textBundle.getString(zkmToString("")), true);
            owner = startTrialPanel;
            setOpaque(false);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nested classes may write the outer class's private fields directly. Apart from the
            // constructor, this is the only place sel_ becomes false.
            owner.sel_ = false;
            owner.dialog_.setOKButtonText(Resources.textBundle.getString(zkmToString("")));
        }

        // Decodes a string literal by XOR-ing each character with a five-value rotating key.
        private static String zkmToString(String s) {
            char[] chars = s.toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            return new String(chars);
        }
    }

    /**
     * Choosing this button sets sel_ to true. setRestDay disables it when the day count is
     * negative.
     */
    static class TrialButton extends JRadioButton implements ActionListener {

        private final StartTrialPanel owner;

        public TrialButton(StartTrialPanel startTrialPanel) {
            // With no selected argument it starts unselected, so only one button in the group is
            // selected at first.
            super(Resources.textBundle.getString(zkmToString("")));
            owner = startTrialPanel;
            setOpaque(false);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            owner.sel_ = true;
            owner.dialog_.setOKButtonText(Resources.textBundle.getString(zkmToString("")));
        }

        // Decodes a string literal by XOR-ing each character with a five-value rotating key.
        private static String zkmToString(String s) {
            char[] chars = s.toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 45;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 74;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            return new String(chars);
        }
    }

}
