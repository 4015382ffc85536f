/*
 * A modal dialog that exports Phoenics data in two stages, writing a DAT file and then a BVH file.
 * show() centres the dialog, fills both paths from Environment.lastAccessDir and the current
 * project name, and locks every BVH-stage control. After PhoenicsObjectWriter.write succeeds for
 * the DAT path, actionPerformed unlocks those controls. OK then parses the offset, the frame count
 * and the prefix, passes them with the trajectory from MainFrame to writeBVH, and closes the
 * dialog. The two browse buttons open a CustomFileChooser and append an extension to the chosen
 * name when it lacks the expected one.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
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
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Vector3d;

import util.CustomFileChooser;
import util.PhoenicsObjectWriter;
import util.Resources;
import util.Utils;

/**
 * Phoenics出力設定ダイアログ
 */
public class PhoenicsSettingDialog extends JDialog implements ActionListener {

	/**
	 * Offset stored only when OK passes validation; stays null until then, so getIncoord returns
	 * null before a successful OK.
	 */
	Vector3d incoord;
	String prefix;
	/**
	 * Self-reference, set in the constructor, used inside the anonymous resize listener and as the
	 * parent of the file choosers, where "this" would not mean the dialog.
	 */
	PhoenicsSettingDialog psd = null;

	JLabel xLabel = new JLabel();
	JLabel yLabel = new JLabel();
	JLabel zLabel = new JLabel();
	JLabel prefixLabel = new JLabel();
	JLabel datLabel = new JLabel();
	JLabel bvhLabel = new JLabel();
	JLabel frameLabel = new JLabel();

	NumberField xField = new NumberField();
	NumberField yField = new NumberField();
	NumberField zField = new NumberField();
	NumberField frameField = new NumberField();
	JTextField prefixField = new JTextField();
	JTextField datField = new JTextField();
	JTextField bvhField = new JTextField();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	
	JButton fileButton1 = new JButton();
	JButton fileButton2 = new JButton();
	JButton datokButton = new JButton();

	/**
	 * Its title colour is switched between light gray and black to show whether the BVH stage is
	 * locked.
	 */
	TitledBorder incoordBorder;

	/**
	 * Error texts loaded once in init and shown when the coordinate or frame fields fail to parse.
	 */
	String errmsg_param;
	String errmsg_frame;

	/**
	 * Owner frame and source of the body, polygon body and trajectory that are written out.
	 */
	MainFrame mf;

	/**
	 * コンストラクタ
	 * 
	 * @param mf
	 */
	public PhoenicsSettingDialog(MainFrame mf) {
		super(mf, true);
		this.psd = this;
		this.mf = mf;
		// init ends with pack(), which gives the dialog the size that show() later uses for
		// centring.
		init();
	}

	public Vector3d getIncoord() {
		return incoord;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Reads the field's current text, so edits made by the user or by the browse button are picked
	 * up.
	 */
	public String getDATPath(){
		return datField.getText();
	}
	
	public String getBVHPath(){
		return bvhField.getText();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Window#show()
	 */
	public void show() {
		
		// Centres using the size from pack(); e.g. a 1920x1080 screen and a 600x400 dialog give
		// location (660, 340).
		Dimension d = getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - d.width) / 2,
				(screenSize.height - d.height) / 2);

		setResizable(false);
		
		//アクセス先
		String accessDir = Environment.lastAccessDir;
		//プロジェクト名から切り出した部分
		String baseName = "";
		//編集中のプロジェクトがある場合はその名前を基にパスを作る
		if(Environment.getCurrentProj() != null){
			String projName = Environment.getCurrentProj().getName();
			// The base name is the project name up to the first occurrence of the marker string,
			// and the DAT and BVH paths below are built from it.
			baseName = projName.substring(0, projName.indexOf(zkmToString("")));
			datField
			.setText(accessDir
					+ ""
					+ baseName
					+ zkmToString(""));
			bvhField
			.setText(accessDir
					+ ""
					+ baseName
					+ zkmToString(""));
		}else{
			datField.setText(accessDir + "" + zkmToString(""));
			bvhField.setText(accessDir + "" + zkmToString(""));
		}
		// Reset on every showing, so the BVH stage stays locked until a DAT file has been written
		// during this showing.
		okButton.setEnabled(false);
		xField.setEnabled(false);
		yField.setEnabled(false);
		zField.setEnabled(false);
		prefixField.setEnabled(false);
		bvhField.setEnabled(false);
		fileButton2.setEnabled(false);
		xLabel.setEnabled(false);
		yLabel.setEnabled(false);
		zLabel.setEnabled(false);
		prefixLabel.setEnabled(false);
		bvhLabel.setEnabled(false);
		frameLabel.setEnabled(false);
		frameField.setEnabled(false);
		incoordBorder.setTitleColor(Color.lightGray);
		
		// The dialog was built as modal in the constructor, so this call blocks the caller until
		// dispose() runs.
		super.show();
	}

	/**
	 * 初期化
	 */
	void init() {
		String title = Resources.textBundle.getString(zkmToString(""));
		String incoord = Resources.textBundle.getString(zkmToString(""));
		// Unlike the other texts, the prefix label comes straight from zkmToString, not from the
		// resource bundle.
		String prefix = zkmToString("");
		String ok = Resources.textBundle.getString(zkmToString(""));
		String cancel = Resources.textBundle.getString(zkmToString(""));
		
		String datTitle = Resources.textBundle.getString(zkmToString(""));
		String bvhTitle = Resources.textBundle.getString(zkmToString(""));
		String browse = Resources.textBundle.getString(zkmToString(""));
		
		errmsg_param = Resources.textBundle.getString(zkmToString(""));
		errmsg_frame = Resources.textBundle.getString(zkmToString(""));
		
		String datokstr = Resources.textBundle.getString(zkmToString(""));
		String frame = Resources.textBundle.getString(zkmToString(""));

		setTitle(title);
		xLabel.setText("");
		yLabel.setText("");
		zLabel.setText("");
		xField.setText(zkmToString(""));
		yField.setText(zkmToString(""));
		zField.setText(zkmToString(""));
		frameField.setText(zkmToString(""));
		incoordBorder = BorderFactory.createTitledBorder(incoord);
		prefixLabel.setText(prefix);
		okButton.setText(ok);
		frameLabel.setText(frame);
		cancelButton.setText(cancel);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		fileButton1.addActionListener(this);
		fileButton2.addActionListener(this);

		// One Dimension object with width 50 and the x field's preferred height is shared by all
		// three coordinate fields.
		Dimension basesize = xField.getPreferredSize();
		basesize.width = 50;
		xField.setPreferredSize(basesize);
		yField.setPreferredSize(basesize);
		zField.setPreferredSize(basesize);

		// This 150-wide size is also given to frameField below, so the prefix and frame fields
		// line up.
		basesize = prefixField.getPreferredSize();
		basesize.width = 150;
		prefixField.setPreferredSize(basesize);
		prefixField.setMaximumSize(basesize);
		
		frameField.setPreferredSize(basesize);
		frameField.setMaximumSize(basesize);

		basesize = datField.getPreferredSize();
		basesize.width = 350;
		datLabel.setText(datTitle);
		bvhLabel.setText(bvhTitle);
		datField.setPreferredSize(basesize);
		bvhField.setPreferredSize(basesize);
		fileButton1.setText(browse);
		fileButton2.setText(browse);

		datokButton.setText(datokstr);
		datokButton.addActionListener(this);

		JPanel datPanel = new JPanel();
		JPanel bvhPanel = new JPanel();
		JPanel datPanel1 =new JPanel();
		JPanel mainPanel = new JPanel();
		JPanel shPanel = new JPanel();
		JPanel btPanel = new JPanel();
		// Layout: mainPanel holds the DAT path and write button in the north, the coordinates,
		// frame, prefix, BVH path and OK in the centre, and Cancel in the south.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory
				.createEmptyBorder(5, 5, 5, 5));

		mainPanel.add(datPanel, BorderLayout.NORTH);
		mainPanel.add(bvhPanel, BorderLayout.CENTER);
		mainPanel.add(shPanel, BorderLayout.SOUTH);

		btPanel.setLayout(new BoxLayout(btPanel, BoxLayout.LINE_AXIS));
		btPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

		JPanel pan = new JPanel();

		pan.setLayout(new BoxLayout(pan, BoxLayout.LINE_AXIS));
		pan.setBorder(incoordBorder);

		JPanel xPanel = new JPanel();
		xPanel.setLayout(new BoxLayout(xPanel, BoxLayout.LINE_AXIS));
		xPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		xPanel.add(xLabel);
		xPanel.add(Box.createHorizontalStrut(5));
		xPanel.add(xField);
		xPanel.add(Box.createHorizontalGlue());

		JPanel yPanel = new JPanel();
		yPanel.setLayout(new BoxLayout(yPanel, BoxLayout.LINE_AXIS));
		yPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		yPanel.add(yLabel);
		yPanel.add(Box.createHorizontalStrut(5));
		yPanel.add(yField);
		yPanel.add(Box.createHorizontalGlue());

		JPanel zPanel = new JPanel();
		zPanel.setLayout(new BoxLayout(zPanel, BoxLayout.LINE_AXIS));
		zPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		zPanel.add(zLabel);
		zPanel.add(Box.createHorizontalStrut(5));
		zPanel.add(zField);
		zPanel.add(Box.createHorizontalGlue());

		pan.add(xPanel);
		pan.add(yPanel);
		pan.add(zPanel);

		btPanel.add(pan);

		JPanel prefixPanel = new JPanel();

		BoxLayout bl = new BoxLayout(prefixPanel, BoxLayout.LINE_AXIS);

		prefixPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));
		prefixPanel.setLayout(bl);
		prefixPanel.add(prefixLabel);
		prefixPanel.add(Box.createHorizontalGlue());
		prefixPanel.add(prefixField);
		
		JPanel framePanel = new JPanel();

		BoxLayout b2 = new BoxLayout(framePanel, BoxLayout.LINE_AXIS);

		framePanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));
		framePanel.setLayout(b2);
		framePanel.add(frameLabel);
		framePanel.add(Box.createHorizontalStrut(5));
		framePanel.add(Box.createHorizontalGlue());
		framePanel.add(frameField);

		JPanel downp = new JPanel();
		downp.setLayout(new BoxLayout(downp,BoxLayout.PAGE_AXIS));
		downp.add(framePanel);
		downp.add(prefixPanel);

		btPanel.add(downp);

		JPanel pan1 = new JPanel();

		JPanel pan2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pan2.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		pan2.add(datLabel);
		pan2.add(Box.createHorizontalStrut(5));
		pan2.add(datField);
		pan2.add(Box.createHorizontalStrut(5));
		pan2.add(fileButton1);
		
		JPanel pan3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		pan3.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		pan3.add(bvhLabel);
		pan3.add(Box.createHorizontalStrut(5));
		pan3.add(bvhField);
		pan3.add(Box.createHorizontalStrut(5));
		pan3.add(fileButton2);

		pan1.setLayout(new BoxLayout(pan1, BoxLayout.PAGE_AXIS));
		pan1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
		pan1.add(okButton);
		okButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

		shPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		shPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		shPanel.add(cancelButton);
		cancelButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		
		JPanel pan4 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pan4.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 7));
		pan4.add(datokButton);
		
		datPanel.setLayout(new BoxLayout(datPanel, BoxLayout.PAGE_AXIS));
		datPanel.setBorder(BorderFactory.createTitledBorder(zkmToString("")));
		datPanel.add(pan2);
		datPanel.add(pan4);
		

		bvhPanel.setLayout(new BoxLayout(bvhPanel, BoxLayout.PAGE_AXIS));
		bvhPanel.setBorder(BorderFactory.createTitledBorder(zkmToString("")));
		datPanel1.setLayout(new BorderLayout());
		datPanel1.add(pan3, BorderLayout.NORTH);
		datPanel1.add(pan1, BorderLayout.CENTER);
		bvhPanel.add(btPanel);
		bvhPanel.add(datPanel1);

		// Any resize calls pack() again, which returns the dialog to its preferred size.
		addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				psd.pack();
			}

		});

		pack();
	} /*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
	public void actionPerformed(ActionEvent e) {
		// DAT stage: writes the body from body2DManager together with the polygon body from the
		// trajectory panel.
		if (e.getSource() == datokButton) {
			boolean fin = PhoenicsObjectWriter.write(getDATPath(), 
					mf.getMainPanel().
					body2DManager.getBody(), 
					mf.getMainPanel().
					getBodyTrajManipulatePanel().
					getPolygonBody());
			// On a false result the BVH controls stay disabled and the dialog stays open.
			if(!fin)return;
			
			okButton.setEnabled(true);
			xField.setEnabled(true);
			yField.setEnabled(true);
			zField.setEnabled(true);
			prefixField.setEnabled(true);
			bvhField.setEnabled(true);
			fileButton2.setEnabled(true);
			xLabel.setEnabled(true);
			yLabel.setEnabled(true);
			zLabel.setEnabled(true);
			prefixLabel.setEnabled(true);
			bvhLabel.setEnabled(true);
			frameLabel.setEnabled(true);
			frameField.setEnabled(true);
			incoordBorder.setTitleColor(Color.black);
			repaint();
		}
		// Validates the coordinates first, then the frame count; each failure shows an error and
		// returns, leaving the dialog open with its input intact.
		if (e.getSource() == okButton) {
			double x = 0.0d;
			double y = 0.0d;
			double z = 0.0d;
			int frame = 0;

			try {
				// Any parse failure lands in the catch, e.g. "1.5" parses but "abc" or an empty
				// field does not.
				x = Double.parseDouble(xField.getText());
				y = Double.parseDouble(yField.getText());
				z = Double.parseDouble(zField.getText());
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, errmsg_param, Resources.textBundle
						.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			
			try {
				frame = Integer.parseInt(frameField.getText());
				// Non-positive counts such as "0" or "-3" are sent to the same catch as
				// non-numeric text.
				if (frame <= 0) throw new Exception();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, errmsg_frame, Resources.textBundle
						.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
				return;
			}

			String prefix = prefixField.getText();

			// Keeps only the text before the first space, e.g. "ab cd" becomes "ab"; a space at
			// index 0 is not > 0, so that text stays unchanged.
			if (prefix.indexOf(" ") > 0) {
				prefix = prefix.substring(0, prefix.indexOf(" "));
			}

			// Stored only after both checks pass, so the getters reflect the last successful OK.
			this.incoord = new Vector3d(x, y, z);
			this.prefix = prefix;

			String txtBVH = getBVHPath();
			
			// Writes the trajectory with the offset, prefix and frame count to the BVH path, then
			// the dialog is disposed.
			PhoenicsObjectWriter.writeBVH(
					txtBVH, 
					mf.getMainPanel().
					getBodyTrajManipulatePanel().
					getBodyTraj(), this.incoord, this.prefix, frame);

			dispose();
		} else if (e.getSource() == cancelButton) {
			dispose();
		} else if (e.getSource() == fileButton1) {
			// The chooser opens on the current DAT path; if the user cancels, the field is left
			// unchanged.
			CustomFileChooser cfc = new CustomFileChooser();
			cfc.setSelectedFile(new File(datField.getText()));
			cfc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			
			cfc.setFileFilter(MiscFileFilter.createDatFilter());
			int ret = cfc.showSaveDialog(this.psd);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			File saveFile = cfc.getSelectedFile();
			// The null check comes before equals; a name with no extension or a different one gets
			// the extension string appended, e.g. "model" becomes "model" plus that string.
			if (Utils.getExtension(saveFile) == null || !Utils.getExtension(saveFile).equals(zkmToString(""))) {
				String name = saveFile.getAbsolutePath() + zkmToString("");
				this.datField.setText(name);
			} else {
				this.datField.setText(cfc.getSelectedFile().getAbsolutePath());
			}
		}else if (e.getSource() == fileButton2) {
			CustomFileChooser cfc = new CustomFileChooser();
			cfc.setSelectedFile(new File(bvhField.getText()));
			cfc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			// Removing the accept-all filter leaves only the BVH and MOF filters for the user to
			// choose from.
			cfc.removeChoosableFileFilter(cfc.getAcceptAllFileFilter());

			FileFilter bvhFilter = MiscFileFilter.createPheBvhFilter();
			FileFilter mofFilter = MiscFileFilter.createPheMofFilter();
			
			cfc.addChoosableFileFilter(mofFilter);	
			// The BVH filter is selected by default, and MOF is offered as the alternative.
			cfc.setFileFilter(bvhFilter);

			int ret = cfc.showSaveDialog(this.psd);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			File saveFile = cfc.getSelectedFile();
			// The filter chosen at approval decides which extension is enforced; if it matches
			// neither filter, bvhField keeps its old text.
			FileFilter selFilter = cfc.getFileFilter();
			if (selFilter.equals(bvhFilter)) {
				// Under the BVH filter either of two extensions is kept as typed; anything else
				// gets the first one appended.
				if (Utils.getExtension(saveFile) == null
						|| (!Utils.getExtension(saveFile).equals(zkmToString(""))
						&& !Utils.getExtension(saveFile).equals(zkmToString("")))) {
					this.bvhField.setText(saveFile.getAbsolutePath() + zkmToString(""));
				} else {
					this.bvhField.setText(cfc.getSelectedFile().getAbsolutePath());
				}
			}
			// Under the MOF filter a single extension is enforced in the same way.
			if (selFilter.equals(mofFilter)) {
				if (Utils.getExtension(saveFile) == null
						|| !Utils.getExtension(saveFile).equals(zkmToString(""))) {
					this.bvhField.setText(saveFile.getAbsolutePath() + zkmToString(""));
				} else {
					this.bvhField.setText(cfc.getSelectedFile().getAbsolutePath());
				}
			}
		}
	}

	/**
	 * 埋め込み文字列の復号
	 */
	private static String zkmToString(String s) {
		// Each character is XORed with a key chosen by its index modulo 5 from five fixed values,
		// e.g. index 7 gives 7 % 5 = 2 and so key 42.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 82;
				break;
			case 1:
				key = 126;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 71;
				break;
			}
			// XOR is its own inverse, so applying the method twice to a string returns the
			// original string.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
