/*
 * Builds a four-row settings panel holding, top to bottom, the playback speed slider, the keyframe
 * interval slider, the AVI frame rate slider and the loop check box, each in a titled etched
 * border. The constructor stores the OptionParameters, and jbInit reads it once to seed each
 * control. Afterwards the listeners, each given this panel, read their control and write the new
 * value into params and, for sliders, into the matching label. Fields are package-visible so those
 * listeners can reach them.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import util.Resources;

/**
 * パラメータの細かい設定を行うパネル;
 */
class VariousParamSettingPanel extends JPanel {
    /** GridレイアウトのGridLayout;4*1にこのパネルはなっている. */
    GridLayout gridLayout1 = new GridLayout();
    /** 最初の行title用のTitledBorder;. */
    TitledBorder titledBorder1;
    /** 2行目title用のTitledBorder;. */
    TitledBorder titledBorder2;
    /** 3行目title用のTitledBorder;. */
    TitledBorder titledBorder3;
    /** 4行目title用のTitledBorder;. */
    TitledBorder titledBorder4;
    /** 1行目パネル;. */
    JPanel jPanel1 = new JPanel();
    /** 2行目パネル;. */
    JPanel jPanel2 = new JPanel();
    /** 3行目パネル;. */
    JPanel jPanel3 = new JPanel();
    /** 4行目パネル;. */
    JPanel jPanel4 = new JPanel();
    /** keyFrame間の経過時間. */
    JSlider timeBetweenLorvovikKeyFrame = new JSlider();
    /** aviのfps. */
    JSlider aviFrameRate = new JSlider();
    /** re-playの再生速度. */
    JSlider animationPlayingSpeed = new JSlider();
    /** ループ on/off. */
    JCheckBox animationLoopCheckBox = new JCheckBox();
    /** aviFrameRate表示用label. */
    JLabel aviFrameRateLabel = new JLabel();
    /** keyframe間の経過時間表示用. */
    JLabel timeBetweenLorvovikKeyFrameLabel = new JLabel();
    /** 再生速度表示用. */
    JLabel animationPlayingSpeedLabel = new JLabel();
    /** loopのon/off表示用. */
    JLabel animationLoopLabel = new JLabel();

    OptionParameters params;

    /** Construir i crear el panel. */
    public VariousParamSettingPanel(OptionParameters params) {
        this.params = params;
        try {
            // params must be assigned before this call because jbInit reads it; an exception in
            // jbInit is printed and construction still finishes.
            this.jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Inizialitzar el panel.
     * @throws Exception Si hi ha algun error inizialitzant el panel.
     */
    private void jbInit() throws Exception {
        // Four rows by one column, so the order of the add calls below fixes which row each
        // sub-panel lands in.
        this.gridLayout1.setRows(4);
        this.gridLayout1.setColumns(1);
        this.setLayout(this.gridLayout1);

        // Maximum is set before setValue because JSlider clamps the value to its range; with the
        // default maximum of 100, a stored interval of 500 would become 100.
        this.timeBetweenLorvovikKeyFrame.setMaximum(1000);
        // The listener is registered before setValue so that, when setValue changes the value,
        // stateChanged runs, fills the label and writes the value back to params.
        this.timeBetweenLorvovikKeyFrame.addChangeListener(
                new KeyFrameTimeListener(this));
        this.timeBetweenLorvovikKeyFrame.setValue(
                (int) this.params.getTimeBetweenKeyFrame());

        // AVI frame rate range is 0 to 40; a stored rate above 40 is shown as 40 because setValue
        // clamps to this range.
        this.aviFrameRate.setMaximum(40);
        this.aviFrameRate.addChangeListener(
                new AviFrameRateListener(this));
        this.aviFrameRate.setValue(this.params.getAviFrameRate());

        this.animationPlayingSpeed.setMaximum(100);
        this.animationPlayingSpeed.addChangeListener(
                new PlaybackSpeedListener(this));
        this.animationPlayingSpeed.setValue(this.params.getPreviewFramerate());

        // setSelected fires no ActionEvent, so params is only written again when the user clicks
        // the box.
        this.animationLoopCheckBox.setSelected(this.params.isAnimationLoop());
        // setName sets the component's internal name, not visible text; the row's caption comes
        // from titledBorder4.
        this.animationLoopCheckBox.setName(decode(""));
        this.animationLoopCheckBox.addActionListener(
                new LoopToggleListener(this));


        // 各スライダーの大きさを指定
        Dimension largeur = new Dimension(250, 25);
        // Preferred and maximum sizes are both 250 by 25 so BoxLayout does not stretch a slider
        // past that in a wider row.
        this.animationPlayingSpeed.setPreferredSize(largeur);
        this.timeBetweenLorvovikKeyFrame.setPreferredSize(largeur);
        this.aviFrameRate.setPreferredSize(largeur);
        this.animationPlayingSpeed.setMaximumSize(largeur);
        this.timeBetweenLorvovikKeyFrame.setMaximumSize(largeur);
        this.aviFrameRate.setMaximumSize(largeur);

        // 1行目には再生速度を表示
        this.add(this.jPanel1, null);
        // The row runs horizontally: a 10-pixel strut, the slider, a 20-pixel strut, the value
        // label and a final 20-pixel strut.
        this.jPanel1.setLayout(new BoxLayout(this.jPanel1, BoxLayout.LINE_AXIS));
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(
            Color.white, new Color(148, 145, 140)),
            Resources.textBundle.getString(decode("")));
        this.jPanel1.setBorder(titledBorder1);
        this.jPanel1.add(Box.createHorizontalStrut(10));
        this.jPanel1.add(this.animationPlayingSpeed, null);
        this.jPanel1.add(Box.createHorizontalStrut(20));
        this.jPanel1.add(this.animationPlayingSpeedLabel, null);
        this.jPanel1.add(Box.createHorizontalStrut(20));

        // 2行目にkeyframeの経過時間を表示
        this.add(this.jPanel2, null);
        this.jPanel2.setLayout(new BoxLayout(this.jPanel2, BoxLayout.LINE_AXIS));
        this.titledBorder2 = new TitledBorder(
                BorderFactory.createEtchedBorder(
                    Color.white, new Color(148, 145, 140)),
                Resources.textBundle.getString(decode("")));
        this.jPanel2.setBorder(this.titledBorder2);
        this.jPanel2.add(Box.createHorizontalStrut(10));
        this.jPanel2.add(this.timeBetweenLorvovikKeyFrame, null);
        this.jPanel2.add(Box.createHorizontalStrut(20));
        this.jPanel2.add(this.timeBetweenLorvovikKeyFrameLabel, null);
        this.jPanel2.add(Box.createHorizontalStrut(20));

        // 3行目にaviファイルのfps表示
        this.add(this.jPanel3, null);
        this.jPanel3.setLayout(new BoxLayout(this.jPanel3, BoxLayout.LINE_AXIS));
        this.titledBorder3 = new TitledBorder(
            BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
            Resources.textBundle.getString(decode("")));
        this.jPanel3.setBorder(this.titledBorder3);
        this.jPanel3.add(Box.createHorizontalStrut(10));
        this.jPanel3.add(this.aviFrameRate, null);
        this.jPanel3.add(Box.createHorizontalStrut(20));
        this.jPanel3.add(this.aviFrameRateLabel, null);
        this.jPanel3.add(Box.createHorizontalStrut(20));

        // 4行目にループのon/offなど
        this.add(jPanel4, null);
        // jPanel4 keeps JPanel's default FlowLayout, so the check box is centred in its row
        // instead of being arranged by BoxLayout.
        this.titledBorder4 = new TitledBorder(
                BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
                Resources.textBundle.getString(decode("")));
        this.jPanel4.setBorder(this.titledBorder4);
        this.jPanel4.add(this.animationLoopCheckBox);
    }

    /** 埋め込み文字列を復号する (文字ごとに5周期のキーでXOR). */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Each character is XORed with a key picked by its index modulo 5, so the keys repeat
        // every five characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
