/*
 * A window that plots motion data from a BodyTraj in a GraphPanel, with a combo box of series
 * keys, a show button, zoom buttons and a vertical slider. getInstance lazily creates one shared
 * instance in the static kc. setBodyTraj hands the trajectory to the panel and refills the combo
 * from its _table keys, and the show button loads raw and filtered motion vectors for the chosen
 * key. Zoom and slider both act on gPanel.yscale and gPanel.origin.y, keeping the slider range at
 * height times yscale and its value equal to origin.y.
 */
package util;

import display.BodyTraj;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LorvovikChart extends JFrame implements ActionListener, ChangeListener {

  // グラフ描画パネル
  GraphPanel gPanel = null;

  // ボタンタグ等の配置場
  JPanel buttonPanel = new JPanel();

  // フレーム選択コンボボックス
  JComboBox lineCombo = new JComboBox();

  // 選択フレーム描画ボタン
  JButton showButton = new JButton(unscramble(""));

  // フィルタ分析ボタン
  JButton filterButton = new JButton(unscramble(""));

  // ズーム関連のボタン
  JButton zoomIn = new JButton("");
  JButton zoomOut = new JButton("");
  /**
   * Its value mirrors gPanel.origin.y: stateChanged copies the slider into origin.y, and the zoom
   * handlers copy origin.y back into the slider.
   */
  JSlider ySlider = new JSlider();

  // 唯一のKropsChartのインスタンス．
  public static LorvovikChart kc = null;
  
  public LorvovikChart() {
    setSize(700,500);
    // コンポーネントを追加する．
    getContentPane().setLayout(new BorderLayout());
    gPanel = new GraphPanel(this);
    gPanel.setPreferredSize(new Dimension(650,500));
    getContentPane().add(gPanel, BorderLayout.CENTER);
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    
    // actionPerformed has no branch for the combo, so choosing an entry draws nothing until the
    // show button is pressed.
    lineCombo.addActionListener(this);
    // 表示ボタン等にリスナーを登録する．
    showButton.addActionListener(this);

    zoomIn.addActionListener(this);
    zoomOut.addActionListener(this);
    
    // ボタンを配置する．
    buttonPanel.add(Box.createHorizontalStrut(10));
    buttonPanel.add(lineCombo);
    buttonPanel.add(zoomIn);
    buttonPanel.add(zoomOut);
    buttonPanel.add(Box.createHorizontalStrut(10));
    buttonPanel.add(showButton);

    // y方向のスクロールを追加する．
    getContentPane().add(ySlider, BorderLayout.WEST);
    ySlider.setOrientation(JSlider.VERTICAL);
    ySlider.setInverted(true);
    // pack must run before the panel size is read, since d sets the initial origin and slider
    // range. With height 500 and yscale 1, the origin is 250 and the slider runs 0 to 500.
    this.pack();
    gPanel.d = gPanel.getSize();
    gPanel.origin.y = gPanel.d.height / 2;
    ySlider.setMinimum(0);
    ySlider.setMaximum((int)(gPanel.d.height * gPanel.yscale));
    ySlider.setValue(gPanel.origin.y);
    // Registered after the initial setValue, so building the slider does not call stateChanged.
    ySlider.addChangeListener(this);
    // 下に行くに従って値は大きい，と逆転させる．
    ySlider.setInverted(true);
  }

  /**
   * このインスタンス唯一つのkcを取得する
   *
   * @return kc このチャートのインスタンス
   */
  public static LorvovikChart getInstance() {
    // The first call constructs the frame; later calls return that same object.
    if (kc == null){
      kc = new LorvovikChart();
    }
    return kc;
  }

  /**
   * 描画，解析するためのBodyTrajオブジェクトをセットする
   *
   * @param bodyTraj BodyTrajオブジェクト
   */
  public void setBodyTraj(BodyTraj bodyTraj) {
    // The panel receives the argument even when it is null; a null then returns early and leaves
    // the combo's earlier items in place.
    gPanel.bodyTraj = bodyTraj;
    if(bodyTraj == null)
      return;

    lineCombo.removeAllItems();
    Enumeration e = bodyTraj._table.keys();
    
    // A fixed first entry goes in before the table keys, so it is selected by default after a
    // refill.
    lineCombo.addItem(unscramble(""));
    while(e.hasMoreElements()) {
      String bidx = (String)e.nextElement();
      lineCombo.addItem(bidx);
    }
    repaint();
    // Packs again so the window fits the widened combo.
    this.pack();
  }

  /**
   * Changing the value fires stateChanged, which moves gPanel.origin.y to match.
   */
  public void setYSliderValue(int value) {
    ySlider.setValue(value);
  }
  
  public void actionPerformed(ActionEvent evt) {
    // 選択されたフレームを描画する．
    if(evt.getSource().equals(showButton)) {
      // getMotionVector takes an array of keys, so the single selection is wrapped in a
      // one-element array.
      String selected[] = new String[1];
      selected[0] = (String)lineCombo.getSelectedItem();
      // 以前のデータを破棄する．
      if(gPanel.data != null) {
        gPanel.data.removeAllElements();
        gPanel.data = null;
      }
      // This needs a non-null bodyTraj from setBodyTraj, or the call throws NullPointerException.
      gPanel.data = gPanel.bodyTraj.getMotionVector(selected);
      gPanel.fildata = gPanel.bodyTraj.getFilteredMotionVector(selected);
      if(gPanel.data != null){
        // frameno becomes the last index of the first vector: 120 samples give 119.
        gPanel.frameno = ((Vector)gPanel.data.elementAt(0)).size() - 1;
      }
      repaint();
    }
    if(evt.getSource().equals(zoomIn)) {
      // The slider maximum is raised before the doubled origin is set, so the new value is not
      // clamped to the old range. Origin 250 with yscale 1 becomes 500 with yscale 2.
      gPanel.yscale *= 2;
      ySlider.setMaximum((int)(gPanel.getHeight() * gPanel.yscale));
      gPanel.origin.y *= 2;
      ySlider.setValue(gPanel.origin.y);
      // 再描画する
      repaint();
    }
    if(evt.getSource().equals(zoomOut)) {
      // Integer halving truncates, so origin 251 becomes 125; the smaller value already fits the
      // old maximum before it shrinks.
      gPanel.yscale /= 2;
      gPanel.origin.y /= 2;
      ySlider.setValue(gPanel.origin.y);
      ySlider.setMaximum((int)(gPanel.getHeight() * gPanel.yscale));
      // 再描画する
      repaint();
    }
  }

  public void stateChanged(ChangeEvent evt) {
    // Only events from ySlider move the origin; others return at once.
    if(!evt.getSource().equals(ySlider))
      return;
    int value = ySlider.getValue();
    gPanel.origin.y = value;
    repaint();
  }

  // 難読化された文字列を復号する
  private static String unscramble(String text) {
    char[] textChars = text.toCharArray();
    int i = 0;
    while (i < textChars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 108;
        break;
      case 1:
        key = 69;
        break;
      case 2:
        key = 73;
        break;
      case 3:
        key = 108;
        break;
      default:
        key = 3;
        break;
      }
      // Each character is XORed with the key for its position modulo 5 from the cycle 108, 69, 73,
      // 108, 3; position 3 gives key 108.
      textChars[i] ^= key;
      i++;
    }
    return new String(textChars);
  }
}
