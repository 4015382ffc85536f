/*
 * Builds a Swing control panel with camera buttons (view presets, plane toggles, projection and
 * axis) and animation controls (step, play, stop, a time slider and a time text field) that drive
 * the TimeSlider owned by the frame. Button presses go through actionPerformed, which forwards
 * camera choices to the frame and time changes to both the frame's TimeSlider and the inner
 * RangeSlider. Playing schedules a RepeatDisplay task on a background java.util.Timer; each tick
 * computes the current time from wall-clock elapsed time plus a starting keyframe time. It then
 * hands that time to the Swing event thread. The timer thread and the panel share isPlaying,
 * playStartMilli and startKeyframeTime. updateRange must run before the time controls become
 * usable, because init leaves them disabled.
 */
package lorraNor;

import gui2d.TimeSlider;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorvovik.Environment;

public class AnimationSettingPanel extends JPanel implements ActionListener
{
    /**
     * Source of the TimeSlider (via getSlider) and target of every camera, plane, projection and
     * axis call made by actionPerformed.
     */
    BuildingResearchFrame frame;
    JButton stepPrevButton;
    JButton stepNextButton;
    JButton playButton;
    JButton stopButton;
    RangeSlider rangeSlider;
    JTextField timeField;
    JLabel minLabel;
    JLabel maxLabel;

    JToggleButton XYButton;
    JToggleButton XZButton;
    JToggleButton YZButton;
    JToggleButton persButton;
    JToggleButton paraButton;
    JToggleButton axisButton;
    
    JButton frontButton;
    JButton leftButton;
    JButton rightButton;
    JButton topButton;
    JButton centerButton;
    
    /**
     * Written by the synchronized startMovie and stopMovie, and read both by the play button to
     * choose between starting and stopping and by the timer thread on every tick.
     */
    private boolean isPlaying;	
    Timer timer;
    /**
     * Baseline pair for playback: the current time is startKeyframeTime plus the seconds elapsed
     * since playStartMilli. RepeatDisplay resets both together when playback wraps.
     */
    long playStartMilli;
    double startKeyframeTime;

    /**
     * In seconds; the RangeSlider constructor turns 2.5 into a maximum of 2500 slider units, which
     * holds until updateRange sets the real bounds.
     */
    public static final double DEFAULT_MAX_TIME = 2.5;
    
    public AnimationSettingPanel(BuildingResearchFrame f)
    {
	frame = f;
	isPlaying = false;	

	init();
    }

    private void init()
    {
	this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	
	stepPrevButton = new JButton();
	stepPrevButton.setPreferredSize(new Dimension(32, 32));
	// Icon paths join Environment.LORVOVIK_ICON with a name passed through decode, and every
	// button below is built the same way.
	stepPrevButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	stepPrevButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	stepPrevButton.setToolTipText(decode(""));
	stepPrevButton.addActionListener(this);

	stopButton = new JButton();
	stopButton.setPreferredSize(new Dimension(32, 32));
	stopButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	stopButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	stopButton.setToolTipText(decode(""));
	stopButton.addActionListener(this);

	playButton = new JButton();
	playButton.setPreferredSize(new Dimension(32, 32));
	playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	playButton.setToolTipText(decode(""));
	playButton.addActionListener(this);

	stepNextButton = new JButton();
	stepNextButton.setPreferredSize(new Dimension(32, 32));
	stepNextButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	stepNextButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	stepNextButton.setToolTipText(decode(""));
	stepNextButton.addActionListener(this);
	
	// Created before timeField exists, which is why RangeSlider.stateChanged checks timeField for
	// null. It stays disabled until updateRange.
	rangeSlider = new RangeSlider(this, SwingConstants.HORIZONTAL, frame.getSlider());
	rangeSlider.setActiveTime(0.0); 
	rangeSlider.setEnabled(false);
	timeField = new JTextField("");
	timeField.setPreferredSize(new Dimension(64, 25));
	timeField.setMaximumSize(new Dimension(64, 25));
	timeField.addActionListener(this);
	timeField.setEnabled(false);
	timeField.setText("");
	minLabel = new JLabel(decode(""));
	maxLabel = new JLabel(decode(""));
	minLabel.setEnabled(false);
	maxLabel.setEnabled(false);
	
	XYButton = new JToggleButton();
	XYButton.setPreferredSize(new Dimension(32, 32));
	XYButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	XYButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	XYButton.setToolTipText(decode(""));
	XYButton.addActionListener(this);
	YZButton = new JToggleButton();
	YZButton.setPreferredSize(new Dimension(32, 32));
	YZButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	YZButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	YZButton.setToolTipText(decode(""));
	YZButton.addActionListener(this);
	XZButton = new JToggleButton();
	XZButton.setPreferredSize(new Dimension(32, 32));
	XZButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	XZButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	XZButton.setToolTipText(decode(""));
	XZButton.addActionListener(this);
	persButton = new JToggleButton();
	persButton.setPreferredSize(new Dimension(32, 32));
	persButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	persButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	persButton.setToolTipText(decode(""));
	persButton.addActionListener(this);
	paraButton = new JToggleButton();
	paraButton.setPreferredSize(new Dimension(32, 32));
	paraButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	paraButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	paraButton.setToolTipText(decode(""));
	paraButton.addActionListener(this);
	axisButton = new JToggleButton();
	axisButton.setPreferredSize(new Dimension(32, 32));
	axisButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	axisButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	axisButton.setToolTipText(decode(""));
	axisButton.addActionListener(this);
	// setSelected fires no ActionEvent, so these starting states are not sent to the frame by
	// actionPerformed. The three plane buttons are not grouped, so any number of them may be on at
	// once.
	XZButton.setSelected(true);
	// Perspective and parallel are mutually exclusive through this group; the axis button stays
	// outside it.
	ButtonGroup projGroup = new ButtonGroup();
	projGroup.add(persButton);
	projGroup.add(paraButton);
	persButton.setSelected(true);
	
	frontButton = new JButton();
        frontButton.setPreferredSize(new Dimension(32, 32));
        frontButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        frontButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        frontButton.setToolTipText(decode(""));
        frontButton.addActionListener(this);
        leftButton = new JButton();
        leftButton.setPreferredSize(new Dimension(32, 32));
        leftButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        leftButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        leftButton.setToolTipText(decode(""));
        leftButton.addActionListener(this);
        rightButton = new JButton();
        rightButton.setPreferredSize(new Dimension(32, 32));
        rightButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        rightButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        rightButton.setToolTipText(decode(""));
        rightButton.addActionListener(this);
        topButton = new JButton();
        topButton.setPreferredSize(new Dimension(32, 32));
        topButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        topButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        topButton.setToolTipText(decode(""));
        topButton.addActionListener(this);
        centerButton = new JButton();
        centerButton.setPreferredSize(new Dimension(32, 32));
        centerButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        centerButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
        centerButton.setToolTipText(decode(""));
        centerButton.addActionListener(this);
	
	JPanel animationSettingPanel = new JPanel();
	animationSettingPanel.setLayout(new BoxLayout(animationSettingPanel, BoxLayout.PAGE_AXIS));
	animationSettingPanel.setBorder(BorderFactory.createTitledBorder(decode("")));
	JPanel cameraSettingPanel = new JPanel();
	cameraSettingPanel.setLayout(new BoxLayout(cameraSettingPanel, BoxLayout.PAGE_AXIS));
	cameraSettingPanel.setBorder(BorderFactory.createTitledBorder(decode("")));
	
	JPanel cameraPanel1 = new JPanel();
	cameraPanel1.setLayout(new BoxLayout(cameraPanel1, BoxLayout.LINE_AXIS));
	cameraPanel1.add(Box.createHorizontalStrut(10));
	cameraPanel1.add(frontButton);
	cameraPanel1.add(leftButton);
	cameraPanel1.add(rightButton);
	cameraPanel1.add(topButton);
	cameraPanel1.add(centerButton);
	cameraPanel1.add(Box.createHorizontalStrut(10));
	cameraPanel1.add(XYButton);
	cameraPanel1.add(XZButton);
	cameraPanel1.add(YZButton);
	cameraPanel1.add(axisButton);
	cameraPanel1.add(Box.createHorizontalStrut(10));
	cameraPanel1.add(persButton);
	cameraPanel1.add(paraButton);
	cameraPanel1.add(Box.createHorizontalStrut(20));
	cameraPanel1.add(Box.createHorizontalGlue());
	
	cameraSettingPanel.add(Box.createVerticalGlue());
	cameraSettingPanel.add(cameraPanel1);
	cameraSettingPanel.add(Box.createVerticalStrut(12));
	cameraSettingPanel.add(Box.createVerticalGlue());
	
	JPanel animationButtonPanel = new JPanel();
	animationButtonPanel.setLayout(new BoxLayout(animationButtonPanel, BoxLayout.LINE_AXIS));
	animationButtonPanel.add(Box.createHorizontalStrut(10));
	animationButtonPanel.add(stepPrevButton);
	animationButtonPanel.add(stopButton);
	animationButtonPanel.add(playButton);
	animationButtonPanel.add(stepNextButton);
	animationButtonPanel.add(Box.createHorizontalStrut(10));
	animationButtonPanel.add(timeField);
	animationButtonPanel.add(Box.createHorizontalGlue());
	
	JPanel animationPanel = new JPanel();
	animationPanel.setLayout(new BoxLayout(animationPanel, BoxLayout.LINE_AXIS));
	animationPanel.add(Box.createHorizontalStrut(10));
	animationPanel.add(Box.createHorizontalGlue());
	animationPanel.add(minLabel);
	animationPanel.add(Box.createHorizontalStrut(5));
	animationPanel.add(rangeSlider);
	animationPanel.add(Box.createHorizontalStrut(5));
	animationPanel.add(maxLabel);
	animationPanel.add(Box.createHorizontalGlue());

	animationPanel.add(Box.createHorizontalStrut(10));
	
	animationSettingPanel.add(animationButtonPanel);
	animationSettingPanel.add(Box.createVerticalStrut(5));
	animationSettingPanel.add(animationPanel);
	animationSettingPanel.add(Box.createVerticalStrut(5));
	
	cameraSettingPanel.setPreferredSize(new Dimension(500, 80));
	animationSettingPanel.setPreferredSize(new Dimension(500, 97));
	
	add(cameraSettingPanel);
	add(Box.createVerticalStrut(1));
	add(animationSettingPanel);
	add(Box.createVerticalStrut(-1));
    }
    
    /**
     * Dispatches on the identity of the event source. Every time-changing branch finishes by
     * moving rangeSlider so its knob matches the frame's slider.
     */
    public void actionPerformed(ActionEvent evt)
    {
	Object source = evt.getSource();
	if(source == stepPrevButton)
	{
	    frame.getSlider().selectPrevTime();
	    // Moving the knob changes the slider value, which runs stateChanged. That call sends the
	    // same time to the TimeSlider again with false and rewrites timeField.
	    rangeSlider.setActiveTime(frame.getSlider().getActiveTime());
	}
	else if(source == stepNextButton)
	{
	    frame.getSlider().selectNextTime();
	    rangeSlider.setActiveTime(frame.getSlider().getActiveTime());
	}
	else if(source == stopButton)
	{
	    // Stops the timer first so that a pending tick cannot overwrite the reset to 0.0 made on
	    // the next two lines.
	    stopMovie();
	    frame.getSlider().setActiveTime(0.0D, true);
	    rangeSlider.setActiveTime(0.0D);
	    playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	    playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	}
	else if(source == playButton)
	{
	    // isPlaying decides whether this press starts or stops playback; the icon swap only
	    // reflects that choice.
	    if(isPlaying)
	    {
		stopMovie();
		playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
		playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	    }
	    else
	    {
		startMovie();
		playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
		playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + decode("")));
	    }
	}
	else if(source == XYButton)
	{
	    frame.togglePlane(0, XYButton.isSelected());
	}
	else if(source == XZButton)
	{
	    frame.togglePlane(1, XZButton.isSelected());
	}
	else if(source == YZButton)
	{
	    frame.togglePlane(2, YZButton.isSelected());
	}
	else if(source == persButton)
	{
	    frame.setPerspective(persButton.isSelected());
	    // The axis is only available in perspective. Re-sending axisButton's stored selection
	    // restores the axis state the user had before switching to parallel.
	    axisButton.setEnabled(persButton.isSelected());
	    frame.toggleAxis(axisButton.isSelected());
	}
	else if(source == paraButton)
	{
	    frame.setPerspective(!paraButton.isSelected());
	    axisButton.setEnabled(!paraButton.isSelected());
	    // Parallel projection forces the axis off in the frame but leaves axisButton's selection
	    // untouched, so the perspective branch can restore it later.
	    frame.toggleAxis(false);
	}
	else if(source == axisButton)
	{
	    frame.toggleAxis(axisButton.isSelected());
	}
	else if(source == frontButton)
	{
	    frame.changeCameraView(0);
	}
	else if(source == leftButton)
	{
	    frame.changeCameraView(1);
	}
	else if(source == rightButton)
	{
	    frame.changeCameraView(2);
	}
	else if(source == topButton)
	{
	    frame.changeCameraView(3);
	}
	else if(source == centerButton)
	{
	    frame.changeCameraView(4);
	}
	else if(source == timeField)
	{
	    String s = timeField.getText();
	    double d;
	    try
	    {
		// Input must both parse and contain only digits and '.'. For example, "1.25" passes, while
		// "-1", "+2", "1e0" and "NaN" parse but are rejected by the loop.
		d = Double.parseDouble(s);
		// 数字と小数点以外を含む入力は受け付けない
		for(int i = 0; i < s.length(); i++)
		{
		    char c = s.charAt(i);
		    if(c >= '0' && c <= '9')
			continue;
		    if(c != '.')
			throw new Exception();
		}
	    }
	    catch(Exception ex)
	    {
		// Any rejected input is replaced by the current active time, so the field never keeps text
		// that was not applied.
		timeField.setText(getTimeString(frame.getSlider().getActiveTime()));
		return;
	    }
	    // Bounds are inclusive. With start 0.0 and end 2.5, "2.5" is accepted and "3" is restored
	    // to the current time.
	    if(d < frame.getSlider().getStartTime() || d > frame.getSlider().getEndTime())
	    {
		timeField.setText(getTimeString(frame.getSlider().getActiveTime()));
		return;
	    }
	    // Rewrites the field in the panel's own time format, then moves both sliders.
	    timeField.setText(getTimeString(d));
	    frame.getSlider().setActiveTime(d, true);
	    rangeSlider.setActiveTime(d);
	}
    }
    
    /* startMovie()
       1秒間に30ステップのアニメーションを開始する．
    */
    public synchronized void startMovie()
    {
	isPlaying = true;
	    
	// Integer division gives 1000 / 30 = 33 ms, so ticks run at about 30.3 per second.
	int msec = RangeSlider.SEC_TO_MILLI / 30;
	// アニメーション開始
	timer = new Timer(true);
	// A fresh daemon Timer is created on each start because a cancelled java.util.Timer cannot
	// schedule again. Being a daemon, it does not keep the JVM running.
	timer.schedule(new RepeatDisplay(this), 0, msec);
	playStartMilli = System.currentTimeMillis();
	// Captures the current position so playback resumes from where the slider is rather than from
	// zero.
	startKeyframeTime = frame.getSlider().getActiveTime();
    }
    
    public synchronized void stopMovie()
    {
	isPlaying = false;
	// The guard covers stop being pressed before play has ever created a timer.
	if(timer != null) {
	    timer.cancel();
	}
	// Ticks apply times with false, so stopping re-applies the current time once with true.
	frame.getSlider().setActiveTime(frame.getSlider().getActiveTime(), true);
	rangeSlider.setActiveTime(frame.getSlider().getActiveTime());
    }
    
    /* updateRange()
       タイムスライダの表示範囲を更新する．
       （現在のタイムスライダの範囲内が，RangeSliderのデフォルト表示範囲になるように．）
    */
    public void updateRange()
    {
	// Copies the TimeSlider's start and end into rangeSlider, moves to the start, and enables the
	// controls that init left disabled.
	TimeSlider slider = frame.getSlider();
	rangeSlider.setMaxTime(slider.getEndTime());
	rangeSlider.setMinTime(slider.getStartTime());
	// Setting the value triggers stateChanged, which also pushes the start time to the TimeSlider
	// with false.
	rangeSlider.setActiveTime(slider.getStartTime());
	rangeSlider.setEnabled(true);
	timeField.setEnabled(true);
	minLabel.setEnabled(true);
	maxLabel.setEnabled(true);
	timeField.setText(getTimeString(slider.getStartTime()));
	minLabel.setText(getTimeString(slider.getStartTime()));
	maxLabel.setText(getTimeString(slider.getEndTime()));
    }
    
    /* getTimeString()
       数値からString型の時間表記を生成する．
    */
    private String getTimeString(double d)
    {
	// Builds the integer part, then two fraction digits. For example, 1.25 gives "1", and the
	// fraction 0.25 prints as "0.25", so substring(2, 4) yields "25".
	String s = "";
	s = s + (int)d;
	if(s.length() == 1)
	    s = "" + s + "";
	else
	    s = s + "";
	// Digits come from Double.toString and are cut, not rounded: 2.3 leaves 0.2999999999999998,
	// giving "29". A whole number such as 2.0 leaves "0.0", length 3, which takes the single-digit
	// branch.
	String s1 = "" + (d - (int)d);
	if(s1.length() >= 4)
	    s1 = s1.substring(2, 4);
	else if(s1.length() == 3)
	    s1 = s1.substring(2, 3) + "";
	else
	    s1 = decode("");
	s = s + s1;
	return s;
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }
    
    /* RepeatDisplay
       一定時間間隔でアニメーション画面の再描画を行う．
    */
    static class RepeatDisplay extends TimerTask {
        private final AnimationSettingPanel owner;
        RepeatDisplay(AnimationSettingPanel p) { this.owner = p; }
        public void run() {
	    // Runs on the timer thread, so it only computes the time here and touches Swing components
	    // inside the invokeAndWait block.
	    long currentMilli = System.currentTimeMillis();
	    double sec = (double)(currentMilli - owner.playStartMilli) * RangeSlider.MILLI_TO_SEC;
	    
	    double currTime = owner.startKeyframeTime + sec;
	    // 終了時刻を過ぎたら先頭に戻る
	    if(owner.frame.getSlider().getEndTime() < currTime) {
		// Wraps to 0.0 rather than the slider's start time, and moves both baselines so later
		// ticks count forward from zero.
		currTime = 0.0;
		owner.startKeyframeTime = 0.0;
		owner.playStartMilli = currentMilli;
	    }
	    // Checked after the wrap arithmetic, so a stop that lands between ticks drops the update,
	    // though the baselines may already have been reset.
	    if(!owner.isPlaying) return;
	    final double time = currTime;
	    try {
		// invokeAndWait blocks this thread until the event thread has applied the time. Because
		// schedule uses fixed-delay execution, a slow event thread delays later ticks instead of
		// queuing extra ones.
		SwingUtilities.invokeAndWait(new Runnable() {
		    public void run() {
			// Uses false during playback; stopMovie later applies the final time with true.
			owner.frame.getSlider().setActiveTime(time, false);
			owner.rangeSlider.setActiveTime(time);
			owner.timeField.setText(owner.getTimeString(time));
		    }
		});
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
    
    /* RangeSlider
       タイムスライダーの値をミリ秒単位で扱うスライダー．
    */
    static class RangeSlider extends JSlider implements ChangeListener {
        /**
         * The slider works in whole milliseconds, and these constants convert between that and
         * seconds in both directions.
         */
        public static final int SEC_TO_MILLI = 1000;
        public static final double MILLI_TO_SEC = 0.001;
        private final AnimationSettingPanel owner;
        TimeSlider slider;
        
        RangeSlider(AnimationSettingPanel p, int i, TimeSlider s) {
            super(i);
            this.owner = p;
            this.slider = s;
            setMinimum(0);
            // 2.5 * 1000 = 2500, the starting maximum before updateRange.
            setMaximum((int)(AnimationSettingPanel.DEFAULT_MAX_TIME * (double)SEC_TO_MILLI));
            addChangeListener(this);
            // While dragging, stateChanged sends each value with false. Releasing the mouse sends
            // the final value once with true.
            addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    super.mouseReleased(e);
                    RangeSlider.this.slider.setActiveTime((double)RangeSlider.this.getValue() * MILLI_TO_SEC, true);
                }
            });
            // Keyboard changes get the same closing call with true on key release.
            addKeyListener(new KeyAdapter(){
		public void keyReleased(KeyEvent e) {
		    super.keyReleased(e);
		    RangeSlider.this.slider.setActiveTime((double)RangeSlider.this.getValue() * MILLI_TO_SEC, true);
		}	    
            });
            repaint();
        }

        public void stateChanged(ChangeEvent e) {
            // Fires for programmatic setValue changes as well as user drags, so every
            // setActiveTime call on this slider also updates the TimeSlider.
            slider.setActiveTime((double)getValue() * MILLI_TO_SEC, false);
	    // The null check covers calls made during init before timeField has been assigned.
	    if(owner.timeField != null)
		owner.timeField.setText(owner.getTimeString((double)getValue() * MILLI_TO_SEC));
        }
	
        /**
         * Seconds become int milliseconds by truncation: 1.2345 becomes 1234. The bound setters
         * below work the same way.
         */
        public void setActiveTime(double t) { setValue((int)(t * (double)SEC_TO_MILLI)); }
        public void setMinTime(double t) { setMinimum((int)(t * (double)SEC_TO_MILLI)); }
        public void setMaxTime(double t) { setMaximum((int)(t * (double)SEC_TO_MILLI)); }
        public double getMinTime() { return (double)getMinimum() * MILLI_TO_SEC; }
        public double getMaxTime() { return (double)getMaximum() * MILLI_TO_SEC; }
    }
    
    /* decode()
       難読化された文字列を復元する．
    */
    private static String decode(String s)
    {
	// Works on a copy of the characters and XORs each one with a key chosen by its index modulo 5,
	// so the five keys repeat every five characters. An empty input yields an empty result.
	char ac[] = s.toCharArray();
	for(int i = 0; i < ac.length; i++)
	{
	    int k;
	    switch(i % 5)
	    {
	    case 0:
		k = 58;
		break;
	    case 1:
		k = 16;
		break;
	    case 2:
		k = 51;
		break;
	    case 3:
		k = 78;
		break;
	    default:
		k = 6;
		break;
	    }
	    ac[i] = (char)(ac[i] ^ k);
	}

	return new String(ac);
    }
}
