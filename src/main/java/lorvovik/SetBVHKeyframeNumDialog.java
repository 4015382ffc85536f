/*
 * A modal dialog that shows and edits the BVH keyframe count stored in Environment. The
 * constructor builds the components in jbInit and then sizes the window with pack. The text field
 * starts with Environment.getNumOfBVHKeyframe(). OK parses the field and writes the value back
 * through Environment.setNumOfBVHKeyframe only when it is a positive integer. The label, the
 * buttons and the title take their text from Resources.textBundle, using keys built by
 * decodeString. Both buttons close the dialog with dispose.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.Resources;

public class SetBVHKeyframeNumDialog extends JDialog {
	public static final int OK_OPTION     = 1;
	public static final int CANCEL_OPTION = 2;

	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JTextField jTextField1 = new JTextField();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel jLabel1 = new JLabel();

	//コンストラクタ
	public SetBVHKeyframeNumDialog(JFrame owner) {
		super(owner);
		// Any exception from building the UI is only printed, so the constructor still returns a
		// dialog that may be only partly built.
		try {
			jbInit();
			pack();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);   // レイアウトマネージャの設定
		jPanel1.setMinimumSize(new Dimension(200, 50));
		jPanel1.setPreferredSize(new Dimension(200, 50));
		jPanel2.setMinimumSize(new Dimension(200, 50));
		jPanel2.setPreferredSize(new Dimension(200, 50));

		jTextField1.setMinimumSize(new Dimension(100, 21));
		jTextField1.setPreferredSize(new Dimension(100, 21));
		// The field is filled once, when the dialog is built, so it holds the value from
		// construction time, not from when the dialog is shown.
		jTextField1.setText(""+Environment.getNumOfBVHKeyframe());

		okButton.setText(Resources.textBundle.getString(decodeString("")));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});

		cancelButton.setText(Resources.textBundle.getString(decodeString("")));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});

		jLabel1.setMinimumSize(new Dimension(100, 21));

		jLabel1.setText(Resources.textBundle.getString(decodeString("")));

		this.getContentPane().setBackground(Color.white);
		this.setModal(true);                              // モーダル状態
		this.setResizable(false);                         // リサイズ不可
		this.setTitle(Resources.textBundle.getString(decodeString("")));
		this.getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jLabel1, null);
		jPanel1.add(jTextField1, null);
		this.getContentPane().add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(okButton, null);
		jPanel2.add(cancelButton, null);
	}

	//OKボタン押した時の処理
	void okButton_actionPerformed(ActionEvent e) {
		int num;

		try {
			// trim lets input with spaces around it parse, so " 30 " gives 30.
			num = Integer.parseInt(jTextField1.getText().trim());
		}
		catch(NumberFormatException nfe) {
			// Non-numeric or empty input becomes 0, which the positive check below then rejects.
			num = 0;
		}

		// Only positive values are stored, so "0", "-5" or "abc" leave the current setting
		// unchanged, although the dialog still closes.
		if(num > 0) {
			Environment.setNumOfBVHKeyframe(num);
		}

		dispose();
	}

	//CANCELボタン押した時の処理
	void cancelButton_actionPerformed(ActionEvent e) {
		dispose();
	}

	// Decodes an obfuscated string literal by XOR-ing each char with a cycling 5-value table
	private static String decodeString(String s) {
		char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			int mask;
			// Index i uses mask slot i % 5, so i = 7 uses 20. XOR with the same table is its own
			// inverse.
			switch(i % 5) {
				case 0:  mask = 68;  break;
				case 1:  mask = 64;  break;
				case 2:  mask = 20;  break;
				case 3:  mask = 111; break;
				default: mask = 2;   break;
			}
			cs[i] = (char)(cs[i] ^ mask);
		}
		return new String(cs);
	}
}
