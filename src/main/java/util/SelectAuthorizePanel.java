/*
 * Shows two mutually exclusive radio buttons stacked in a two-row table and records which one the
 * user last chose. Each button holds the panel and writes its shared sel_ field from its own
 * action listener. getSelected therefore reads true for the first button and false for the second.
 * Resources.textBundle must already be loaded, because both labels are read from it during
 * construction.
 */
package util;

public class SelectAuthorizePanel extends javax.swing.JPanel {
  private ProButton proButton;
  private TrialButton trialButton;
  private javax.swing.ButtonGroup group;
  private boolean sel_;
  public SelectAuthorizePanel() {
    setOpaque(false);
    // sel_ starts true to match the first button, which is created selected.
    sel_ = true;
    proButton = new ProButton(this);
    trialButton = new TrialButton(this);

    group = new javax.swing.ButtonGroup();
    group.add(proButton);
    group.add(trialButton);

    javax.swing.JPanel panel = new javax.swing.JPanel();
    panel.setLayout(new TableLayout(2,1));
    panel.setOpaque(false);
    panel.add(proButton);
    panel.add(trialButton);
    add(panel);
  }
  public boolean getSelected() {
    return sel_;
  }
  /**
   * Disabling the second button does not reset sel_, so if that button was already chosen,
   * getSelected keeps returning false.
   */
  public void setTrialEnabled(boolean flag) {
    trialButton.setEnabled(flag);
  }
  static class ProButton extends javax.swing.JRadioButton
    implements java.awt.event.ActionListener {
    public ProButton(SelectAuthorizePanel panel) {
      // The true argument makes this button start selected, which matches the initial sel_.
      super(Resources.textBundle.getString(decode(""))
	    , true);
      outer = panel;
      setOpaque(false);
      addActionListener(this);
    }
    public void actionPerformed(java.awt.event.ActionEvent e) {
      outer.sel_ = true;
    }
    private final SelectAuthorizePanel outer;
    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
      char[] c = s.toCharArray();
      int l = c.length;
      int i = 0;
      while (i < l) {
        c[i] ^= (char) ("Cg&XM".charAt(i % 5));
        i++;
      }
      return new String(c);
    }
  }
  static class TrialButton extends javax.swing.JRadioButton
    implements java.awt.event.ActionListener
  {
    /**
     * Created unselected; the ButtonGroup clears it whenever the other button is chosen.
     */
    public TrialButton(SelectAuthorizePanel panel) {
      super(Resources.textBundle.getString(decode(""))
	    );
      outer = panel;
      setOpaque(false);
      addActionListener(this);
    }
    public void actionPerformed(java.awt.event.ActionEvent e) {
      outer.sel_ = false;
    }
    private final SelectAuthorizePanel outer;
    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
      char[] c = s.toCharArray();
      int l = c.length;
      int i = 0;
      while (i < l) {
        c[i] ^= (char) ("koHB:".charAt(i % 5));
        i++;
      }
      return new String(c);
    }
  }
}
