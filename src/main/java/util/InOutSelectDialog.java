/*
 * A modal dialog that collects an input file path and an output file path, checks them, and hands
 * them back through getters once it closes. init fills every label and button from
 * Resources.textBundle, stacks the rows vertically, and leaves the output row disabled. A single
 * actionPerformed serves all four buttons. An input file picked through the chooser that passes
 * Utils.checkAviFormat enables the output row, and OK stores both paths, sets status and disposes.
 * Callers read getStatus, getInFile and getOutFile after show returns; status stays -1 if the
 * window is closed without pressing either button.
 */
package util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MiscFileFilter;

public class InOutSelectDialog extends JDialog implements ActionListener {

  // 入力・出力ファイルの名前
  String infile = "", outfile = "";

  // ステータス
  int status = -1;

  // AVIファイル入力・出力ファイルのインターフェースとなるGUI
  JLabel inLabel = new JLabel();
  JLabel outLabel = new JLabel();
  JTextField inField = new JTextField();
  JTextField outField = new JTextField();
  JButton inButton = new JButton();
  JButton outButton = new JButton();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();

  /**
   * Status codes stored in status. OK_OPTION is 1 here, not JOptionPane.OK_OPTION (0), so compare
   * getStatus against these fields.
   */
  public static int OK_OPTION = 1;
  public static int CANCEL_OPTION = 2;

  // エラーメッセージ
  String errmsg_empty;
  String errmsg_noin;
  String errmsg_notdv;

  /**
   * Refers to the dialog itself; since actionPerformed is an instance method of this class, self
   * and this are the same object there.
   */
  InOutSelectDialog self = this;

  /**
   * コンストラクタ 
   *
   * @param frame  親ウィンドウ
   */
  public InOutSelectDialog(MainFrame frame) {
    // Passing true makes the dialog modal, so show blocks the caller until dispose runs in
    // actionPerformed.
    super(frame, true);
    init();
  }

  /**
   * このダイアログのステータス（正常終了の時はOK_OPTION）の取得 
   *
   * @return ステータス
   */
  public int getStatus() {
    // Remains -1 until the OK or Cancel branch of actionPerformed assigns it.
    return status;
  }

  /**
   * AVIファイルを取得 
   *
   * @return 入力ファイルの絶対パス+ファイル名
   */
  public String getInFile() {
    // Returns "" unless OK passed every check, because infile is assigned only at the end of the
    // OK branch.
    return infile;
  }

  /**
   * 出力ファイルを取得 
   *
   * @return 出力ファイルの絶対パス+ファイル名
   */
  public String getOutFile() {
    return outfile;
  }

  /**
   * ダイアログを画面中央に表示する
   */
  public void show() {
    // The size must already come from the pack call in init. With a 1920x1080 screen and a 600x200
    // dialog, the location is ((1920-600)/2, (1080-200)/2) = (660, 440).
    Dimension dd = this.getSize();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    this.setLocation((screen.width - dd.width) / 2,
                     (screen.height - dd.height) / 2);
    setResizable(false);
    // Because the dialog is modal, this call returns only after the dialog is disposed or hidden.
    super.show();
  }

  /**
   * GUIのセットアップ
   */
  void init() {
    // Each text is looked up in Resources.textBundle under a key built by unscramble; a key absent
    // from the bundle makes getString throw MissingResourceException, so the dialog would not be
    // built.
    String title = Resources.textBundle.getString(unscramble(""));
    String inlabel = Resources.textBundle.getString(unscramble(""));
    String outlabel = Resources.textBundle.getString(unscramble(""));
    String inbutton = Resources.textBundle.getString(unscramble(""));
    String outbutton = Resources.textBundle.getString(unscramble(""));
    String okbutton = Resources.textBundle.getString(unscramble(""));
    String cancelbutton = Resources.textBundle.getString(unscramble(""));
    // The error texts are fetched once here and reused by actionPerformed, so they stay in the
    // language active at construction.
    errmsg_empty = Resources.textBundle.getString(unscramble(""));
    errmsg_noin = Resources.textBundle.getString(unscramble(""));
    errmsg_notdv = Resources.textBundle.getString(unscramble(""));
    setTitle(title);
    inLabel.setText(inlabel);
    outLabel.setText(outlabel);
    inButton.setText(inbutton);
    outButton.setText(outbutton);
    okButton.setText(okbutton);
    cancelButton.setText(cancelbutton);
    // Fifty columns sets the fields' preferred width, which pack uses to size the dialog.
    inField.setColumns(50);
    outField.setColumns(50);
    // All four buttons share this listener; actionPerformed tells them apart by event source.
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    inButton.addActionListener(this);
    outButton.addActionListener(this);
    inLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    outLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    // GUIの実際の配置
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    JPanel centerPane = new JPanel();
    // PAGE_AXIS stacks the row panels top to bottom in the order they are added below.
    centerPane.setLayout(new BoxLayout(centerPane, BoxLayout.PAGE_AXIS));
    centerPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // 上記コンポーネントに基づく詳細な配置
    JPanel in_lab_row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    in_lab_row.add(inLabel);
    JPanel out_lab_row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    out_lab_row.add(outLabel);
    JPanel in_field_row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    in_field_row.add(inField);
    in_field_row.add(Box.createHorizontalStrut(10));
    in_field_row.add(inButton);
    JPanel out_field_row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    out_field_row.add(outField);
    out_field_row.add(Box.createHorizontalStrut(10));
    out_field_row.add(outButton);
    JPanel button_row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    button_row.add(okButton);
    button_row.add(Box.createHorizontalStrut(5));
    button_row.add(cancelButton);
    centerPane.add(in_lab_row);
    centerPane.add(in_field_row);
    centerPane.add(out_lab_row);
    centerPane.add(out_field_row);
    centerPane.add(Box.createVerticalStrut(10));
    centerPane.add(button_row);
    contentPane.add(centerPane, BorderLayout.CENTER);

    // 最初は出力ファイルフィールドとボタンは使用不可
    outField.setEnabled(false);
    outButton.setEnabled(false);
    outLabel.setEnabled(false);
    // pack fixes the size that show reads for centering.
    this.pack();
  }

  /**
   * 各ボタンの処理
   */
  public void actionPerformed(ActionEvent e) {
    // 「OK」ボタン押下時
    if(e.getSource() == okButton) {
      // The checks run in this order: both fields non-empty, overwrite confirmation, then input
      // existence. Each failure returns and leaves the dialog open for correction.
      if(self.inField.getText().equals("")
         || self.outField.getText().equals("")) {
        JOptionPane.showMessageDialog(self,
                                      errmsg_empty,
                                      Resources.textBundle.getString(unscramble("")),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      // 出力ファイルが既に存在する場合は上書きを確認する
      File outfile = new File(outField.getText());
      // The local File named outfile hides the String field of the same name, which is why
      // self.outfile is used when storing the result.
      if(outfile.exists()) {
        // The parent is null, so the confirmation is positioned independently of this dialog. Its
        // message is two bundle texts around the file's bare name, not its full path.
        int options = JOptionPane.showConfirmDialog(
          null,
          Resources.textBundle.getString(unscramble(""))
          + outfile.getName()
          + Resources.textBundle.getString(unscramble("")),
          Resources.textBundle.getString(unscramble("")),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the box, keeps the dialog open without
        // storing anything.
        if (options != JOptionPane.YES_OPTION)
          return;
      }
      // 入力ファイルがないとまずい
      File infile = new File(inField.getText());
      // Only existence is tested here; the format was checked when the file was chosen through the
      // browse button, but typed paths skip that check.
      if (! infile.exists()) {
        JOptionPane.showMessageDialog(
          this,
          errmsg_noin,
          Resources.textBundle.getString(unscramble("")),
          JOptionPane.ERROR_MESSAGE);
        return;
      }
      // The fields are assigned only after every check passes, so a cancelled dialog leaves both
      // getters returning their previous values.
      self.infile = inField.getText();
      self.outfile = outField.getText();
      // status is set before dispose so the caller unblocked from show already sees it.
      status = OK_OPTION;
      dispose();
    }
    if (e.getSource() == cancelButton) {
      status = CANCEL_OPTION;
      dispose();
    }
    // AVIファイル選択
    if (e.getSource() == inButton) {
      // The chooser opens in Environment.lastAccessDir; this class reads that value but never
      // updates it.
      CustomFileChooser fileChooser = new CustomFileChooser();
      fileChooser.setCurrentDirectory(new File(Environment.lastAccessDir));
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // DV-AVIフィルタ
      fileChooser.setFileFilter(MiscFileFilter.createDVAviFilter());
      int returnVal = fileChooser.showOpenDialog(self);
      if(returnVal == JFileChooser.APPROVE_OPTION) {
        // The extension may be null. When it equals the expected value the path is kept as is;
        // otherwise the suffix from unscramble is appended. The inner else binds to the inner if,
        // so both non-matching cases append.
        String extension = Utils.getExtension(fileChooser.getSelectedFile());
        String inputfile_path = "";
        if(extension != null)
          if(Utils.getExtension(fileChooser.getSelectedFile()).equals(unscramble("")))
            inputfile_path = fileChooser.getSelectedFile().getAbsolutePath();
          else
            inputfile_path =
              fileChooser.getSelectedFile().getAbsolutePath() + unscramble("");
        else
          inputfile_path =
            fileChooser.getSelectedFile().getAbsolutePath() + unscramble("");
        // DV-AVIのチェック
        File checkForDvAvi = new File(inputfile_path);
        // checkAviFormat returns a String; anything other than the expected value shows
        // errmsg_notdv and returns, leaving inField and the output row unchanged.
        String error = Utils.checkAviFormat(checkForDvAvi);
        if (!error.equals(unscramble("")))
          {
            JOptionPane.showMessageDialog(
              this,
              errmsg_notdv,
              Resources.textBundle.getString(unscramble("")),
              JOptionPane.ERROR_MESSAGE);
            return;
          } else
            inField.setText(inputfile_path);

        // AVIファイルを選択したので，出力ファイルのGUIを有効にする．
        outField.setEnabled(true);
        outButton.setEnabled(true);
        outLabel.setEnabled(true);
      }
    }
    if(e.getSource() == outButton) {
      // showSaveDialog lets the user name a file that does not yet exist; the same extension
      // handling as the input branch follows.
      CustomFileChooser fileChooser = new CustomFileChooser();
      // 最後にアクセスしたディレクトリを開いておく．
      fileChooser.setCurrentDirectory(new File(Environment.lastAccessDir));
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // UnAviのフィルタ
      fileChooser.setFileFilter(MiscFileFilter.createUnAviFilter());
      int returnVal = fileChooser.showSaveDialog(self);
      if(returnVal == JFileChooser.APPROVE_OPTION) {
        String extension = Utils.getExtension(fileChooser.getSelectedFile());
        String inputfile_path = "";
        if (extension != null)
          if (Utils.getExtension(fileChooser.getSelectedFile())
            .equals(unscramble("")))
            inputfile_path = fileChooser.getSelectedFile().getAbsolutePath();
          else
            inputfile_path =
              fileChooser.getSelectedFile().getAbsolutePath()
              + unscramble("");
        else
          inputfile_path =
            fileChooser.getSelectedFile().getAbsolutePath()
            + unscramble("");
        // No check is made here; an existing file is confirmed for overwrite only when OK is
        // pressed.
        outField.setText(inputfile_path);
      }
    }
  }

  // 難読化された文字列を復号する
  private static String unscramble(String text) {
    // Each character is XORed with a key picked by its position modulo 5 from the cycle 72, 40,
    // 86, 55, 45; position 7 gives 7 % 5 = 2 and key 86. XOR is its own inverse, so applying the
    // method twice returns the input.
    char[] textChars = text.toCharArray();
    int i = 0;
    while (i < textChars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 72;
        break;
      case 1:
        key = 40;
        break;
      case 2:
        key = 86;
        break;
      case 3:
        key = 55;
        break;
      default:
        key = 45;
        break;
      }
      textChars[i] ^= key;
      i++;
    }
    return new String(textChars);
  }
}
