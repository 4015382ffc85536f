/*
 * Holds an animation's current time and playback range in seconds and pushes each time change to
 * the keyframe strip, the range slider, the time field, whichever views have been attached, and
 * the function-curve and dope-sheet editors. Three parts are stacked: a keyframe display on top, a
 * slider in the middle that keeps times as integer milliseconds, and a control panel with start,
 * end and active-time fields, step buttons, two play buttons and a speed slider. Every time change
 * goes through setActiveTime(double, boolean), whose flag decides whether the movie image keyframe
 * is reloaded. Playback runs on a daemon java.util.Timer whose tasks call setActiveTime from the
 * timer thread, and each play button disables its own list of other controls until it stops.
 */
package gui2d;

import display.Frame3D;

import function.AnimationEditorListener;
import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import lorraNor.BuildingResearchFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorvovik.BodyClickPanel;
import lorvovik.Environment;
import lorvovik.ImageKeyFrame;
import lorvovik.MovieFileOpenFrame;
import lorvovik.OptionParameters;

import util.Resources;
import util.Utils;

/**
 * Registers itself with the function-curve and dope-sheet singletons in the constructor, so edits
 * there arrive through animationApplyed and animationChanged.
 */
public class TimeSlider extends JToolBar implements
		AnimationEditorListener {

	/**
	 * Bottom panel whose fields and buttons read and write times through the owning TimeSlider;
	 * the text fields change only through their own handlers, setActiveTime(double) or
	 * changeRange.
	 */
	static class Controls extends JPanel {

		/**
		 * One toggle button per playback style: type 0 plays in real time and type 1 steps one
		 * preview frame per tick. Each click flips between PLAY_OFF and PLAY_ON through setMode,
		 * which swaps icons and starts or stops the timer.
		 */
		static class PlayButton extends JButton {
			/**
			 * Real-time playback task: it derives the time from wall-clock time elapsed since the
			 * start, not from a tick count, so late or skipped timer runs do not slow the
			 * animation.
			 */
			static class RepeatDisplay extends TimerTask {
				private final PlayButton playButton;
				/**
				 * The wall-clock start and the animation time at that moment, reset together when
				 * playback wraps so the elapsed time is measured again from the range start.
				 */
				long playStartMilli;
				double startKeyframeTime;

				public RepeatDisplay(PlayButton playButton) {
					this.playButton = playButton;
					this.playStartMilli = System.currentTimeMillis();
					this.startKeyframeTime = playButton.slider.getActiveTime();
				}

				/**
				 * Period in milliseconds from integer division by the preview frame rate, e.g.
				 * 1000 / 24 gives 41 ms; a frame rate of zero makes this division throw
				 * ArithmeticException.
				 */
				public long getInterval() {
					return RangeSlider.SEC_TO_MILLI / playButton.controls.timeSlider.option
							.getPreviewFramerate();
				}

				public void run() {
					long nowMilli = System.currentTimeMillis();
					// Elapsed milliseconds are scaled by the motion speed, converted to seconds
					// and offset from the start time, e.g. 2000 ms at speed 0.2 from 1.0 s gives
					// 2000 * 0.2 * 0.001 + 1.0 = 1.4 s.
					double time = (nowMilli - playStartMilli)
							* playButton.controls.timeSlider.option
									.getAnimationMotionSpeed()
							* RangeSlider.MILLI_TO_SEC + startKeyframeTime;
					// Past the range end, looping jumps to the start and rebases both clocks;
					// otherwise setMode stops playback, cancelling this timer from inside its own
					// run.
					if (playButton.slider.getEndTime() < time)
						if (playButton.controls.timeSlider.option
								.isAnimationLoop()) {
							time = playButton.slider.getStartTime();
							startKeyframeTime = time;
							playStartMilli = nowMilli;
						} else {
							playButton.setMode(PLAY_OFF);
							return;
						}
					// False skips the movie keyframe reload on every tick; stopMovie performs that
					// reload once when playback ends.
					playButton.slider.setActiveTime(time, false);
				}
			}

			/**
			 * Step playback task: it adds exactly one preview frame per tick, ignoring motion
			 * speed, so every frame is shown in turn.
			 */
			static class StepRepeatDisplay extends TimerTask {
				private final PlayButton playButton;

				public StepRepeatDisplay(PlayButton playButton) {
					this.playButton = playButton;
					// Step in seconds fixed when playback starts, e.g. 25 fps gives 0.04 s; a
					// later frame rate change applies only from the next start.
					step = 1.0 / playButton.controls.timeSlider.option
							.getPreviewFramerate();
				}

				/**
				 * Ticks every 1000 ms, so each stepped frame stays on screen for a full second.
				 */
				public long getInterval() {
					return RangeSlider.SEC_TO_MILLI;
				}

				public void run() {
					// The time is read back from the keyframe head on each tick, so a time set
					// some other way during playback moves where stepping continues.
					double time = playButton.slider.getActiveTime() + step;
					if (playButton.slider.getEndTime() < time)
						if (playButton.controls.timeSlider.option
								.isAnimationLoop())
							time = playButton.slider.getStartTime();
						else {
							playButton.setMode(PLAY_OFF);
							return;
						}
					// True reloads the movie image keyframe for every stepped frame.
					playButton.slider.setActiveTime(time, true);
				}

				double step;
			}

			private final Controls controls;
			TimeSlider slider;
			private ImageIcon i_playon;
			private ImageIcon i_playoff;
			private ImageIcon i_pauseon;
			private ImageIcon i_pauseoff;
			public static final int TYPE_PLAY_NORMAL = 0;
			public static final int TYPE_PLAY_STEP_FORWARD = 1;
			/**
			 * TYPE_PLAY_NORMAL or TYPE_PLAY_STEP_FORWARD; startMovie compares it with 1.
			 */
			private int type;
			public static final int PLAY_OFF = 10;
			public static final int PLAY_ON = 20;
			private int mode;
			/**
			 * A cancelled Timer cannot be scheduled again, so startMovie builds a new one for each
			 * start.
			 */
			java.util.Timer timer;
			/**
			 * Components disabled while this button plays and enabled again when it stops.
			 */
			private ArrayList invalidComponents;

			PlayButton(Controls controls, TimeSlider slider, int type,
					String onIcon, String offIcon, String pauseOnIcon,
					String pauseOffIcon, String toolTipTextKey) {
				this.controls = controls;
				invalidComponents = new ArrayList();
				this.slider = slider;
				this.type = type;
				// Each icon path is the shared icon directory prefix followed by the given file
				// name.
				i_playon = new ImageIcon((new StringBuilder(String
						.valueOf(Environment.LORVOVIK_ICON))).append(onIcon)
						.toString());
				i_playoff = new ImageIcon((new StringBuilder(String
						.valueOf(Environment.LORVOVIK_ICON))).append(offIcon)
						.toString());
				i_pauseon = new ImageIcon((new StringBuilder(String
						.valueOf(Environment.LORVOVIK_ICON))).append(pauseOnIcon)
						.toString());
				i_pauseoff = new ImageIcon((new StringBuilder(String
						.valueOf(Environment.LORVOVIK_ICON)))
						.append(pauseOffIcon).toString());
				mode = PLAY_OFF;
				setIcon(i_playoff);
				setPressedIcon(i_playon);
				setPreferredSize(new Dimension(32, 32));
				setToolTipText(Resources.textBundle.getString(toolTipTextKey));
				addActionListener(new AbstractAction() {

					public void actionPerformed(ActionEvent actionevent) {
						if (!isPlayOn())
							setMode(PLAY_ON);
						else
							setMode(PLAY_OFF);
					}
				});
			}

			public boolean isPlayOn() {
				return mode == PLAY_ON;
			}

			/**
			 * The previous mode is not checked, so PLAY_OFF on a stopped button still runs
			 * stopMovie, which reapplies the current time and enables the listed components again.
			 * Values other than PLAY_OFF and PLAY_ON are stored but change nothing else, and
			 * isPlayOn then returns false.
			 */
			public void setMode(int mode) {
				this.mode = mode;
				if (this.mode == PLAY_OFF) {
					setIcon(i_playoff);
					setPressedIcon(i_playon);
					stopMovie();
				} else if (this.mode == PLAY_ON) {
					setIcon(i_pauseoff);
					setPressedIcon(i_pauseon);
					System.gc();
					startMovie();
				}
			}

			/**
			 * Disables the listed components first; the first run fires at once (delay 0) on the
			 * timer thread, so setActiveTime is then called off the Swing event thread.
			 */
			public synchronized void startMovie() {
				setInvalidOnPlay(false);
				// A daemon timer, so running playback does not keep the JVM alive.
				timer = new java.util.Timer(true);
				if (type == 1) {
					StepRepeatDisplay steprepeatdisplay = new StepRepeatDisplay(
							this);
					timer.schedule(steprepeatdisplay, 0L,
							steprepeatdisplay.getInterval());
				} else {
					RepeatDisplay repeatdisplay = new RepeatDisplay(this);
					timer.schedule(repeatdisplay, 0L,
							repeatdisplay.getInterval());
				}
			}

			/**
			 * Reapplies the current time with reload on, so the movie frame shown matches where
			 * playback stopped, then enables the listed components; with no timer yet, only those
			 * two steps run.
			 */
			public synchronized void stopMovie() {
				if (timer != null)
					timer.cancel();
				slider.setActiveTime(slider.getActiveTime(), true);
				setInvalidOnPlay(true);
			}

			/**
			 * A component may be registered with both play buttons, as the Controls constructor
			 * does; whichever button last starts or stops sets its enabled state.
			 */
			public void addInvalidOnPlay(JComponent jcomponent) {
				boolean flag = invalidComponents.add(jcomponent);
				Utils.kassert(flag);
			}

			/**
			 * The loop's update clause calls setEnabled after each element is fetched, so every
			 * registered component gets the flag; an empty list does nothing.
			 */
			private void setInvalidOnPlay(boolean flag) {
				JComponent jcomponent;
				for (Iterator iterator = invalidComponents.iterator(); iterator
						.hasNext(); jcomponent.setEnabled(flag))
					jcomponent = (JComponent) iterator.next();

			}
		}

		TimeSlider slider;
		JTextField startTimeField;
		JTextField endTimeField;
		JTextField activeTimeField;
		JSlider animationMotionSpeed;
		JLabel animationMotionSpeedLabel;
		PlayButton playButton;
		PlayButton stepPlayButton;
		/**
		 * Receives the same TimeSlider as slider; the only shown caller passes it twice.
		 */
		final TimeSlider timeSlider;

		/**
		 * Places the start field on the west, the end field on the east, and in the centre the
		 * active-time field, navigation and play buttons and the speed slider. It also writes the
		 * default motion speed into the shared option, so building a TimeSlider resets that
		 * setting.
		 */
		Controls(final TimeSlider timeSlider, TimeSlider slider) {
			this.timeSlider = timeSlider;
			startTimeField = new JTextField();
			endTimeField = new JTextField();
			activeTimeField = new JTextField();
			animationMotionSpeed = new JSlider();
			animationMotionSpeedLabel = new JLabel();
			this.slider = slider;
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEtchedBorder(Color.white,
					timeSlider.borderCol));
			JPanel jpanel = new JPanel();
			// Axis 2 is BoxLayout.LINE_AXIS, laying the children out along the text line.
			jpanel.setLayout(new BoxLayout(jpanel, 2));
			jpanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
					Color.white, timeSlider.borderCol), zkmToString("")));
			startTimeField.setPreferredSize(new Dimension(40, 15));
			// Initial texts 0.00 and 2.50 match the range slider's starting bounds of 0 to 2500
			// ms.
			startTimeField.setText(Utils.doubleToString(0.0D, 2));
			startTimeField.addActionListener(new AbstractAction() {

				public void actionPerformed(ActionEvent actionevent) {
					setStartTime();
				}
			});
			jpanel.add(startTimeField);
			add(jpanel, BorderLayout.WEST);
			jpanel = new JPanel();
			jpanel.setLayout(new BoxLayout(jpanel, 2));
			jpanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
					Color.white, timeSlider.borderCol), zkmToString("")));
			endTimeField.setPreferredSize(new Dimension(40, 15));
			endTimeField.setText(Utils.doubleToString(2.5D, 2));
			endTimeField.addActionListener(new AbstractAction() {

				public void actionPerformed(ActionEvent actionevent) {
					setEndTime();
				}
			});
			jpanel.add(endTimeField);
			add(jpanel, BorderLayout.EAST);
			// Alignment 0 is FlowLayout.LEFT, with no horizontal or vertical gap.
			jpanel = new JPanel(new FlowLayout(0, 0, 0));
			jpanel.add(Box.createHorizontalStrut(10));
			JPanel jpanel1 = new JPanel();
			jpanel1.setLayout(new BoxLayout(jpanel1, 2));
			jpanel1.setBorder(new TitledBorder(BorderFactory
					.createEtchedBorder(Color.white, timeSlider.borderCol),
					zkmToString("")));
			activeTimeField.setPreferredSize(new Dimension(40, 15));
			activeTimeField.setText(Utils.doubleToString(0.0D, 2));
			activeTimeField.addActionListener(new AbstractAction() {

				public void actionPerformed(ActionEvent actionevent) {
					setActiveTime();
				}
			});
			jpanel1.add(activeTimeField);
			jpanel.add(jpanel1);
			jpanel.add(Box.createHorizontalStrut(10));
			JButton jbutton = new JButton();
			jbutton.setPreferredSize(new Dimension(32, 32));
			jbutton.setIcon(new ImageIcon(
					(new StringBuilder(String.valueOf(Environment.LORVOVIK_ICON)))
							.append(zkmToString("")).toString()));
			jbutton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
			jbutton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionevent) {
					Controls.this.slider.selectPrevFrame();
				}
			});
			jpanel.add(jbutton);
			JButton jbutton1 = new JButton();
			jbutton1.setPreferredSize(new Dimension(32, 32));
			jbutton1.setIcon(new ImageIcon(
					(new StringBuilder(String.valueOf(Environment.LORVOVIK_ICON)))
							.append(zkmToString("")).toString()));
			jbutton1.setToolTipText(Resources.textBundle
					.getString(zkmToString("")));
			jbutton1.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionevent) {
					Controls.this.slider.selectPrevTime();
				}
			});
			jpanel.add(jbutton1);
			JButton jbutton2 = new JButton();
			jbutton2.setPreferredSize(new Dimension(32, 32));
			jbutton2.setIcon(new ImageIcon(
					(new StringBuilder(String.valueOf(Environment.LORVOVIK_ICON)))
							.append(zkmToString("")).toString()));
			jbutton2.setToolTipText(Resources.textBundle.getString(zkmToString("")));
			jbutton2.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionevent) {
					// Stops both play buttons before rewinding; each stopMovie reapplies the
					// current time, then the range start is applied with reload on.
					Controls.this.playButton.setMode(PlayButton.PLAY_OFF);
					Controls.this.stepPlayButton.setMode(PlayButton.PLAY_OFF);
					Controls.this.slider.setActiveTime(Controls.this.slider
							.getStartTime(), true);
				}
			});
			jpanel.add(jbutton2);
			// Type 0 plays in real time and type 1 steps frame by frame.
			playButton = new PlayButton(this, this.slider, 0,
					zkmToString(""), zkmToString(""),
					zkmToString(""), zkmToString(""),
					zkmToString(""));
			jpanel.add(playButton);
			stepPlayButton = new PlayButton(this, this.slider, 1,
					zkmToString(""), zkmToString(""),
					zkmToString(""),
					zkmToString(""), zkmToString(""));
			jpanel.add(stepPlayButton);
			JButton jbutton3 = new JButton();
			jbutton3.setPreferredSize(new Dimension(32, 32));
			jbutton3.setIcon(new ImageIcon(
					(new StringBuilder(String.valueOf(Environment.LORVOVIK_ICON)))
							.append(zkmToString("")).toString()));
			jbutton3.setToolTipText(Resources.textBundle
					.getString(zkmToString("")));
			jbutton3.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionevent) {
					Controls.this.slider.selectNextTime();
				}
			});
			jpanel.add(jbutton3);
			JButton jbutton4 = new JButton();
			jbutton4.setPreferredSize(new Dimension(32, 32));
			jbutton4.setIcon(new ImageIcon(
					(new StringBuilder(String.valueOf(Environment.LORVOVIK_ICON)))
							.append(zkmToString("")).toString()));
			jbutton4.setToolTipText(Resources.textBundle.getString(zkmToString("")));
			jbutton4.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionevent) {
					Controls.this.slider.selectNextFrame();
				}
			});
			jpanel.add(jbutton4);
			jpanel.add(Box.createHorizontalStrut(10));
			// Slider units are tenths, so 1 to 20 maps to speed 0.1 to 2.0.
			animationMotionSpeed.setMaximum(20);
			animationMotionSpeed.setMinimum(1);
			animationMotionSpeed.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent changeevent) {
					animationMotionSpeedLabel.setText((new StringBuilder())
							.append(
									(double) animationMotionSpeed.getValue()
											/ 10D).append("").toString());
					timeSlider.option
							.setAnimationMotionSpeed((double) animationMotionSpeed
									.getValue() / 10D);
				}
			});
			// Setting 0.2 and then slider value (int)(10 * 0.2) = 2 fires the listener, which
			// writes 0.2 back to the option and shows it in the label.
			timeSlider.option.setAnimationMotionSpeed(0.20000000000000001D);
			animationMotionSpeed.setValue((int) (10D * timeSlider.option
					.getAnimationMotionSpeed()));
			JPanel jpanel2 = new JPanel();
			jpanel2.setLayout(new BoxLayout(jpanel2, 2));
			jpanel2.setBorder(new TitledBorder(BorderFactory
					.createEtchedBorder(Color.white, timeSlider.borderCol),
					zkmToString("")));
			jpanel2.add(Box.createHorizontalStrut(5));
			jpanel2.add(animationMotionSpeed, null);
			jpanel2.add(Box.createHorizontalStrut(10));
			jpanel2.add(animationMotionSpeedLabel, null);
			jpanel2.add(Box.createHorizontalStrut(10));
			jpanel.add(jpanel2, null);
			// While one play button runs, the other play button, the four navigation buttons and
			// the active field are disabled; only the step button also disables the speed slider,
			// which step playback does not use. The rewind button stays enabled so it can stop
			// either playback.
			playButton.addInvalidOnPlay(activeTimeField);
			playButton.addInvalidOnPlay(stepPlayButton);
			playButton.addInvalidOnPlay(jbutton1);
			playButton.addInvalidOnPlay(jbutton);
			playButton.addInvalidOnPlay(jbutton3);
			playButton.addInvalidOnPlay(jbutton4);
			stepPlayButton.addInvalidOnPlay(activeTimeField);
			stepPlayButton.addInvalidOnPlay(playButton);
			stepPlayButton.addInvalidOnPlay(jbutton1);
			stepPlayButton.addInvalidOnPlay(jbutton);
			stepPlayButton.addInvalidOnPlay(jbutton3);
			stepPlayButton.addInvalidOnPlay(jbutton4);
			stepPlayButton.addInvalidOnPlay(animationMotionSpeed);
			add(jpanel, BorderLayout.CENTER);
		}

		/**
		 * Changes only the text; the slider, keyframe head and views are not touched.
		 */
		public void setActiveTime(double d) {
			activeTimeField.setText(Utils.doubleToString(d, 2));
		}

		/**
		 * Unparsable text becomes 0, and values outside [min, max) fall back to the range start,
		 * e.g. with a range of 0 to 2.5, typing 2.5 or -1 gives 0.
		 */
		final void setActiveTime() {
			double d;
			try {
				d = Double.parseDouble(activeTimeField.getText());
			} catch (Exception _ex) {
				d = 0.0D;
			}
			if (d < slider.rangeSlider.getMinTime()
					|| slider.rangeSlider.getMaxTime() <= d)
				d = slider.rangeSlider.getMinTime();
			slider.setActiveTime(d, true);
		}

		/**
		 * Unparsable text becomes 0; a negative value or one at or past the end falls back to the
		 * current start, so the field reverts. If the slider value is below the new minimum, the
		 * model clamps it and the change event sets the active time with reload off.
		 */
		final void setStartTime() {
			double d;
			try {
				d = Double.parseDouble(startTimeField.getText());
			} catch (Exception _ex) {
				d = 0.0D;
			}
			if (d < 0.0D || slider.rangeSlider.getMaxTime() <= d)
				d = slider.rangeSlider.getMinTime();
			startTimeField.setText(Utils.doubleToString(d, 2));
			slider.rangeSlider.setMinTime(d);
			slider.repaint();
		}

		/**
		 * Unparsable text becomes 2.5; a value below the start falls back to the current end, so
		 * the field reverts. An end equal to the start is accepted, and an end below the slider
		 * value clamps it as in setStartTime.
		 */
		final void setEndTime() {
			double d;
			try {
				d = Double.parseDouble(endTimeField.getText());
			} catch (Exception _ex) {
				d = 2.5D;
			}
			if (d < slider.rangeSlider.getMinTime())
				d = slider.rangeSlider.getMaxTime();
			endTimeField.setText(Utils.doubleToString(d, 2));
			slider.rangeSlider.setMaxTime(d);
			slider.repaint();
		}

		// XOR-decodes an obfuscated string constant
		private static String zkmToString(String s) {
			char ac[] = s.toCharArray();
			int i = ac.length;
			int j = 0;
			while (j < i) {
				int key;
				// The key cycles through five values by character position; toCharArray returns a
				// new array, so the argument is left unchanged.
				switch (j % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 77;
					break;
				}
				ac[j] = (char) (ac[j] ^ key);
				j++;
			}
			return new String(ac);
		}
	}

	/**
	 * Strip above the slider that draws the keyframe head; the head also holds the current time
	 * that getActiveTime returns.
	 */
	class KeyFrameDisplay extends JLabel {

		public KeyframeViewHead getKeyframeHead() {
			return kfv;
		}

		KeyFrameDisplay(TimeSlider timeSlider) {
			setBorder(BorderFactory.createEtchedBorder(Color.white, borderCol));
			kfv = new KeyframeViewHead(timeSlider, this);
		}

		/**
		 * The head is refreshed before each draw.
		 */
		public void paintComponent(Graphics g) {
			kfv.update();
			kfv.draw(g);
		}

		public Dimension getPreferredSize() {
			// Width -1 leaves the width to the BorderLayout, which stretches the north component
			// across; only the 30-pixel height takes effect.
			return new Dimension(-1, 30);
		}

		private KeyframeViewHead kfv;
	}

	/**
	 * Keeps times as integer milliseconds in the JSlider model. Dragging fires stateChanged, which
	 * moves the time without a movie keyframe reload; releasing the mouse or a key then applies
	 * the final time with reload on.
	 */
	class RangeSlider extends JSlider implements ChangeListener {

		public void stateChanged(ChangeEvent changeevent) {
			// Also fires when TimeSlider.setActiveTime moves this slider, so that call re-enters
			// itself once with the millisecond value and reload off before going on; JSlider fires
			// only when the value actually changes.
			slider.setActiveTime((double) getValue() * MILLI_TO_SEC, false);
		}

		public void setActiveTime(double d) {
			setValue((int) (d * SEC_TO_MILLI));
		}

		/**
		 * Seconds are truncated to whole milliseconds, e.g. 1.2349 s becomes 1234, which
		 * getMinTime returns as 1.234.
		 */
		public void setMinTime(double d) {
			setMinimum((int) (d * SEC_TO_MILLI));
		}

		public void setMaxTime(double d) {
			setMaximum((int) (d * SEC_TO_MILLI));
		}

		public double getMinTime() {
			return (double) getMinimum() * MILLI_TO_SEC;
		}

		public double getMaxTime() {
			return (double) getMaximum() * MILLI_TO_SEC;
		}

		TimeSlider slider;
		public static final int SEC_TO_MILLI = 1000;
		public static final double MILLI_TO_SEC = 0.001D;

		/**
		 * The int is the orientation; 0 is SwingConstants.HORIZONTAL. The starting bounds of 0 to
		 * 2500 ms match DEFAULT_MAX_TIME.
		 */
		RangeSlider(int i, TimeSlider timeSlider) {
			super(i);
			slider = timeSlider;
			setMinimum(0);
			setMaximum(2500);
			addChangeListener(this);
			addMouseListener(new MouseAdapter() {

				public void mouseReleased(MouseEvent mouseevent) {
					super.mouseReleased(mouseevent);
					slider.setActiveTime((double) getValue() * 0.001D, true);
				}
			});
			addKeyListener(new KeyAdapter() {

				public void keyReleased(KeyEvent keyevent) {
					super.keyReleased(keyevent);
					slider.setActiveTime((double) getValue() * 0.001D, true);
				}
			});
			repaint();
		}
	}

	public static final double DEFAULT_MAX_TIME = 2.5D;
	final Color borderCol = new Color(148, 145, 140);
	/**
	 * Shared settings for frame rate, motion speed and looping; setOption swaps it without
	 * updating the speed slider.
	 */
	OptionParameters option;
	/**
	 * Optional views, null until set; setActiveTime skips the updates it guards while they stay
	 * null.
	 */
	protected MovieFileOpenFrame movieFrame;
	protected BodyClickPanel bodyClickPanel;
	BuildingResearchFrame buildingResearchFrame;
	RangeSlider rangeSlider;
	private Controls controls;
	KeyFrameDisplay keyFrameDisplay;

	/**
	 * Registers with the editor singletons only after all three parts exist, since their callbacks
	 * reach setActiveTime, which uses each part.
	 */
	public TimeSlider(OptionParameters option) {
		this.option = option;
		setLayout(new BorderLayout());
		setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
				borderCol), zkmToString("")));
		keyFrameDisplay = new KeyFrameDisplay(this);
		add(keyFrameDisplay, BorderLayout.NORTH);
		rangeSlider = new RangeSlider(0, this);
		add(rangeSlider, BorderLayout.CENTER);
		controls = new Controls(this, this);
		add(controls, BorderLayout.SOUTH);
		FunctionCurveFrame.getInstance().addAnimationListner(this);
		DopeSheetFrame.getInstance().addAnimationListner(this);
	}

	public void setOption(OptionParameters option) {
		this.option = option;
	}

	public void setMovieFileOpenFrame(MovieFileOpenFrame moviefileopenframe) {
		movieFrame = moviefileopenframe;
	}

	public void setBodyClickPanel(BodyClickPanel bodyclickpanel) {
		bodyClickPanel = bodyclickpanel;
	}

	public void setBuildingResearchFrame(
			BuildingResearchFrame buildingresearchframe) {
		buildingResearchFrame = buildingresearchframe;
	}

	/**
	 * Bounds and both fields are set without checking d < d1 and without moving the active time.
	 */
	public void changeRange(double d, double d1) {
		rangeSlider.setMinTime(d);
		rangeSlider.setMaxTime(d1);
		controls.startTimeField.setText(Utils.doubleToString(d, 2));
		controls.endTimeField.setText(Utils.doubleToString(d1, 2));
	}

	public double getStartTime() {
		return rangeSlider.getMinTime();
	}

	public double getEndTime() {
		return rangeSlider.getMaxTime();
	}

	/**
	 * The keyframe head holds the current time; the slider and the field only mirror it.
	 */
	public double getActiveTime() {
		return keyFrameDisplay.getKeyframeHead().getActiveTime();
	}

	/**
	 * Sets the calling thread, whether the Swing event thread or a playback timer thread, to the
	 * Java 3D thread priority, then pushes d to the head, slider, field and each attached view.
	 * The flag only decides whether the movie image keyframe is reloaded.
	 */
	public void setActiveTime(double d, boolean flag) {
		Thread.currentThread().setPriority(
				VirtualUniverse.getJ3DThreadPriority());
		keyFrameDisplay.getKeyframeHead().setActiveTime(d);
		rangeSlider.setActiveTime(d);
		controls.setActiveTime(d);
		// The 3D frame is updated only while a body-click panel is attached.
		if (bodyClickPanel != null) {
			bodyClickPanel.repaint();
			Frame3D.getInstance().update3D(d);
		}
		// Any NullPointerException in the reload, including one from an unset body-click panel, is
		// printed, and the remaining views still update.
		if (movieFrame != null && flag) {
			try {
				ImageKeyFrame imagekeyframe = null;
				imagekeyframe = movieFrame.getImageKeyFrame(d);
				bodyClickPanel.setImageKeyFrame((float) d, imagekeyframe);
				bodyClickPanel.updateAll();
			} catch (NullPointerException nullpointerexception) {
				nullpointerexception.printStackTrace();
			}
		}
		if (buildingResearchFrame != null)
			buildingResearchFrame.update3D(d);
		FunctionCurveFrame.getInstance().setPlayTime((float) d);
		DopeSheetFrame.getInstance().setPlayTime((float) d);
		repaint();
	}

	public void selectNextFrame() {
		keyFrameDisplay.kfv.selectNextFromHead();
	}

	public void selectPrevFrame() {
		keyFrameDisplay.kfv.selectPreviousFromTail();
	}

	/**
	 * Moves one preview frame forward, e.g. from 1.00 s at 25 fps to 1.04 s; a target past the end
	 * time does nothing, with no wrap.
	 */
	public void selectNextTime() {
		double d = getActiveTime() + 1.0D / (double) option.getPreviewFramerate();
		if (d <= getEndTime())
			setActiveTime(d, true);
	}

	/**
	 * Moves one frame back, clamped at 0 and not at the range start, so it can go below a nonzero
	 * start.
	 */
	public void selectPrevTime() {
		double d = getActiveTime() - 1.0D / (double) option.getPreviewFramerate();
		if (d < 0.0D)
			d = 0.0D;
		setActiveTime(d, true);
	}

	/**
	 * Negative times are ignored; this lock is the TimeSlider, separate from the play buttons' own
	 * lock.
	 */
	public synchronized void animationApplyed(float time) {
		if (time < 0.0F)
			return;
		setActiveTime(time, true);
	}

	/**
	 * After the usual update, calls update3DCog on the 3D frame only while a body-click panel is
	 * attached, and on the building frame if set.
	 */
	public synchronized void animationChanged(float time) {
		if (time < 0.0F)
			return;
		setActiveTime(time, true);
		if (bodyClickPanel != null)
			Frame3D.getInstance().update3DCog(time);
		if (buildingResearchFrame != null)
			buildingResearchFrame.update3DCog(time);
	}

	// XOR-decodes an obfuscated string constant
	private static String zkmToString(String s) {
		char ac[] = s.toCharArray();
		int i = ac.length;
		int j = 0;
		while (j < i) {
			int key;
			// Same scheme as in Controls but with a different five-key cycle, so the two methods
			// give different results for the same input.
			switch (j % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 74;
				break;
			case 2:
				key = 19;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 98;
				break;
			}
			ac[j] = (char) (ac[j] ^ key);
			j++;
		}
		return new String(ac);
	}
}
