/*
 * Builds a small Swing window that drives manual tracking: the user sets a sampling interval in
 * milliseconds or hertz, starts or re-arms tracking, steps between keyframes and finishes. The
 * click panel, keyframe history panel and trajectory are handed in through setters after
 * construction, and almost every handler forwards to the click panel's mouse adapter or to the
 * history panel. Interval edits pass through the NumberDocument insert filter and then the
 * document listener, which converts them to seconds and pushes them into the adapter. show()
 * records the current frame as the tracking start frame, which the track button later returns to.
 * Ctrl+Left and Ctrl+Right presses and releases step through keyframes, and two shared flags stop
 * both directions running at once.
 */
package lorvovik;

import display.BodyTraj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import util.Resources;

public class ManualTrackingControlFrame extends JFrame implements ActionListener, DocumentListener {

	/**
	 * Initial frame size in pixels, passed to setSize in jbInit before pack() recomputes the size
	 * from the layout.
	 */
	static int SIZE_X = 500;
	static int SIZE_Y = 140;

	static final double MIN_INTERVAL = 0.01;
	/**
	 * Upper bound on any number typed into either field, applied by NumberDocument to milliseconds
	 * and hertz alike, so "1000" is accepted and "1000.5" or "10000" is rejected.
	 */
	static final double MAX_INTERVAL = 1000.0f;
	static double KEY_INTERVAL = 0.1;
	
	JPanel jPanel2 = new JPanel();
	JButton firstButton = new JButton();
	JButton prevButton = new JButton();
	JButton nextButton = new JButton();
	JButton lastButton = new JButton();
	JButton finishButton = new JButton();

	JButton trackButton = new JButton();

	JTextField timeField = new JTextField(10);
	JTextField freqField = new JTextField(10);
	/**
	 * unscramble XORs its argument, so each literal here is turned into the real resource key or
	 * label text when the field is initialised.
	 */
	JLabel timeLabel = new JLabel(unscramble(""));
	JLabel freqLabel = new JLabel(unscramble(""));
	JLabel selMarkerLabel = new JLabel();
	JLabel captionLabel = new JLabel();
	JLabel markerLabel = new JLabel();

	/** 操作中のマーカー名を表示する */
	public void setMarkerLabel(String name) {
		markerLabel.setText(name);
	}
	JTextArea helpArea = new JTextArea();

	ImageIcon i_first = new ImageIcon(Environment.LORVOVIK_ICON + unscramble(""));
	ImageIcon i_prev = new ImageIcon(Environment.LORVOVIK_ICON + unscramble(""));
	ImageIcon i_next = new ImageIcon(Environment.LORVOVIK_ICON + unscramble(""));
	ImageIcon i_last = new ImageIcon(Environment.LORVOVIK_ICON + unscramble(""));

	JRadioButton msecRadio = new JRadioButton();
	JRadioButton freqRadio = new JRadioButton();
	ButtonGroup group = new ButtonGroup();
	JLabel label = new JLabel(unscramble(""));
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	
	BodyClickPanel refBodyClickPanel = null;
	KeyFrameHistoryPanel refKeyFrameHistoryPanel = null;
	BodyTraj refBodyTraj = null;

	/**
	 * Ctrl+Right and Ctrl+Left are each bound twice, once for the press and once for the release
	 * (final argument true), so a held key gives repeated press actions and then one release
	 * action.
	 */
	private static KeyStroke _acceralator_setKeyRight = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK);
	private static KeyStroke _acceralator_setKeyLeft = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK);
	private static KeyStroke _acceralator_rightRelease = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK, true);
	private static KeyStroke _acceralator_leftRelease = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK, true);

	private AbstractAction setKeyRightAction        = new SetKeyRightAction(this);
	private AbstractAction setKeyLeftAction         = new SetKeyLeftAction(this);
	private AbstractAction setKeyRightReleaseAction = new SetKeyRightReleaseAction(this);
	private AbstractAction setKeyLeftReleaseAction  = new SetKeyLeftReleaseAction(this);
	/**
	 * Set while a Ctrl+arrow is held and cleared on its release; each press action checks the
	 * opposite flag, so the second arrow is ignored until the first is let go.
	 */
	boolean rightKeyPressed = false;
	boolean leftKeyPressed = false;

	/**
	 * Localised texts are static and are reloaded from Resources.textBundle by every jbInit call,
	 * so all instances share the values from the most recent construction.
	 */
	static String str_title;
	static String str_finButton;
	static String str_trackStart;
	static String str_tracking;
	static String str_selMarker;
	static String str_caption;
	static String str_timeTitle;
	static String str_trackTitle;
	static String str_buttonTitle;
	static String str_notSelected;
	static String str_help1;
	static String str_help2;
	
	/**
	 * Any failure while building the UI is printed rather than thrown, so the frame object still
	 * exists but may be only partly laid out.
	 */
	public ManualTrackingControlFrame() throws HeadlessException {
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

/**
	サブクラスが生成された後に設定してください。
 */
	public void setBodyClickPanel( BodyClickPanel bodyClickPanel ) {
		// Must be called before show() or any button press, because most handlers dereference
		// refBodyClickPanel without a null check. It also copies the adapter's current interval
		// into the text fields.
		refBodyClickPanel = bodyClickPanel;
		setMTInterval(refBodyClickPanel.myMouseInputAdapter.getMTinterval());
	}

/**
 	BodyTrajクラスを設定してください。
 */
	public void setBodyTraj( BodyTraj bodyTraj ) {
		refBodyTraj = bodyTraj;
	}

	/**
	キーフレームヒストリーペインを設定してください。
	*/
	public void setKeyFrameHistoryPanel( KeyFrameHistoryPanel panel ) {
		refKeyFrameHistoryPanel = panel;
	}

	/**
	 * Writes the interval into both fields, e.g. 0.5 s gives "500.0" ms and "2.0" Hz. Each setText
	 * fires remove and insert events into intervalUpdate, which pushes the value back to the
	 * adapter; the empty text seen after the remove fails to parse and is skipped. A millisecond
	 * text above 1000 is refused by NumberDocument, leaving that field empty.
	 */
	public void setMTInterval( float interval ) {
		float freq = 1 / interval;
		timeField.setText("" + interval * 1000);
		freqField.setText(String.valueOf(freq));
	}

	/**
	 * Locks both interval fields while tracking runs; show() unlocks the field that matches the
	 * selected radio button.
	 */
	public void OnMTBegin() {
		timeField.setEnabled(false);
		freqField.setEnabled(false);
	}

	public void OnMTFinish() {
		// Restores the marker label to its "not selected" look; the track-button path in
		// actionPerformed repeats the same four steps.
		markerLabel.setText(str_notSelected);
		markerLabel.setForeground(Color.black);
		markerLabel.setBackground(selMarkerLabel.getBackground());
		markerLabel.setOpaque(false);
	}

	/**
	 * Requires refBodyClickPanel and refKeyFrameHistoryPanel to be set. The frame current at
	 * opening becomes the tracking start frame that the track button jumps back to.
	 */
	public void show() {
		super.show();
		if( msecRadio.isSelected() )
			timeField.setEnabled(true);
		if( freqRadio.isSelected() )
			freqField.setEnabled(true);
		this.refBodyClickPanel.myMouseInputAdapter.setMTbeginFrame(refKeyFrameHistoryPanel.getCurrentFrame());
	}
	
	private void jbInit() throws Exception {
		
		// Each key passed to getString comes from unscramble, so a key missing from the bundle
		// throws here and the constructor only prints it.
		str_title = Resources.textBundle.getString(unscramble(""));
		str_finButton = Resources.textBundle.getString(unscramble(""));
		str_trackStart = Resources.textBundle.getString(unscramble(""));
		str_tracking = Resources.textBundle.getString(unscramble(""));
		str_selMarker = Resources.textBundle.getString(unscramble(""));
		str_caption = Resources.textBundle.getString(unscramble(""));
		str_help1 = Resources.textBundle.getString(unscramble(""));
		str_help2 = Resources.textBundle.getString(unscramble(""));
		str_timeTitle = Resources.textBundle.getString(unscramble(""));
		str_trackTitle = Resources.textBundle.getString(unscramble(""));
		str_buttonTitle = Resources.textBundle.getString(unscramble(""));
		str_notSelected = Resources.textBundle.getString(unscramble(""));

		// ImageIO.read returns null when no registered reader accepts the file, hence the null
		// check before setting the window icon; a missing file throws instead.
		BufferedImage titleImage = ImageIO.read(new File(Environment.LORVOVIK_ICON + unscramble("")));
		
		if( titleImage != null )
			setIconImage(titleImage);
		setTitle(str_title);
		setSize(SIZE_X,SIZE_Y);
		setResizable(false);
		setState(Frame.NORMAL);
		
		firstButton.setName(unscramble(""));
		firstButton.setToolTipText("");
		firstButton.setIcon(i_first);
		firstButton.addActionListener(this);
		prevButton.setToolTipText("");
		prevButton.setIcon(i_prev);
		prevButton.addActionListener(this);
		nextButton.setVerifyInputWhenFocusTarget(true);
		nextButton.setIcon(i_next);
		nextButton.addActionListener(this);
		lastButton.setToolTipText("");
		lastButton.setIcon(i_last);
		lastButton.addActionListener(this);

		Dimension buttonSize = new Dimension(24,24);
		firstButton.setPreferredSize(buttonSize);
		firstButton.setMaximumSize(buttonSize);
		prevButton.setPreferredSize(buttonSize);
		prevButton.setMaximumSize(buttonSize);
		nextButton.setPreferredSize(buttonSize);
		nextButton.setMaximumSize(buttonSize);
		lastButton.setPreferredSize(buttonSize);
		lastButton.setMaximumSize(buttonSize);
		
		finishButton.setText(str_finButton);
		finishButton.addActionListener(this);

		trackButton.setText(str_tracking);
		trackButton.addActionListener(this);
		trackButton.setPreferredSize(new Dimension(120,21));

		msecRadio.addActionListener(this);
		freqRadio.addActionListener(this);
		group.add(msecRadio);
		group.add(freqRadio);
		// msecRadio starts selected, which matches the field enabling done at the end of this
		// method: time field on, frequency field off.
		msecRadio.setSelected(true);
		
		selMarkerLabel.setText(str_selMarker);
		captionLabel.setText(str_caption);
		markerLabel.setText(str_notSelected);

		helpArea.setText(str_help2);
		helpArea.setPreferredSize(new Dimension(170,50));
		helpArea.setBackground(timeLabel.getBackground());
		helpArea.setLineWrap(true);
		
		// Both fields get a NumberDocument before the listener is attached, so only text that
		// parses as a number no greater than MAX_INTERVAL reaches intervalUpdate through
		// insertions.
		timeField.setDocument(new NumberDocument());
		timeField.getDocument().addDocumentListener(this);
		freqField.setDocument(new NumberDocument());
		freqField.getDocument().addDocumentListener(this);
		
		Dimension labelSize = markerLabel.getPreferredSize();
		labelSize.width = 100;
		markerLabel.setPreferredSize(labelSize);
		markerLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// JFrame's default close operation hides the window. This listener also ends tracking in
		// the adapter, but unlike the finish button it does not reset the track button text or
		// help text.
		this.addWindowListener(new WindowAdapter(){ //ウィンドウを閉じるときの処理
			public void windowClosing(WindowEvent e) {
				refBodyClickPanel.myMouseInputAdapter.finishManualTracking();
			}
		});
		
	// 以降 panel区分配置アルゴリズム
		
		JPanel panel1 = new JPanel();
		panel1.setBorder(BorderFactory.createTitledBorder(str_timeTitle));
		panel1.setLayout(new BoxLayout(panel1,BoxLayout.LINE_AXIS));
		panel1.add(msecRadio);
		panel1.add(timeField);
		panel1.add(Box.createHorizontalStrut(10));
		panel1.add(timeLabel);
		panel1.add(Box.createHorizontalStrut(20));
		panel1.add(freqRadio);
		panel1.add(freqField);
		panel1.add(Box.createHorizontalStrut(10));
		panel1.add(freqLabel);
		panel1.add(Box.createHorizontalStrut(10));

	//	追跡ボタン

		JPanel panel2 = new JPanel();
		panel2.setBorder(BorderFactory.createTitledBorder(str_trackTitle));
		panel2.setLayout(new BorderLayout());

		
		JPanel panel2inner1 = new JPanel();
		panel2inner1.setLayout(new BoxLayout(panel2inner1, BoxLayout.LINE_AXIS));
		panel2inner1.add(trackButton);
		panel2inner1.add(Box.createHorizontalStrut(10));
		panel2inner1.add(Box.createHorizontalGlue());
		panel2inner1.add(selMarkerLabel);
		panel2inner1.add(markerLabel);
		panel2inner1.add(Box.createHorizontalStrut(5));
		panel2.add(panel2inner1, BorderLayout.NORTH);
		
		JPanel panel2inner2 = new JPanel();
		panel2inner2.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		panel2inner2.setLayout(new BorderLayout());
		panel2inner2.add(helpArea, BorderLayout.CENTER);
		panel2.add(panel2inner2, BorderLayout.CENTER);

	//	フレーム移動ボタン

		JPanel panel3 = new JPanel();
		panel3.setBorder(BorderFactory.createTitledBorder(str_buttonTitle));
		panel3.setLayout(new BoxLayout(panel3,BoxLayout.LINE_AXIS));
		panel3.add(Box.createHorizontalGlue());
		panel3.add(firstButton);
		panel3.add(prevButton);
		panel3.add(nextButton);
		panel3.add(lastButton);
		panel3.add(Box.createHorizontalGlue());
		
	//	終了ボタン

		JPanel panel4 = new JPanel();
		panel4.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel4.add(finishButton);

		Container ct = getContentPane();

		JPanel panel0 = new JPanel();
		panel0.setLayout(new BoxLayout(panel0, BoxLayout.PAGE_AXIS));
		panel0.add(panel1);
		panel0.add(panel2);
		panel0.add(panel3);
		panel0.add(panel4);
		
		panel0.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		ct.setLayout(new BorderLayout());
		ct.add(panel0, BorderLayout.CENTER);
		

	//	サイズ調整
		
		this.pack();
		// After pack() the track button's laid-out size is frozen as preferred, minimum and
		// maximum, so switching its text between the start and tracking labels does not resize it
		// or shift the row.
		Dimension size_track_id = trackButton.getSize();
		trackButton.setPreferredSize(size_track_id);
		trackButton.setMaximumSize(size_track_id);
		trackButton.setMinimumSize(size_track_id);

	// ここまで
		
		freqField.setEnabled(false);
		timeField.setEnabled(true);

		// Action names are the keys that link the ActionMap entries to the InputMap keystrokes
		// below, so each name must match its keystroke's entry.
		ActionMap actMap = panel0.getActionMap();
		actMap.put(unscramble(""), setKeyRightAction);
		actMap.put(unscramble(""), setKeyLeftAction);
		actMap.put(unscramble(""), setKeyRightReleaseAction);
		actMap.put(unscramble(""), setKeyLeftReleaseAction);
		panel0.setActionMap(actMap);
		InputMap inputMap = panel0.getInputMap();
		inputMap.put(_acceralator_setKeyRight, unscramble(""));
		inputMap.put(_acceralator_setKeyLeft, unscramble(""));
		inputMap.put(_acceralator_rightRelease, unscramble(""));
		inputMap.put(_acceralator_leftRelease, unscramble(""));
		// Registered with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the Ctrl+arrow bindings fire
		// while focus is on any component inside panel0, not only on panel0 itself.
		panel0.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
	}
	
	/**
	 * Dispatches on the event source. First/last move the current keyframe to the trajectory's
	 * t0/tf only when it differs, prev/next step through the history, finish ends tracking and
	 * hides, track toggles or re-arms tracking, and the radio buttons switch the active field and
	 * reapply its interval.
	 */
	public void actionPerformed(ActionEvent e) {
		ManualTrackingControlFrame tmp_refTC = null;
		Object ev_source = e.getSource();
		float currentFrame = 0.0f;
		if( refKeyFrameHistoryPanel != null )
			currentFrame = refKeyFrameHistoryPanel.getCurrentFrame();
		if( ev_source.equals(firstButton) ) {
			if( refBodyTraj != null ) {
				float firstFrame = refBodyTraj.t0();
				if( refKeyFrameHistoryPanel != null ) {
					currentFrame = refKeyFrameHistoryPanel.getCurrentFrame();
					if( currentFrame != firstFrame ) {
						refKeyFrameHistoryPanel.moveKeyframe(currentFrame, firstFrame);
						refBodyClickPanel.myMouseInputAdapter.updateMarkerPos();
					}
				}
			}
		} else if( ev_source.equals(prevButton) ) {
			// tmp_refTC is non-null only when a trajectory is set, so this branch runs only after
			// setBodyTraj.
			tmp_refTC = refBodyTraj==null ? null : this;
			if( tmp_refTC != null ) {
				refKeyFrameHistoryPanel.selectPrevKeyframe(true);
				tmp_refTC = this;
				tmp_refTC.refBodyClickPanel.myMouseInputAdapter.updateMarkerPos();
			}
		} else if( ev_source.equals(nextButton) ) {
			tmp_refTC = refBodyTraj==null ? null : this;
			if( tmp_refTC != null ) {
				refKeyFrameHistoryPanel.selectNextKeyframe(true);
				tmp_refTC = this;
				tmp_refTC.refBodyClickPanel.myMouseInputAdapter.updateMarkerPos();
			}
		} else if( ev_source.equals(lastButton) ) {
			if( refBodyTraj != null ) {
				float lastFrame = refBodyTraj.tf();
				if( refKeyFrameHistoryPanel != null ) {
					currentFrame = refKeyFrameHistoryPanel.getCurrentFrame();
					if( currentFrame != lastFrame ) {
						refKeyFrameHistoryPanel.moveKeyframe(currentFrame, lastFrame);
						refBodyClickPanel.myMouseInputAdapter.updateMarkerPos();
					}
				}
			}
		} else if( ev_source.equals(finishButton) ) {
			trackButton.setText(str_tracking);
			helpArea.setText(str_help2);
			refBodyClickPanel.myMouseInputAdapter.finishManualTracking();
			hide();
		} else if( ev_source.equals(trackButton) ) {
			// The button text holds the toggle state. jbInit sets it to str_tracking, so the first
			// press takes the else branch below.
			if( trackButton.getText().equals(str_trackStart) ) {
				trackButton.setText(str_tracking);
				helpArea.setText(str_help2);
				firstButton.setEnabled(true);
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
				lastButton.setEnabled(true);
			} else {
				MainPanel mainPanel = refBodyClickPanel.getMainPanel();
				// Refreshes near/far data when the value saved on the click panel no longer
				// matches the near entry for the moved marker.
				if( !refBodyClickPanel.prevNearFar.equals(refBodyClickPanel.nearArray.get(refBodyClickPanel.myMouseInputAdapter.movedMarker)) ) {
					refBodyClickPanel.myMouseInputAdapter.updateMTNearFar(false);
				}

				// the root fit changed, including to or from null
				boolean mTNearFar = false;
				String rootFitStr = refBodyClickPanel.prevRootFit;
				// Three cases count as a change of root fit: saved null and current non-null,
				// saved non-null and current null, or both non-null and unequal; both null counts
				// as no change.
				if( rootFitStr == null ) {
					if( mainPanel.body2DManager.getBody2D().getRootFit() != null )
						mTNearFar = true;
				} else if( mainPanel.body2DManager.getBody2D().getRootFit() == null ) {
					mTNearFar = true;
				} else if( !rootFitStr.equals(mainPanel.body2DManager.getBody2D().getRootFit()) ) {
					mTNearFar = true;
				}
				if( mTNearFar )
					refBodyClickPanel.myMouseInputAdapter.updateMTNearFar(false);
				
				float beginFrame = this.refBodyClickPanel.myMouseInputAdapter.getMTbeginFrame();
				if( this.refKeyFrameHistoryPanel != null ) {
					currentFrame = this.refKeyFrameHistoryPanel.getCurrentFrame();
					// Returns to the frame recorded by show(). When already there, the body is
					// re-read at that frame and updateMarkerPos2 is used in place of a keyframe
					// move.
					if( currentFrame != beginFrame ) {
						refKeyFrameHistoryPanel.moveKeyframe(currentFrame, beginFrame);
						this.refBodyClickPanel.myMouseInputAdapter.updateMarkerPos();
					} else {
						refBodyClickPanel.getMainPanel().getBodyTraj().getBody2Dat(currentFrame);
						refBodyClickPanel.myMouseInputAdapter.updateMarkerPos2();
					}
				}
			}
			markerLabel.setText(str_notSelected);
			markerLabel.setForeground(Color.black);
			markerLabel.setBackground(selMarkerLabel.getBackground());
			markerLabel.setOpaque(false);
			if( this.refBodyClickPanel == null )
				return;
			this.refBodyClickPanel.myMouseInputAdapter.prepareManualTracking();
		} else if( ev_source.equals(msecRadio) ) {
			freqField.setEnabled(false);
			timeField.setEnabled(true);
			// The field holds milliseconds, e.g. "40" becomes 0.04 s. A zero result is not sent to
			// the adapter.
			float newIntervalSec = Float.parseFloat(timeField.getText());
			newIntervalSec /= 1000.0f;
			if( refBodyClickPanel == null )
				return;
			if( newIntervalSec == 0 )
				return;
			refBodyClickPanel.myMouseInputAdapter.setMTinterval(newIntervalSec);
		} else if( ev_source.equals(freqRadio) ) {
			freqField.setEnabled(true);
			timeField.setEnabled(false);
			// The field holds hertz and the reciprocal gives the interval, e.g. "25" becomes 0.04
			// s.
			float newIntervalHz = Float.parseFloat(freqField.getText());
			newIntervalHz = 1 / newIntervalHz;
			if( refBodyClickPanel == null )
				return;
			if( newIntervalHz == 0 )
				return;
			refBodyClickPanel.myMouseInputAdapter.setMTinterval(newIntervalHz);
		}
	}

	/**
	 * All three document callbacks route to intervalUpdate, so every insert, removal or attribute
	 * change recomputes the interval from the whole field.
	 */
	public void changedUpdate(DocumentEvent e) {
		intervalUpdate(e);
	}
	
	public void insertUpdate(DocumentEvent e) {
		intervalUpdate(e);
	}
	
	public void removeUpdate(DocumentEvent e) {
		intervalUpdate(e);
	}

	public void OnHide() {
		// Clears the track button's selected state before hiding; its text is left as it is.
		trackButton.setSelected(false);
		hide();
	}
	
	// Method to update MT Interval.
	private void intervalUpdate(DocumentEvent e) {
		// Decides which field changed by comparing documents, then converts to seconds: time "250"
		// gives 0.25, frequency "4" gives 0.25. Unparsable or empty text leaves 0, which is never
		// sent to the adapter.
		Document document = e.getDocument();
		float newIntervalSec = 0.0f;

		try {
			if( timeField.getDocument().equals(document) ) {
				newIntervalSec = (Float.parseFloat(document.getText(0, document.getLength())) / 1000);
			} else if( freqField.getDocument().equals(document) ) {
				newIntervalSec = (1 / Float.parseFloat(document.getText(0, document.getLength())));
			}
		} catch (BadLocationException be) {
		} catch (NumberFormatException ne) {
		}
		if( refBodyClickPanel != null ) {
			if( newIntervalSec != 0 ) {
				refBodyClickPanel.myMouseInputAdapter.setMTinterval(newIntervalSec);
			}
		}
	}

	public static void main(String args[]) {
		// The constructor already runs jbInit, so this second call builds the components and
		// bindings once more on the same frame.
		ManualTrackingControlFrame manualTrackingControlFrame = new ManualTrackingControlFrame();
		try {
			manualTrackingControlFrame.jbInit();
		} catch (Exception e) {
		}

		manualTrackingControlFrame.show();
	}
	
	/**
	 * Filters insertions only: each insert is applied to a copy of the current text first and
	 * dropped unless the result parses as a double no greater than MAX_INTERVAL. Removals go
	 * straight through, so the field can become empty.
	 */
	class NumberDocument extends PlainDocument {
		//オーバーライドしてどのようにテキストを挿入するかを定義します。引数 str を受け取り、テキストが間違っていればリターンします。
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {

			// The copy spans from the start position to the end position of the document.
			// Inserting "5" at offset 2 of "12" tests "125", which is accepted; inserting "x"
			// fails to parse and the insert is dropped.
			StringBuffer textbuffer = new StringBuffer(getText(getStartPosition().getOffset(), getEndPosition().getOffset()));
			try {
			textbuffer.insert(offset, str);
			double value = Double.parseDouble(textbuffer.toString());
			if( value > MAX_INTERVAL )
				return;
			} catch(NumberFormatException ne) {
				return;
			}
			
	    super.insertString(offset, str, attr); 
		}
	}

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5. Applying it twice
	 * returns the input, and an empty input yields an empty result.
	 */
	private static String unscramble(String src) {
		char[] characters = src.toCharArray();
		int magic;
		int length = characters.length;
		int i = 0;
		while ( i < length ) {
			switch(i % 5) {
			case 0:magic = 0x04;break;
			case 1:magic = 0x1B;break;
			case 2:magic = 0x11;break;
			case 3:magic = 0x0C;break;
			default:magic = 0x10;break;
			}
			characters[i] = (char) (characters[i]^magic);
			i = i + 1;
		}
		return new String(characters);
	}

/**
 * Press action for Ctrl+Right; does nothing while leftKeyPressed is set, otherwise steps forward
 * in the history and marks the right key as held.
 */
public static class SetKeyRightAction extends AbstractAction {
	private final ManualTrackingControlFrame outer;
	
	SetKeyRightAction(ManualTrackingControlFrame _outer) {
		super(unscramble(""));
		this.outer = _outer;
	}

	public void actionPerformed(ActionEvent e) {
		if( !outer.leftKeyPressed ) {
			outer.refKeyFrameHistoryPanel.selectNextKeyframe(false);
			outer.rightKeyPressed = true;
		}
	}

	/**
	 * Each nested action has its own unscramble with a different key cycle, so names are only
	 * valid when decoded by the class that declares them.
	 */
	public final static String actionName = unscramble("");

	private static String unscramble(String src) {
		char[] characters = src.toCharArray();
		int magic;
		int length = characters.length;
		int i = 0;
		while ( i < length ) {
			switch(i % 5) {
			case 0:magic = 0x4E;break;
			case 1:magic = 0x6A;break;
			case 2:magic = 0x48;break;
			case 3:magic = 0x42;break;
			default:magic = 0x36;break;
			}
			characters[i] = (char) (characters[i]^magic);
			i = i + 1;
		}
		return new String(characters);
	}
	
}
	
/**
 * Press action for Ctrl+Left, mirroring SetKeyRightAction: ignored while the right key is held,
 * otherwise steps back and marks the left key as held.
 */
public static class SetKeyLeftAction extends AbstractAction {
	private final ManualTrackingControlFrame outer;

	SetKeyLeftAction(ManualTrackingControlFrame _outer) {
		super(unscramble(""));
		this.outer = _outer;
	}

	public void actionPerformed(ActionEvent e) {
		if( !outer.rightKeyPressed ) {
			outer.refKeyFrameHistoryPanel.selectPrevKeyframe(false);
			outer.leftKeyPressed = true;
		}
	}

	public final static String actionName = unscramble("");

	private static String unscramble(String src) {
		char[] characters = src.toCharArray();
		int magic;
		int length = characters.length;
		int i = 0;
		while ( i < length ) {
			switch(i % 5) {
			case 0:magic = 0x21;break;
			case 1:magic = 0x66;break;
			case 2:magic = 0x2C;break;
			case 3:magic = 0x7D;break;
			default:magic = 0x55;break;
			}
			characters[i] = (char) (characters[i]^magic);
			i = i + 1;
		}
		return new String(characters);
	}
	
}

/**
 * Release action for Ctrl+Right; it is not gated on the other flag, steps forward with true as the
 * argument and clears rightKeyPressed so Ctrl+Left presses work again.
 */
public static class SetKeyRightReleaseAction extends AbstractAction {
	private final ManualTrackingControlFrame outer;

	SetKeyRightReleaseAction(ManualTrackingControlFrame _outer) {
		super(unscramble(""));
		this.outer = _outer;
	}

	public void actionPerformed(ActionEvent e) {
		outer.refKeyFrameHistoryPanel.selectNextKeyframe(true);
		outer.rightKeyPressed = false;
	}

	public final static String actionName = unscramble("");

	private static String unscramble(String src) {
		char[] characters = src.toCharArray();
		int magic;
		int length = characters.length;
		int i = 0;
		while ( i < length ) {
			switch(i % 5) {
			case 0:magic = 0x03;break;
			case 1:magic = 0x07;break;
			case 2:magic = 0x4C;break;
			case 3:magic = 0x03;break;
			default:magic = 0x5C;break;
			}
			characters[i] = (char) (characters[i]^magic);
			i = i + 1;
		}
		return new String(characters);
	}
	
}

/**
 * Release action for Ctrl+Left; steps back with true as the argument and clears leftKeyPressed so
 * Ctrl+Right presses work again.
 */
public static class SetKeyLeftReleaseAction extends AbstractAction {
	private final ManualTrackingControlFrame outer;

	SetKeyLeftReleaseAction(ManualTrackingControlFrame _outer) {
		super(unscramble(""));
		this.outer = _outer;
	}

	public void actionPerformed(ActionEvent e) {
		outer.refKeyFrameHistoryPanel.selectPrevKeyframe(true);
		outer.leftKeyPressed = false;
	}

	public final static String actionName = unscramble("");

	private static String unscramble(String src) {
		char[] characters = src.toCharArray();
		int magic;
		int length = characters.length;
		int i = 0;
		while ( i < length ) {
			switch(i % 5) {
			case 0:magic = 0x02;break;
			case 1:magic = 0x15;break;
			case 2:magic = 0x12;break;
			case 3:magic = 0x40;break;
			default:magic = 0x4D;break;
			}
			characters[i] = (char) (characters[i]^magic);
			i = i + 1;
		}
		return new String(characters);
	}
	
}
}
