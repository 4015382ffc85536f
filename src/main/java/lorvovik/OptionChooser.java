/*
 * Shows a modal options dialog whose tabs are panels that all edit the same OptionParameters
 * object. The show method blocks until the dialog is hidden, then saves the options, so saving
 * happens whether the button or the window's close control ended it. The graphics tab is added
 * only in normal mode, yet its panel is always built and is the one the button handler queries.
 */
package lorvovik;

import java.awt.event.ActionListener;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import util.Resources;

public class OptionChooser
{
  OptionParameters optionParam;
  JButton jButton1 = new JButton();
  JDialog dialog;
  GraphicsParamSelectingPanel jPanel1;
  VariousParamSettingPanel jPanel2;
  KeyFrameParamSettingPanel jPanel3;
  CharacterSettingPanel jPanel4;
  /**
   * Class used to find the owning frame; it is loaded on first need and shared by all choosers.
   */
  static Class frameClass;

  public OptionChooser(OptionParameters optionParam)
  {
    this.optionParam = optionParam;
  }

  public void show(Component component)
  {
    Frame frame = null;
    // For a non-frame component, the nearest ancestor of that class becomes the owner; if none is
    // found the owner is null and Swing supplies a shared hidden frame.
    if (!(component instanceof Frame)) {
      if (frameClass == null) {
        frameClass = loadClass(zkmToString(""));
      }
      frame = (Frame)SwingUtilities.getAncestorOfClass(frameClass, component);
    }
    else {
      frame = (Frame)component;
    }
    this.dialog = new JDialog(frame, Resources.textBundle.getString(zkmToString("")), true);
    // pack() below replaces this size with one computed from preferred sizes, such as the 400x300
    // tab pane.
    this.dialog.setSize(700, 300);
    BorderLayout layout = new BorderLayout();
    this.dialog.getContentPane().setLayout(layout);
    this.jButton1.setText(Resources.textBundle.getString(zkmToString("")));
    // jButton1 is created once per chooser, so each call to show adds another listener and a later
    // click runs the handler once per earlier call.
    this.jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) { OptionChooser.this.jButton1_actionPerformed(event); }
    });

    this.jPanel1 = new GraphicsParamSelectingPanel(this.optionParam);
    this.jPanel2 = new VariousParamSettingPanel(this.optionParam);
    this.jPanel3 = new KeyFrameParamSettingPanel(this.optionParam);
    this.jPanel4 = new CharacterSettingPanel(this.optionParam);

    JTabbedPane tabbedPane = new JTabbedPane();
    if (Environment.mode == Environment.NORMAL_MODE) {
      tabbedPane.add(this.jPanel1, Resources.textBundle.getString(zkmToString("")));
    }

    tabbedPane.add(this.jPanel2, Resources.textBundle.getString(zkmToString("")));
    tabbedPane.add(this.jPanel3, Resources.textBundle.getString(zkmToString("")));
    tabbedPane.add(this.jPanel4, Resources.textBundle.getString(zkmToString("")));

    tabbedPane.setPreferredSize(new Dimension(400, 300));
    this.dialog.setResizable(false);
    JPanel buttonPanel = new JPanel();
    this.dialog.getContentPane().add(tabbedPane, BorderLayout.CENTER);
    this.dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(this.jButton1, null);
    // A modal dialog's show blocks here until it is hidden, so saveOptions runs only after the
    // user leaves the dialog.
    this.dialog.pack(); this.dialog.setLocationRelativeTo(component); this.dialog.show();
    this.optionParam.saveOptions();
  }

  /**
   * getOptionParameters is called before hiding, because hiding lets the blocked show call resume
   * and save.
   */
  void jButton1_actionPerformed(ActionEvent event) {
    this.jPanel1.getOptionParameters();
    this.dialog.setVisible(false);
  }
  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no try
   * block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage()); }
  }

  /**
   * Same per-index XOR as the other helpers, with this class's own five keys.
   */
  private static String zkmToString(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    int key;

    while (i < length) {
      switch (i % 5) {
      default:
        key = 56; break;
      case 1:
        key = 55; break;
      case 2:
        key = 107; break;
      case 3:
        key = 89; break;
      case 0:
        key = 119; break;
      }
      chars[i] = ((char)(chars[i] ^ key));
      i++;
    }

    return new String(chars);
  }
}
