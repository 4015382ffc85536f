/*
 * Provides a Swing window for adjusting a body built from the first top segment: a
 * BodyManagerPanel shows it, and a height field, a scale slider and a background-image loader sit
 * around it, with edits routed through a BodyManagerControl. show() loads the segment and its 3D
 * counterpart into the panel and fills the height field. The Set button copies 3D changes back to
 * 2D and releases the control, while Discard or closing the window calls the control's discard.
 * Many handlers do nothing while MainFrame.guard is set. NumberDocument filters the height field,
 * and MyChangeListener passes slider moves to the panel's scale.
 */
package lorvovik;

import core.SegmentPoint;
import core.SegmentPointTop;

import display.Frame3D;

import gui2d.bodymanager.BodyManagerControl;

import gui3d.SegmentPointTop3D;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import util.BMPReader;
import util.CustomFileChooser;
import util.HelpExplore;
import util.Resources;
import util.Utils;

public class BodyManagerFrame extends JFrame implements ActionListener, WindowListener {
	protected MainFrame mainFrame;
	protected Frame3D frame3d;
	protected BodyManagerControl refBodyManagerControl = null;

	static private String urlHelpHtml = zkmToString("");
	private HelpExplore helpExplore;
	/**
	 * Index of the only tab added to viewPanel; getSelectedTab() is compared against it to decide
	 * whether slider changes reach bodyPanelFront.
	 */
	private final static int Front = 0;

	/**
	 * Inclusive bounds that NumberDocument enforces on every value typed into, or set into, the
	 * height field.
	 */
	public static double MIN_HEIGHT =  0.0;
	public static double MAX_HEIGHT =  400.0;

	ImageIcon i_resetoff    = new ImageIcon(Environment.LORVOVIK_ICON + zkmToString(""));
	ImageIcon i_reseton     = new ImageIcon(Environment.LORVOVIK_ICON + zkmToString(""));
	ImageIcon i_openImageOff = new ImageIcon(Environment.LORVOVIK_ICON + zkmToString(""));
	ImageIcon i_openImageOn  = new ImageIcon(Environment.LORVOVIK_ICON + zkmToString(""));

	BodyManagerFrame bodyManagerFrame = this;
	BodyManagerPanel bodyPanelFront;
	JSlider bodySizeAdjustmentSlider;

	JMenuBar bodyPanelMenu = new JMenuBar();
	JMenu jMenu1 = new JMenu();
	JMenuItem openImageItem = new JMenuItem();
	JMenuItem newMenuItem  = new JMenuItem();
	JMenu jMenu2   = new JMenu();
	JMenuItem helpMenuItem = new JMenuItem();

	JButton openImageButton = new JButton();
	JButton resetButton = new JButton();
	JButton setButton   = new JButton();
	JButton discardButton = new JButton();

	JToolBar  toolbar     = new JToolBar( JToolBar.VERTICAL );
	JLabel    heightLabel = new JLabel(Resources.textBundle.getString(zkmToString("")));
	JTextField    heightField = new JTextField ("");
	JLabel    cmLabel     = new JLabel (zkmToString(""));

	JTabbedPane viewPanel = new JTabbedPane();
	JPanel tmp1;
	JPanel tmp2;
	JPanel tmp;

	MyChangeListener ch;

	/**
	 * Public and never changed in this class, so it stays 1.0 unless other code writes it.
	 */
	public double adjust_ratio = 1.0;

	//Construct the frame
	public BodyManagerFrame() {
		this.setTitle(Resources.textBundle.getString(zkmToString("")));
		// The panel must exist before the controller, because BodyManagerControl is built around
		// it. Both then receive this frame so they can call back into it.
		bodyPanelFront = new BodyManagerPanel();
		// ボディマネージャーのコントローラ
		refBodyManagerControl = new BodyManagerControl( bodyPanelFront );
		refBodyManagerControl.setBodyManager( this ); // 自分の参照を渡す
		bodyPanelFront.setBodyManagerFrame( this ); // ビューポートで参照しないといけない自分の参照
		helpExplore = new HelpExplore( this, urlHelpHtml );

		//Component initialization
		try  {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	//Component initialization
	private void jbInit() throws Exception  {

		// Each toolbar button shows its off icon normally and its on icon while pressed. The fixed
		// 32x32 size keeps the row of icon-only buttons even.
		openImageButton.setIcon(i_openImageOff);
		openImageButton.setPressedIcon(i_openImageOn);
		openImageButton.setText("");
		openImageButton.setSize( new Dimension( 32, 32 ) );
		openImageButton.setPreferredSize( new Dimension( 32, 32 ) );
		openImageButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		openImageButton.addActionListener(this);

		resetButton.setIcon(i_resetoff);
		resetButton.setPressedIcon(i_reseton);
		resetButton.setText("");
		resetButton.setSize( new Dimension( 32, 32 ) );
		resetButton.setPreferredSize( new Dimension( 32, 32 ) );
		resetButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		resetButton.addActionListener(this);


		this.setSize(600,600);

		setButton.setText(Resources.textBundle.getString(zkmToString("")));
		setButton.addActionListener(this);
		discardButton.setText(Resources.textBundle.getString(zkmToString("")));
		discardButton.addActionListener(this);

		try {
			BufferedImage image = null;
			// The window icon is set only when the file decodes to an image and guard is clear.
			// ImageIO.read returns null when no reader handles the file, and any exception is only
			// printed, so a missing icon never stops setup.
			image = ImageIO.read(new File(Environment.LORVOVIK_ICON + zkmToString("")));
			if (!MainFrame.guard && image != null) {
				this.setIconImage(image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Container contentPane = this.getContentPane();
		contentPane.setLayout( new BorderLayout() );

		// The slider runs from 10 to 200 and starts at the midpoint, 100. The reset button later
		// returns it to that same value.
		bodySizeAdjustmentSlider = new JSlider();
		bodySizeAdjustmentSlider.setOrientation(JSlider.VERTICAL);
		bodySizeAdjustmentSlider.setMaximum(200);
		bodySizeAdjustmentSlider.setMinimum(10);
		bodySizeAdjustmentSlider.setValue(bodySizeAdjustmentSlider.getMaximum()/2);
		bodySizeAdjustmentSlider.setToolTipText(Resources.textBundle.getString(zkmToString("")));

		jMenu1.setText(Resources.textBundle.getString(zkmToString("")));
		openImageItem.setText(Resources.textBundle.getString(zkmToString("")));
		openImageItem.addActionListener(this);
		newMenuItem.setText(Resources.textBundle.getString(zkmToString("")));
		newMenuItem.addActionListener(this);

		jMenu2.setText(Resources.textBundle.getString(zkmToString("")));
		helpMenuItem.setText(Resources.textBundle.getString(zkmToString("")));
		helpMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					helpMenuItem_actionPerformed(e);
				}
			});

		// BoxLayout on the line axis lays the toolbar out horizontally, even though the toolbar
		// was created VERTICAL. The closing glue pushes the items to the left.
		toolbar.setLayout(new BoxLayout( toolbar, BoxLayout.LINE_AXIS ));
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(openImageButton);
		toolbar.add(resetButton);
		toolbar.add(Box.createHorizontalStrut(15));		
		
		heightField.addActionListener(this);

		toolbar.setFloatable(false);

		toolbar.add(heightLabel);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(heightField);
		toolbar.add(cmLabel);
		toolbar.add(Box.createHorizontalStrut(10));		
		toolbar.add(Box.createHorizontalGlue());

		heightField.setPreferredSize(new Dimension(50, 25));
		heightField.setMaximumSize(new Dimension(50, 25));
		// Swapping in NumberDocument makes every insertion into the height field pass its range
		// and length checks.
		heightField.setDocument(new NumberDocument(this));

		viewPanel.setPreferredSize(new Dimension(500, 550));
		tmp1 = new JPanel();
		tmp2 = new JPanel();		

		tmp1.setLayout(new BorderLayout());
		tmp2.setLayout(new BorderLayout());
		tmp1.setPreferredSize(new Dimension(500, 550));
		tmp2.setPreferredSize(new Dimension(500, 550));

		tmp1.add(bodyPanelFront, BorderLayout.CENTER);

		viewPanel.add(tmp1,Resources.textBundle.getString(zkmToString("")),Front);		
		viewPanel.setSelectedIndex(Front);

		contentPane.add(viewPanel, BorderLayout.CENTER);
		contentPane.add(bodySizeAdjustmentSlider, BorderLayout.WEST);
		contentPane.add(toolbar, BorderLayout.NORTH);

		// OK / キャンセルボタン用のパネル
		JPanel toolButtonsPanel = new JPanel();
		toolButtonsPanel.setLayout(new FlowLayout( FlowLayout.RIGHT ));
		toolButtonsPanel.add(setButton);
		toolButtonsPanel.add(discardButton);
		contentPane.add(toolButtonsPanel, BorderLayout.SOUTH);

		bodyPanelMenu.add(jMenu1);
		jMenu1.add(openImageItem);
		bodyPanelMenu.add(jMenu2);
		jMenu2.add(helpMenuItem);
		this.setJMenuBar(bodyPanelMenu);

		// One listener serves both the slider and the tab pane. It is seeded with the slider's
		// starting value, 100, as the value to restore when the Front tab is selected.
		ch = new MyChangeListener(bodySizeAdjustmentSlider.getValue());
		bodySizeAdjustmentSlider.addChangeListener(ch);
		viewPanel.addChangeListener(ch);
		addWindowListener( this );
	}

	/**
	 * Loads the first top segment and its 3D counterpart into the panel and shows its height. If
	 * there is no first segment, it returns early and leaves the panel and field as they were.
	 */
	private void newBodyManager() {
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        if ( top == null ) return;
        SegmentPointTop3D top3d = frame3d.getTopPoints()[0];
        bodyPanelFront.setBody( top, top3d );
        setHeightFieldText( top.getHeight() );
	}

	/**
	 * Rounds to one decimal place, then keeps at most five characters. For example, 170.26 becomes
	 * 1703/10 = 170.3, giving "170.3"; 12.345 becomes 12.3; and 1234.56 becomes 1234.6, which is
	 * cut to "1234.". The text goes through NumberDocument, so it must still be a value from 0 to
	 * 400.
	 */
	public void setHeightFieldText( double val )
	{
			// 3 桁まで有ればいいとすると.
			val = ( double )Math.round( val * 10 ) / 10.0;
			String str = Double.toString( val );
			str = str.substring( 0, Math.min( 5, str.length() ) );
			this.heightField.setText( str );
	}

	private double getHeightFieldValue() {
			return Double.parseDouble( this.heightField.getText() );
	}

	public int getSelectedTab() {
		return viewPanel.getSelectedIndex();
	}

	/**
	 * The pixel array from BMPReader is wrapped in a MemoryImageSource with offset 0 and scan
	 * width wd, so each row is read as wd consecutive pixels.
	 */
	private void setBmpImage(File f, String ext) throws IOException {
		BMPReader br = new BMPReader(f);
		br.read();
		int wd = br.getWidth();
		int hi = br.getHeight();
		Image image = createImage(new MemoryImageSource(wd, hi, br.getPix(), 0, wd));

		bodyPanelFront.setBackgroundImage(image);
	}

	public void actionPerformed(ActionEvent e) {
		boolean guard = MainFrame.guard;

		Object src = e.getSource();

		// The file chooser starts in the program's home directory and is limited to
		// background-image files. Cancelling the dialog leaves the current background as it is.
		if ( ! guard && ( src == openImageItem || src == openImageButton ) ) {
			CustomFileChooser dialog = new CustomFileChooser( Environment.LORVOVIK_HOME );
			dialog.setFileFilter( MiscFileFilter.createBgImageFilter() );
			if ( dialog.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION)
				return;
			Toolkit kit = Toolkit.getDefaultToolkit ();

			try {
				File f = dialog.getSelectedFile ();
				f = f.getAbsoluteFile ();

				String ext = Utils.getExtension( f );

				// Files whose extension matches the first compared value go through BMPReader.
				// Files matching the second value are ignored. Every other file is loaded through
				// the AWT Toolkit. Any exception in this block shows an error dialog instead of
				// changing the image.
				if (ext != null && ext.equals(zkmToString("")))
				{
					setBmpImage( f, zkmToString("") );
					return;
				}
				if (ext.equals(zkmToString("")))
					return;
				Image image = kit.getImage( f.getAbsolutePath() );
				bodyPanelFront.setBackgroundImage( image );
			} catch (Exception ee) {
				JOptionPane.showMessageDialog(
					this,
					Resources.textBundle.getString(zkmToString("")),
					Resources.textBundle.getString(zkmToString("")),
					JOptionPane.ERROR_MESSAGE );
			}
		} else if ( ! guard && src == heightField ) {
			System.out.println ( zkmToString("") );
			// Pressing Enter in the height field passes the parsed value to the controller.
			refBodyManagerControl.setHeight( getHeightFieldValue() );
		} else if ( ! guard && src == resetButton ) {
			// スライダーの値を 100% に
			bodySizeAdjustmentSlider.setValue(bodySizeAdjustmentSlider.getMaximum()/2);
			if ( refBodyManagerControl == null ) return;
			refBodyManagerControl.resetPos();
			repaint();
		} else if ( ! guard && src == setButton ) {
			// Set applies the 3D edits to the 2D data and redraws the main frame before the
			// controller is released. The window hides even when no first segment exists.
			SegmentPointTop bodys[] = SegmentPoint.getTopSegments();
			if ( bodys[0] != null ) {
				bodys[0].updateAll2DFrom3D();
				mainFrame.repaint();
				refBodyManagerControl.release();
			}
			hide();
		} else if ( src == ( guard ? resetButton : discardButton ) ) { // 保存せずに終了
			discard();
			hide();
		}
	}

	/**
	 * Asks the main frame to open its movie-file window, passing this frame. mainFrame must have
	 * been set through setMainFrame first.
	 */
	void openMovieMenuItem_actionPerformed(ActionEvent e) {
		mainFrame.createMovieFileOpenFrame( this );
	}

	public void setMainFrame( MainFrame mf ) {
		mainFrame = mf;
	}

	public void helpMenuItem_actionPerformed(ActionEvent e) {
		helpExplore.show();
	}

	public BodyManagerPanel getBodyPanelFront() {
		return bodyPanelFront;
	}

	public void windowOpened( WindowEvent e ) {}
	/**
	 * Closing the window does the same as the discard button: nothing is applied back.
	 */
	public void windowClosing( WindowEvent e ) {
			hide();
			discard();
	}
	public void windowClosed( WindowEvent e ) {}
	public void windowIconified( WindowEvent e ) {}
	public void windowDeiconified( WindowEvent e ) {}
	public void windowActivated( WindowEvent e ) {}
	public void windowDeactivated( WindowEvent e ) {}

	public void clearImages() {
	    bodyPanelFront.clearBackgroundImage();
	}

	  public void setOptionParameters( OptionParameters op )
	    {
		bodyPanelFront.setOptionParameters( op );
	    }

	// show() にキャッチしてチューニング
	public void show() {
		System.out.println ( zkmToString("") );
		System.out.println ( zkmToString("") );
		newBodyManager();
			super.show();
		refBodyManagerControl.displayCenter();
	}

	public void hide() {
		super.hide();
		System.out.println ( zkmToString("") );
	}

  /**
   * Calls the controller's discard only when a first top segment exists.
   */
  private void discard()  // 保存せずに終了  // NULL チェックはエラーハンドリング
    {
	SegmentPoint bodys[] = SegmentPoint.getTopSegments();
	if (bodys[0] != null) {
	  if (MainFrame.guard || refBodyManagerControl != null)
		refBodyManagerControl.discard();
	}
    }



	/**
	 * XORs each character with one of five fixed values, chosen by its index modulo 5. Because XOR
	 * with the same key undoes itself, running the result through again gives the input back, and
	 * an empty input returns an empty string.
	 */
	private static String zkmToString(String inputText) {
	    char characterData[] = inputText.toCharArray();

	    int length = characterData.length;
	    for(int i = 0; i < length; i++) {
	      int charCode = (int)characterData[i];
	      	int passCode;
            switch(i % 5) {
                case 0: passCode = 0x1A; break;
                case 1: passCode = 0x18; break;
                case 2: passCode = 0x2A; break;
                case 3: passCode = 0x44; break;
                default: passCode = 0x0B; break;
            }
	      	charCode = charCode ^ passCode;
	      	// 復号化
	      	characterData[i] = (char)charCode;
	    }

	    return(new String(characterData));
	}
	/**
	 * Accepts an insertion only when the resulting text parses as a number from MIN_HEIGHT to
	 * MAX_HEIGHT and is at most six characters long. Deletions are not checked.
	 */
	static class NumberDocument extends PlainDocument {

	    private final BodyManagerFrame outer;

		NumberDocument(BodyManagerFrame bodyManagerFrame) {
			outer = bodyManagerFrame;
		}

		@Override
		public void insertString(int pos, String s, AttributeSet a)
				throws BadLocationException {

			boolean guard = MainFrame.guard;
			try {
				// Builds the text the field would hold after the insertion, so the checks run on
				// the whole prospective value rather than the inserted piece. For example,
				// inserting "5" at the end of "17" is tested as "175", which passes. Inserting "0"
				// after "170" is tested as "1700", which exceeds 400 and is refused.
				StringBuffer field = new StringBuffer(this.getText(this.getStartPosition().getOffset(), this.getEndPosition().getOffset()));

				field.insert(pos, s);
				double x = Double.parseDouble(field.toString());
				// While guard is set, every parseable insertion is dropped.
				if (guard)
					return;
				if (x < MIN_HEIGHT) {
					System.err.println(zkmToString("") + x);
					JOptionPane.showMessageDialog(outer.bodyManagerFrame
							, Resources.textBundle.getString(zkmToString("")),
							Resources.textBundle.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
					return;
				}
				else if ( x > MAX_HEIGHT ) {
					System.err.println(zkmToString("") + x);
					JOptionPane.showMessageDialog(outer.bodyManagerFrame
							, Resources.textBundle.getString(zkmToString("")),
							Resources.textBundle.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
					return;
				}
				if ( field.length() > 6)
					return;
			} catch(NumberFormatException e) {
				super.insertString(pos, "", a);
				return;
			}
			super.insertString(pos, s, a);
		}

		/**
		 * Uses the same per-position XOR scheme as the outer class, but with its own five values.
		 */
		private static String zkmToString(String inputText) {
		    char characterData[] = inputText.toCharArray();

		    int length = characterData.length;
		    for(int i = 0; i < length; i++) {
		      int charCode = (int)characterData[i];
		      	int passCode;
	            switch(i % 5) {
	                case 0: passCode = 0x39; break;
	                case 1: passCode = 0x51; break;
	                case 2: passCode = 0x57; break;
	                case 3: passCode = 0x79; break;
	                default: passCode = 0x2E; break;
	            }
		      	charCode = charCode ^ passCode;
		      	// 復号化
		      	characterData[i] = (char)charCode;
		    }

		    return(new String(characterData));
		}
	}

	/**
	 * Forwards slider moves to the panel's scale while the Front tab is selected. When the tab
	 * pane reports a change and Front is selected, it stores the current slider value in sideval
	 * and moves the slider back to frontval.
	 */
	public class MyChangeListener implements ChangeListener {
	    int frontval,sideval;

	    public MyChangeListener(int n) {
		frontval = n;
		sideval = n;
	    }

	    public void stateChanged(ChangeEvent e) {
			boolean guard = MainFrame.guard;
			if ( ! guard && e.getSource() == bodySizeAdjustmentSlider) {
				double value = bodySizeAdjustmentSlider.getValue();
				if ( getSelectedTab() == Front )
					bodyPanelFront.changeScaleFromSlider(value);
			}
			if ( e.getSource() == viewPanel ) {
				if ( guard || getSelectedTab() == Front ) {
					if ( ! guard )
						sideval = bodySizeAdjustmentSlider.getValue();
					// setValue fires a slider change event, so restoring frontval also rescales
					// the panel through the slider branch above, unless guard is set.
					bodySizeAdjustmentSlider.setValue( frontval );
				}
			}
	    }

	    /**
	     * Sets both stored values to n, so the next switch to the Front tab restores the slider to
	     * n.
	     */
	    public void reset(int n) {
		frontval = n;
		sideval = n;
	    }
	}
}
