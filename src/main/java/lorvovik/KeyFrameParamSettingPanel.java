/*
 * Builds a settings panel that edits an OptionParameters object in place, using a checkbox for
 * automatic key frame saving, a 1 to 100 slider for the motion filter and a combo box for key
 * frame interpolation, stacked in a one-column grid. The constructor stores params and calls
 * jbInit, which loads the current values into the controls and attaches listeners that write each
 * change straight back to params. It then calls jbInitInterpolation to add the third section.
 * Every caption is looked up in Resources.textBundle under a key produced by decodeText.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Resources;

class KeyFrameParamSettingPanel extends JPanel {
  GridLayout gridLayout1 = new GridLayout();
  TitledBorder titledBorder1;
  TitledBorder titledBorder2;
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JCheckBox autoKeyFrameSaveCheckBox = new JCheckBox();
  JLabel autoKeyFrameSaveLabel = new JLabel();
  JLabel motionFilterLabel = new JLabel();
  JSlider motionFilter = new JSlider();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel4 = new JPanel();
  JPanel jPanel5 = new JPanel();
  JPanel jPanel6 = new JPanel();
  OptionParameters params;
  int FILTER_MAX = 100;
  int FILTER_MIN = 1;

  /**
   * The entry order matters, because params stores the selected position (0 or 1), not the text.
   */
  String[] supportedInterpolation = {
    Resources.textBundle.getString(decodeText("")),
    Resources.textBundle.getString(decodeText(""))
  };
  TitledBorder titledBorderInterpolation;
  JPanel jPanelInterpolation = new JPanel();
  JLabel jLabelInterpolation = new JLabel(Resources.textBundle.getString(decodeText("")));
  JComboBox jComboInterpolation = new JComboBox(supportedInterpolation);

  public KeyFrameParamSettingPanel(OptionParameters params) {
    this.params = params;
    try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  private void jbInit() throws Exception {
    gridLayout1.setRows(3);
    gridLayout1.setColumns(1);
    this.setLayout(gridLayout1);
    autoKeyFrameSaveCheckBox.setSelected(params.isAutoKeyFrameSave());
    autoKeyFrameSaveCheckBox.setName(decodeText(""));
    autoKeyFrameSaveCheckBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            params.setAutoKeyFrameSave(autoKeyFrameSaveCheckBox.isSelected());
          }
        });
    motionFilter.setMaximum(FILTER_MAX);
    motionFilter.setMinimum(FILTER_MIN);
    motionFilter.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            motionFilterLabel.setText(Resources.textBundle.getString(decodeText("")) + decodeText("") + motionFilter.getValue());
            params.setMotionFilter(motionFilter.getValue());
          }

          // Decodes an obfuscated string literal of this listener.
          private String decodeText(String text) {
            char[] text1 =text.toCharArray();
            // Each char is XORed with the key at position i % 5. Because XOR is its own inverse,
            // running the result through the loop again restores the input.
            for (int i=0;i < text1.length;i++)
              text1 [i%text1 .length]^=(i%5==0)?125:(i%5==1)?23:(i%5==2)?19:(i%5==3)?119:107;
            return new String(text1);
          }
        });
    motionFilter.setValue(params.getMotionFilter());
    // If the stored value equals the slider's current value of 50, no change event fires, so the
    // label text is set here directly.
    motionFilterLabel.setText(Resources.textBundle.getString(decodeText("")) + decodeText("") + motionFilter.getValue());
    add(jPanel1, null);
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
        new Color(148, 145, 140)), Resources.textBundle.getString(decodeText("")));
    autoKeyFrameSaveLabel.setText(Resources.textBundle.getString(decodeText("")));
    jPanel1.setBorder(titledBorder1);
    jPanel1.add(autoKeyFrameSaveCheckBox, null);
    jPanel1.add(autoKeyFrameSaveLabel, null);
    add(jPanel2, null);
    titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
        new Color(148, 145, 140)), Resources.textBundle.getString(decodeText("")));
    jPanel2.setBorder(titledBorder2);
    jPanel2.setLayout(new BorderLayout());
    jPanel3.setLayout(new BorderLayout());
    jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.LINE_AXIS));

    jPanel3.add(motionFilter);
    JLabel less = new JLabel(Resources.textBundle.getString(decodeText("")));
    JLabel motionFilterLabel = new JLabel(Resources.textBundle.getString(decodeText("")));
    JLabel more = new JLabel(Resources.textBundle.getString(decodeText("")));
    jPanel4.add(less);
    jPanel4.add(Box.createHorizontalGlue());
    jPanel4.add(motionFilterLabel);
    jPanel4.add(Box.createHorizontalGlue());
    jPanel4.add(more);

    jPanel5.setLayout(new BoxLayout(jPanel5, BoxLayout.PAGE_AXIS));
    jPanel5.add(jPanel3);
    jPanel5.add(jPanel4);
    // The padding is 15 on top, 20 on each side and 30 below.
    jPanel5.setBorder(BorderFactory.createEmptyBorder(15, 20, 30, 20));

    jPanel2.add(jPanel5);

    jbInitInterpolation();

  }

  private void jbInitInterpolation() {
    // The stored index must be -1, 0 or 1, or JComboBox throws IllegalArgumentException. It is set
    // before the listener is added, so it is not written back.
    this.jComboInterpolation.setSelectedIndex(this.params.getKeyframeInterpolation());
    this.jComboInterpolation.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          KeyFrameParamSettingPanel.this.params.setKeyframeInterpolation(KeyFrameParamSettingPanel.this.jComboInterpolation.getSelectedIndex());
        }
      });
    add(jPanelInterpolation, null);
    titledBorderInterpolation =
        new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                         Resources.textBundle.getString(decodeText("")));
    jPanelInterpolation.setBorder(titledBorderInterpolation);
    jPanelInterpolation.add(jComboInterpolation, null);
  }

  // Decodes an obfuscated string literal.
  private static String decodeText(String text) {
    char[] text1 =text.toCharArray();
    // This is the same five-position XOR cycle, with the key used for every string outside the
    // slider listener.
    for (int i=0;i < text1.length;i++)
      text1 [i%text1 .length]^=(i%5==0)?29:(i%5==1)?3:(i%5==2)?53:(i%5==3)?19:85;
    return new String(text1);
  }
}
