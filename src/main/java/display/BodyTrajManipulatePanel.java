/*
 * Plays back and exports a keyframed body trajectory as a tool bar tied to a 3D preview window.
 * The constructor builds the trajectory, a shared Body3D work buffer (tmpBody3d) and the displayed
 * PolygonBody in a Frame3D. setButtons then wires the controls; their handlers use mainFrame and
 * historyPanel, so setMainFrame and setHistoryPanel must be called before any button is used. For
 * playback, startMovie or resumeMovie calls playAvi, which sizes the step range and schedules
 * RepeatDisplay; each tick evaluates bodyTraj at alphaStep*currentStep into tmpBody3d and pushes
 * it to IK and pbody. tempStopMovie and stopMovie cancel that timer, and saveMovie_actionPerformed
 * renders the same steps to a movie file on a worker thread.
 */
package display;

import core.SegmentPoint;
import core.SegmentPointTop;

import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.media.Format;
import javax.media.j3d.Canvas3D;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorvovik.Body2DCoordinateManager;
import lorvovik.Environment;
import lorvovik.KeyFrameHistoryPanel;
import lorvovik.MainFrame;
import lorvovik.OptionParameters;
import lorvovik.ParamConf;

import util.Logger;
import util.Resources;

public class BodyTrajManipulatePanel extends JToolBar implements ActionListener{
    protected MainFrame mainFrame;
	BodyTraj bodyTraj;

	PolygonBody pbody;

    /**
     * Each tool bar button overrides getToolTipLocation so its tooltip opens at the button's
     * top-right corner rather than under the mouse pointer.
     */
    JButton stopButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };
	PlayButton playButton = new PlayButton(this);
    JButton saveMovie = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };
    JButton openMovieButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };
    JButton openButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };
    JButton saveAsButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };
    JButton bvhButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };

	JButton nextButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };
	JButton prevButton = new JButton() {
        public Point getToolTipLocation(MouseEvent event){
            return new Point(getWidth(), 0);
        }
    };

	/**
	 * Holds the motion speed multiplied by 10, so positions 1..20 stand for speeds 0.1..2.0.
	 */
	JSlider animationMotionSpeed = new JSlider();

	JLabel animationMotionSpeedLabel = new JLabel();
	JPanel animationMotionSpeedPanel = new JPanel();
	TitledBorder animationMotionSpeedTitleBorder;

    ImageIcon i_saveoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_saveon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_openoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_openon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_bvhon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_bvhoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_stopoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_stopon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_saveason = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_saveasoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_openMovieoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_openMovieon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_prevoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_nextoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

	/**
	 * Preview frames per second. playAvi overwrites it from the option parameters, and it converts
	 * between step index and seconds: a step lasts 1/animationSpeed s.
	 */
	int animationSpeed = ParamConf.DEFAULT_ANIMATION_SPEED;
	int aviFrameRate = ParamConf.DEFAULT_AVI_FRAME_RATE;


	/**
	 * Created up front so that insertNewBody3D and saveMovie_actionPerformed can call cancel
	 * before any playback. playAvi replaces it with a daemon Timer on each start or resume.
	 */
	Timer timer = new Timer();
	boolean canPlayAnimation = false;

    boolean insertFirstTime = true;
	Body3D tmpBody3d;

	Body2DCoordinateManager manager;
	int STEP_NUM        = 20;  //暫定的ステップ数
	/**
	 * Maps a step index to the trajectory parameter. With 20 steps alphaStep is 1/19 ≈ 0.0526, so
	 * step 19 gives alpha 1.0. It is recomputed whenever STEP_NUM changes.
	 */
	double alphaStep = 1.0/(STEP_NUM-1);   //時間変位α
	int currentStep = 0;       //現在表示しているフレーム番号
	/**
	 * Step offset that RepeatDisplay adds to the steps counted from playStartTime, so a resumed
	 * run continues from where it was paused or stepped to.
	 */
	int pauseStep   = 0;       //停止ボタン押下時のフレーム番号

	/**
	 * Timer period in milliseconds, set by playAvi to 1000/animationSpeed with integer division;
	 * 24 fps gives 41 ms.
	 */
	long TIME_BETWEEN_KEYFRAME = 400; //キーフレーム間の時間

	Component THIS = this;

	KeyFrameHistoryPanel historyPanel;

	Frame3D frame3D;

	static int CHAR_NUM = 7;
	/**
	 * charName, characters and characterBody are parallel arrays indexed by character number.
	 * loadCharacters fills the last two from the directory named by each charName entry.
	 */
	static String[] charName = {zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString(""),zkmToString("")};
	PolygonBody[] characters = new PolygonBody[CHAR_NUM];
	Body[] characterBody = new Body[CHAR_NUM];

	/**
	 * Set to -1 by changeCharacter when the given name matches no entry in charName.
	 */
	int selectedChar = 0; //選択しているキャラクタの番号
	/**
	 * The PolygonBody that was displayed before playback or export swapped in the selected
	 * character. A non-null value means stopMovie or the export's finally block must put it back.
	 */
	PolygonBody tmpPbody = null;

	boolean animationLoop = ParamConf.ANIMATION_LOOP;
	boolean displayLastFrame = false;
	boolean displayedLastFrameThisTime = false;

	/**
	 * Earliest time over all top segments and the trajectory, set by playAvi. RepeatDisplay adds
	 * currentStep/animationSpeed to it to get the scene time.
	 */
	float startTime = 0;

	/**
	 * Wall-clock millisecond time at which the current timer run began. RepeatDisplay measures
	 * elapsed steps from it, and resets it when looping.
	 */
	long playStartTime; //アニメーションを開始した時刻

	GenerateAVI generateAvi;
	JDialog dialog;

	Thread saveAsMovieThread;
	JOptionPane pane;
	URL output;

	/**
	 * Last scene time pushed to the history panel and the curve and dope sheet frames; it
	 * throttles those updates in RepeatDisplay.
	 */
	float otherframeUpdateTime = 0;

	public static int guard;
	public static int a;
	public static int flag;



	//***コンストラクタおよび初期化
    public BodyTraj getBodyTraj() {
        return bodyTraj;
    }

    /**
     * Order matters: the Body3D is filled by Calc3D from the 2D pose before pbody receives it.
     * manager is assigned last, so nothing earlier in the constructor may read this.manager. The
     * preview window opens at the top of the screen with its left edge at the horizontal centre,
     * sized 600x580.
     */
    public BodyTrajManipulatePanel(Body2DCoordinateManager manager) {
		super(Resources.textBundle.getString(zkmToString("")));

		bodyTraj = new BodyTraj(manager.getBody());
		tmpBody3d = new Body3D(manager.getBody());

		//操作パラメータの作成
		bodyTraj.setOptionParameters(manager.getBodyClickPanel().getOptionParameters());

		Body2D body2D = manager.getBody2D();
		new Calc3D(manager.getBody()).calc3d(body2D, tmpBody3d, body2D._root_fit);

		// Appending "" turns the base character value into a String. The polygon file is then read
		// from home + character directory + that name + the default polygon file name.
		String baseCharacter = manager.getBodyClickPanel().getOptionParameters().getBaseCharacter()+"";
		pbody = new PolygonBody(manager.getBody(),
		                           Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + baseCharacter + Environment.defaultPolygonFilename);

		frame3D = new Frame3D(pbody);

		frame3D.addBranchGroup(pbody.createSceneGraph(manager.getBody()));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		frame3D.show();
		frame3D.setLocation(screenSize.width/2, 0);
		frame3D.setSize(600, 580);
		frame3D.setAlpha(0);

		//pbody の Frame3D を設定
		pbody.setFrame3D(frame3D);
		pbody.set3D(tmpBody3d);

		this.manager = manager;
}

	/**
	 * Replaces the work buffer with a fresh Body3D computed from the current 2D pose with its root
	 * fit. pbody is not handed the new buffer here, so it shows the change only at the next set3D.
	 */
	public void updatePolygonBody(Body body) {
		tmpBody3d = new Body3D(body);
		Body2D body2D = manager.getBody2D();
		new Calc3D(body).calc3d(body2D, tmpBody3d, body2D._root_fit);
	}

	public void updateBody(Body body) {
		bodyTraj.updateBody(body);
	}


	public void updateCharacter(Body body){
		bodyTraj.updateCharacter(body);
	}


	/**
	 * Any exception from jbInit is printed and swallowed, so the tool bar may be left partly
	 * built.
	 */
	public void setButtons() {
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * File buttons go on this tool bar; prev, stop, play, next and the speed slider go on the
     * preview window's tool bar. bvhButton is placed later by changeNormalExtraMode.
     */
    private void jbInit() throws Exception {

        openMovieButton.setIcon(i_openMovieoff);
        openMovieButton.setPressedIcon(i_openMovieon);
        openMovieButton.setText("");
        openMovieButton.setPreferredSize(new Dimension(32, 32));
        openMovieButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        openMovieButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                mainFrame.openMovieMenuItem_actionPerformed(e);
            }});

        openButton.setIcon(i_openoff);
        openButton.setPressedIcon(i_openon);
        openButton.setText("");
        openButton.setPreferredSize(new Dimension(32, 32));
        openButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        openButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                mainFrame.openTrj();
            }});

        saveAsButton.setIcon(i_saveoff);
        saveAsButton.setPressedIcon(i_saveon);
        saveAsButton.setText("");
        saveAsButton.setPreferredSize(new Dimension(32, 32));
        saveAsButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        saveAsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                mainFrame.saveTrj(true);
            }
        });
        // In demo mode the save-as, BVH and movie export buttons stay disabled for the whole
        // session.
        if (Environment.demo) saveAsButton.setEnabled(false);

        bvhButton.setIcon(i_bvhoff);
        bvhButton.setPressedIcon(i_bvhon);
        bvhButton.setText("");
        bvhButton.setPreferredSize(new Dimension(32, 32));
        bvhButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        bvhButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                mainFrame.saveBVH_actionPerformed(e);
            }
        });
        if (Environment.demo) bvhButton.setEnabled(false);

		stopButton.setIcon(i_stopoff);
		stopButton.setPressedIcon(i_stopon);
		stopButton.setText("");
		stopButton.setPreferredSize(new Dimension(32, 32));
		stopButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopButton_actionPerformed(e);
			}
		});
		// Stop stays disabled until startMovie, resumeMovie or tempStopMovie enables it.
		stopButton.setEnabled(false);

		saveMovie.setToolTipText(Resources.textBundle.getString(zkmToString("")));
		saveMovie.setPreferredSize(new Dimension(32, 32));
        saveMovie.setIcon(i_saveasoff);
        saveMovie.setSelectedIcon(i_saveason);
        saveMovie.setText("");
		saveMovie.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMovie_actionPerformed(e);
			}
		});
		if (Environment.demo) saveMovie.setEnabled(false);

		prevButton.setPreferredSize(new Dimension(32, 32));
        prevButton.setIcon(i_prevoff);
		prevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// After the manual step, the history panel and the curve and dope sheet frames are
				// moved to the step's time in seconds via getCurrentAnimationTime.
				prev();
				historyPanel.setCurrentAnimationDisplayFrame((float)getCurrentAnimationTime());
				historyPanel.repaint();
                FunctionCurveFrame.getInstance().setPlayTime((float) getCurrentAnimationTime());
                DopeSheetFrame.getInstance().setPlayTime((float) getCurrentAnimationTime());
			}
		});
		nextButton.setPreferredSize(new Dimension(32, 32));
        nextButton.setIcon(i_nextoff);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				next();
				historyPanel.setCurrentAnimationDisplayFrame((float)getCurrentAnimationTime());
				historyPanel.repaint();
                FunctionCurveFrame.getInstance().setPlayTime((float) getCurrentAnimationTime());
                DopeSheetFrame.getInstance().setPlayTime((float) getCurrentAnimationTime());
			}
		});

		// Manual stepping is allowed only while paused: tempStopMovie enables these two buttons,
		// while resumeMovie and stopMovie disable them again.
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);

		// ツールバーにボタンを追加.
        Dimension dimension =  new Dimension(10, 32);
		this.setFloatable(false);
        this.addSeparator(dimension);
        this.add(openMovieButton);
        this.addSeparator(dimension);
        this.add(openButton);
        this.add(saveAsButton);
        this.addSeparator(dimension);

		pbody.getFrame3D().getJToolBar();
		Container previewJToolBar = pbody.getFrame3D().getPreviewJToolBar();

		previewJToolBar.add(prevButton);
		previewJToolBar.add(stopButton);
		previewJToolBar.add(playButton);
		previewJToolBar.add(nextButton);

		// アニメーション速度変更のためのスライダーを作成
		// animationMotionSpeed のデフォルト値は、0.1-2.0までなので、そのままではスライダーの調節が難しく、
		// 10倍した値をスライダーの基準とする。
		animationMotionSpeed.setMaximum(20);
		// The listener writes value/10 both to the label and to the option parameters, e.g.
		// position 15 stores speed 1.5, which RepeatDisplay reads on every tick.
		animationMotionSpeed.setMinimum(1);
		animationMotionSpeed.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				OptionParameters optionParameters = manager.getBodyClickPanel().getOptionParameters();
				animationMotionSpeedLabel.setText(new StringBuffer(zkmToString("")).append((double)animationMotionSpeed.getValue()/10).append(" ").toString());
				optionParameters.setAnimationMotionSpeed((double)animationMotionSpeed.getValue()/10);
			}

			// Returns a new string in which each character is XORed with one of five fixed keys,
			// picked by its index mod 5. Applying it twice returns the input.
			private String zkmToString(String s) {
				char[] chars = s.toCharArray();
				int length = chars.length;
				int i = 0;
				while (i < length) {
					int key;
					switch (i % 5) {
						case 0: key = 12; break;
						case 1: key = 85; break;
						case 2: key = 13; break;
						case 3: key = 101; break;
						default: key = 109; break;
					}
					chars[i] = (char) (chars[i] ^ key);
					i++;
				}
				return new String(chars);
			}
		});
		OptionParameters optionParameters = manager.getBodyClickPanel().getOptionParameters();
		// Truncation rounds toward zero when the stored speed is turned into a position: 1.25
		// becomes 12, i.e. 1.2 on the label.
		animationMotionSpeed.setValue((int)(optionParameters.getAnimationMotionSpeed()*10));

		animationMotionSpeedPanel.setLayout(new BoxLayout(animationMotionSpeedPanel, BoxLayout.LINE_AXIS));
		animationMotionSpeedTitleBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),Resources.textBundle.getString(zkmToString("")));

		animationMotionSpeedPanel.setBorder(animationMotionSpeedTitleBorder);
		animationMotionSpeedPanel.add(Box.createHorizontalStrut(10));
		animationMotionSpeedPanel.add(animationMotionSpeed,null);
		animationMotionSpeedPanel.add(Box.createHorizontalStrut(20));
		animationMotionSpeedPanel.add(animationMotionSpeedLabel,null);
		animationMotionSpeedPanel.add(Box.createHorizontalStrut(20));
		previewJToolBar.add(animationMotionSpeedPanel, null);


		// Resizes the preview window so the buttons and slider just added fit.
		pbody.getFrame3D().pack();
	}



	/**  Body3D を挿入  */

    public void insertNewBody3D(Body2D body2D, Body3D body3D) {
		// 初回はキーフレームを挿入しない
		if (insertFirstTime) {
			// The first call only consumes the flag, so the initial pose never becomes a keyframe.
			insertFirstTime = false;
		} else {
			// Each later call records the pose as a keyframe in the history panel.
			historyPanel.insertKeyFrame(body2D, body3D);
			historyPanel.repaint();
		}

		// Cancelling the timer halts playback ticks. Buttons and play mode are left as they were.
		if (timer == null)
			return;

		timer.cancel();
     }

	 /**
	  * Pauses playback. currentStep is kept and the timer is cancelled, while keyframe editing and
	  * accelerators are re-enabled. Like the other playback methods it is synchronized on this
	  * panel.
	  */
	 public synchronized void tempStopMovie(){
		mainFrame.enableAllAccelerators();

		historyPanel.enableManipulateKeyFrame(true);
		mainFrame.getMainPanel().enableManipulateKeyFrame(true);

		playButton.setPauseOn(true);
        pbody.getFrame3D().setPlayMode(playButton.isMovieActive());

        if(timer != null) {
            timer.cancel();
        }
        // Stop, prev and next become usable so the user can step through the paused animation.
        if(stopButton.isEnabled() == false) stopButton.setEnabled(true);
        if(prevButton.isEnabled() == false) prevButton.setEnabled(true);
        if(nextButton.isEnabled() == false) nextButton.setEnabled(true);
	}

     /**
      * Continues a paused run. currentStep is reset to pauseStep, which the play button's
      * mouseReleased has just captured, and playAvi schedules a new timer that counts on from
      * there.
      */
     public synchronized void resumeMovie(){
     		mainFrame.disableAllAccelerators();
     		historyPanel.enableManipulateKeyFrame(false);
     		mainFrame.getMainPanel().enableManipulateKeyFrame(false);

            // Shows the selected character if another body is displayed. The displayed PolygonBody
            // is swapped, and it takes the preview window's current box, point and stick display
            // states.
            if(!pbody.polygonSet.equals(charName[selectedChar])) { //選択しているキャラクタが現在表示されているとは異なるとき
                pbody = characters[selectedChar];
                pbody.updateSceneGraph();
                frame3D._pbody = pbody;
                pbody.setBoxMode(frame3D.getBodyState());
                pbody.setPointState(frame3D.pointOn);
                pbody.setLineState(frame3D.stickOn);

            }

     		playButton.setPauseOn(false);
     		pbody.getFrame3D().setPlayMode(playButton.isMovieActive());
     		currentStep = pauseStep;

            if(stopButton.isEnabled() == false) stopButton.setEnabled(true);
            if(prevButton.isEnabled()) prevButton.setEnabled(false);
            if(nextButton.isEnabled()) nextButton.setEnabled(false);
    		playAvi();
    }


	/***軌道アニメーション***/
	public synchronized void startMovie(){
		// Starts playback from step 0. Accelerators and keyframe editing are disabled until the
		// movie is paused or stopped.
		mainFrame.disableAllAccelerators();

		stopButton.setEnabled(true);

		historyPanel.enableManipulateKeyFrame(false);
		mainFrame.getMainPanel().enableManipulateKeyFrame(false);

        playButton.setPauseOn(false);

        // In both branches the currently displayed body is saved in tmpPbody, so stopMovie can
        // restore it.
        if(!pbody.polygonSet.equals(charName[selectedChar])) { //選択しているキャラクタが現在表示されているとは異なるとき
            tmpPbody = pbody;
            pbody = characters[selectedChar];
            pbody.updateSceneGraph();
            frame3D._pbody = pbody;
            pbody.setBoxMode(frame3D.getBodyState());
            pbody.setPointState(frame3D.pointOn);
            pbody.setLineState(frame3D.stickOn);

        } else {
			tmpPbody = pbody;
            pbody.updateSceneGraph();
        }
			pbody.getFrame3D().setPlayMode(playButton.isMovieActive());

		currentStep = 0;
		pauseStep = 0;
		playAvi();
	}

	/**
	 * Finds the animated time range and turns it into a step count, draws the first step at once,
	 * then schedules RepeatDisplay. If reading the segments throws, it prints the error and
	 * returns without starting a timer.
	 */
	private void playAvi(){
		historyPanel.getCurrentFrame();
		pbody.getFrame3D();

		bodyTraj.setLimitRotation();

		//フレーム数を計算
		try {
			SegmentPointTop[] tops = SegmentPoint.getTopSegments();

			// ボディの最大・最小の時刻
			float maxTime = -Float.MAX_VALUE;
			float minTime = Float.MAX_VALUE;
			for(int i=0;i<tops.length;i++){
				if(tops[i].getMaxTime() > maxTime){
					maxTime = (float)tops[i].getMaxTime();
				}
				if(tops[i].getMinTime() < minTime){
					minTime = (float)tops[i].getMinTime();
				}
			}
			if(bodyTraj.t0() < minTime) minTime = bodyTraj.t0();
			if(bodyTraj.tf() > maxTime) maxTime = bodyTraj.tf();
			float length = (maxTime - minTime);

			startTime = minTime;

			// preview framerateからフレーム数を計算する
			// アニメーションの長さ * previewのフレームレート
			animationSpeed = manager.getBodyClickPanel().getOptionParameters().getPreviewFramerate();
			// The step count is the range length times the preview frame rate, truncated; a 2.5 s
			// range at 24 fps gives 60 steps.
			STEP_NUM = (int)( length * animationSpeed);

			float lengthAfterCalc = minTime + length - STEP_NUM/animationSpeed;
			if(maxTime - lengthAfterCalc > 0.0001){
				displayLastFrame = true;
			}else{
				displayLastFrame = false;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// This is double division, so a one-step range gives Infinity rather than throwing.
		alphaStep = 1.0/(STEP_NUM-1);

		System.currentTimeMillis();

		// Evaluates the trajectory at the starting step and pushes the pose to IK and the polygon
		// body before the first tick, so the display is current at once.
		bodyTraj.calc(alphaStep*currentStep, tmpBody3d);
		IK.set3D(tmpBody3d);
		pbody.set3D(tmpBody3d);
		// The canvas alpha is the playback fraction, step/STEP_NUM.
		pbody.frame3D._canvas._alpha = (double)currentStep/STEP_NUM;

		TIME_BETWEEN_KEYFRAME = 1000 / animationSpeed;

		Logger.log(new StringBuffer(zkmToString("")).append(TIME_BETWEEN_KEYFRAME).append(zkmToString("")).append(animationSpeed).toString());
		// The daemon timer thread does not keep the JVM alive. The task first runs after one
		// period and then repeats at that period.
		timer = new Timer(true);
		timer.schedule(new RepeatDisplay(this), TIME_BETWEEN_KEYFRAME, TIME_BETWEEN_KEYFRAME);
		playStartTime = System.currentTimeMillis();
	}
	/**
	 * Ends playback fully: timer cancelled, play button back to PLAY_OFF, the history panel's
	 * playback marker cleared with -1, and editing and accelerators re-enabled. RepeatDisplay also
	 * calls it from the timer thread when a non-looping run passes the last step.
	 */
	public synchronized void stopMovie() {
		if(timer != null) {
            timer.cancel();
        }

		mainFrame.enableAllAccelerators();

		stopButton.setEnabled(false);

		playButton.setMode(PlayButton.PLAY_OFF);

        // キーフレーム操作ボタンの有効化
		mainFrame.getMainPanel().enableManipulateKeyFrame(true);
		historyPanel.enableManipulateKeyFrame(true);

		// 現在再生表示がされているキーフレームのレンダリング
		historyPanel.setCurrentAnimationDisplayFrame(-1);
		historyPanel.repaint();

        //元々選択したキャラクタに戻す
        if(tmpPbody != null) {
            // Restores the body shown before playback. It is posed at the current step before
            // currentStep is reset below, so it shows the frame where playback stopped.
            pbody = tmpPbody;

            frame3D._pbody = pbody;
            pbody.updateSceneGraph();

            pbody.setBoxMode(frame3D.getBodyState());
            pbody.setLineState(frame3D.stickOn);
            pbody.setPointState(frame3D.pointOn);


        	bodyTraj.calc(alphaStep*currentStep, tmpBody3d);
        	IK.set3D(tmpBody3d);
			pbody.set3D(tmpBody3d);

            tmpPbody = null;
        }

		Frame3D frame3D = pbody.getFrame3D();


		// Resetting both counters means the next start or resume begins at step 0.
		currentStep = 0;
		pauseStep = 0;
		playButton.setPauseOn(false);
        frame3D.setPlayMode(playButton.isMovieActive());

		if(prevButton.isEnabled()) prevButton.setEnabled(false);
		if(nextButton.isEnabled()) nextButton.setEnabled(false);
	}




	/***************************************************************************************************************
	 *停止ボタン イベントハンドラ
	 ***************************************************************************************************************/
	void stopButton_actionPerformed(ActionEvent e) {
		// Delegates to stopMovie, which also resets the step counters.
		stopMovie();
	}


	/**
	 * Exports the trajectory as a movie. It stops playback ticks, checks the keyframe count, and
	 * asks for file, resolution and format. It then renders STEP_NUM frames through GenerateAVI on
	 * a worker thread while a modal progress dialog is shown.
	 */
	public void saveMovie_actionPerformed(ActionEvent e) {
		timer.cancel();
		historyPanel.setCurrentAnimationDisplayFrame(-1);

		currentStep = 0;

        int numOfFrame = bodyTraj.getNumOfFrame();
        // A movie needs at least two keyframes; with zero or one an error dialog appears and
        // nothing is exported.
        if(numOfFrame <=1) {
            JOptionPane.showMessageDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this),
                                          Resources.textBundle.getString(zkmToString("")),
                                          Resources.textBundle.getString(zkmToString("")),
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Trial and demo builds refuse trajectories with more than 10 keyframes.
        if ((Environment.trial || Environment.demo) && bodyTraj.getNumOfFrame() > 10) {
                JOptionPane.showMessageDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this),
                                              Resources.textBundle.getString(zkmToString("")),
                                              Resources.textBundle.getString(zkmToString("")),
                                              JOptionPane.ERROR_MESSAGE);
                return;
        }

		Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
		OutputSettingDialog dialog = new OutputSettingDialog(frame, Resources.textBundle.getString(zkmToString("")), true);

		generateAvi = new GenerateAVI();
		Format[] formats = generateAvi.getSupportedFormats();

		Vector artifacts = new Vector(0);

		String formatStr;
		// Each format string that starts with one of the two prefixes is cut to its first 11 or 3
		// characters. The contains check keeps each resulting entry once in the list offered to
		// the dialog.
		for(int i=0;i<formats.length; i++){
			formatStr = formats[i].toString();

			System.out.println(formatStr);

			boolean hasLongPrefix  = formatStr.startsWith(zkmToString(""));
			boolean hasShortPrefix = formatStr.startsWith(zkmToString(""));

			if(hasLongPrefix){
				formatStr = formats[i].toString().substring(0, 11);
			}else if(hasShortPrefix){
				formatStr = formats[i].toString().substring(0, 3);
			}

			if(!artifacts.contains(formatStr))
				artifacts.addElement(formatStr);
		}


		dialog.addFormatItem(artifacts);
		// Any result other than 0 from showDialog aborts the export before any character swap.
		if(dialog.showDialog() != 0) return;
		File selectedFile = dialog.getSelectedFile();

		Dimension res = dialog.getResolution();
		String artifact = dialog.getSelectedFormat();

		Logger.log(zkmToString("") + res + "");
		try {
			if(!pbody.polygonSet.equals(charName[selectedChar])) { //選択しているキャラクタが現在表示されているとは異なるとき
                tmpPbody = pbody;
                pbody = characters[selectedChar];
                pbody.updateSceneGraph();
            }

			float currentLength =bodyTraj.getKeyFrameLength();

			// This local shadows the slider field and holds the reciprocal of the motion speed.
			double animationMotionSpeed = 1.0/manager.getBodyClickPanel().getOptionParameters().getAnimationMotionSpeed();
            // Frame count is keyframe length × movie frame rate ÷ motion speed; 4 s at 30 fps and
            // speed 2.0 gives 60 frames.
            STEP_NUM = (int)(currentLength*aviFrameRate*animationMotionSpeed);

            alphaStep = 1.0/(STEP_NUM-1);

            output = selectedFile.toURL();
			Canvas3D canvas3d = pbody.getFrame3D().getOutputCanvas(res);

			BufferImageArray bufferImageArray = new BufferImageArray(canvas3d);

			bufferImageArray.setBodyman(this);

			// Poses the body at step 0 so the first captured frame starts from the beginning.
			bodyTraj.calc(alphaStep*currentStep, tmpBody3d);

			IK.set3D(tmpBody3d);

			pbody.set3D(tmpBody3d);

			generateAvi.setBufferedImageArray(bufferImageArray);
			generateAvi.init(output, artifact);
			generateAvi.setFrameRate(aviFrameRate);
			generateAvi.setParent(this);

            // The progress pane offers a single option; choosing it, or closing the window, leaves
            // a non-null value on the pane.
            Object[] options = {zkmToString("")};
            pane = new JOptionPane(Resources.textBundle.getString(zkmToString(""))+zkmToString("")
                                    ,
                                   JOptionPane.INFORMATION_MESSAGE,
                                   JOptionPane.YES_NO_OPTION,
                                   null,
                                   options);
            generateAvi.setOptionPane(pane);
			generateAvi.setTotalFrame(STEP_NUM);

            // The dialog ignores the window's close request; the listener below handles it
            // instead, setting the pane value and hiding the dialog.
            this.dialog = pane.createDialog(this, zkmToString(""));
            this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // Closing the dialog window cancels the saving
            this.dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                pane.setValue(zkmToString(""));
                BodyTrajManipulatePanel.this.dialog.setVisible(false);
            }

            private String zkmToString(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int i = 0;
                while (i < length) {
                    int key;
                    switch (i % 5) {
                        case 0: key = 69; break;
                        case 1: key = 36; break;
                        case 2: key = 23; break;
                        case 3: key = 55; break;
                        default: key = 12; break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }
            });

			// The worker renders every frame and then disposes the dialog, which ends the modal
			// show() call further down.
			saveAsMovieThread = new Thread() {
				public void run() {
					Thread.yield();
					generateAvi.generate();
					BodyTrajManipulatePanel.this.dialog.dispose();
				}
			};
            saveAsMovieThread.start();

			this.dialog.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = this.dialog.getSize();
			int x_pos = (screenSize.width - frameSize.width ) / 2;
			int y_pos = (screenSize.height - frameSize.height ) / 2;
			this.dialog.setLocation(x_pos, y_pos);
			this.dialog.show();

            // A non-null pane value means the user cancelled through the option or by closing the
            // window, so GenerateAVI is told to stop saving.
            if((String)pane.getValue() != null) {
                generateAvi.setStopSavingFlag(true);
            }
        }
		catch (Exception ex) {
			ex.printStackTrace();

		}
		finally {
			//元々選択したキャラクタに戻す
			if(tmpPbody != null) {
				// Runs whether or not export succeeded. It puts back the body displayed before the
				// export, reposes it at currentStep and clears tmpPbody.
				pbody = tmpPbody;
				pbody.updateSceneGraph();
				bodyTraj.calc(alphaStep*currentStep, tmpBody3d);
				IK.set3D(tmpBody3d);
				pbody.set3D(tmpBody3d);

				tmpPbody = null;
			}
		}
		return;

	}


	/**
	 * Timer task run on each tick of the playback timer. The step is recomputed from elapsed
	 * wall-clock time rather than incremented, so late ticks skip steps instead of slowing the
	 * animation.
	 */
	static class RepeatDisplay extends TimerTask {

		private final BodyTrajManipulatePanel owner;

		RepeatDisplay(BodyTrajManipulatePanel owner){
			this.owner = owner;
		}

		public void run(){

			// Elapsed steps are milliseconds × motion speed ÷ period, rounded by adding 0.5 and
			// truncating. For example, 500 ms at speed 1.0 with a 41 ms period gives 12.69, so 12
			// steps, plus pauseStep.
			long currentTime = System.currentTimeMillis();

    	    // ここで、animationMotionSpeedをかけるのは時間の調整
	        double elapsedTime = (currentTime - owner.playStartTime) * owner.manager.getBodyClickPanel().getOptionParameters().getAnimationMotionSpeed()/owner.TIME_BETWEEN_KEYFRAME+0.5;
	        // pauseStep is added after rounding, so a resumed run counts on from the paused step.
	        owner.currentStep = (int)(elapsedTime)+owner.pauseStep;

    		// Past the last step, a looping run restarts at step 0 with a new clock. Otherwise
    		// stopMovie resets currentStep to 0, and the rest of this tick draws that step.
    		if (owner.currentStep > owner.STEP_NUM) {
    		    if (owner.animationLoop) {
    		        owner.currentStep = 0;
    		        owner.pauseStep = 0;
    		        owner.playStartTime = currentTime;
    		    } else {
        			owner.stopMovie();
    		    }
    		}

			owner.bodyTraj.calc(owner.alphaStep*owner.currentStep, owner.tmpBody3d);
			IK.set3D(owner.tmpBody3d);
			owner.pbody.set3D(owner.tmpBody3d);

			// Scene time is startTime plus one 1/animationSpeed second per step; step 12 at 24 fps
			// is startTime + 0.5.
			float time = owner.startTime + (1.0f/owner.animationSpeed) * owner.currentStep;

			owner.pbody.frame3D.update3D(time);

     		owner.pbody.frame3D._canvas._alpha = (double)owner.currentStep/owner.STEP_NUM;

     		Thread.yield();

			// The other views are updated only when scene time has moved more than 0.3 s past the
			// last update, or has gone backwards, as after a loop or restart.
			if (0.3 < time - owner.otherframeUpdateTime || time - owner.otherframeUpdateTime < 0) {
				owner.historyPanel.setCurrentAnimationDisplayFrame(time);
                owner.historyPanel.repaint();
				FunctionCurveFrame.getInstance().setPlayTime(time);
				DopeSheetFrame.getInstance().setPlayTime(time);
				owner.otherframeUpdateTime = time;
			}
        }
	}

	/**
	 * Advances one step and redraws. Past STEP_NUM it returns false and leaves currentStep one
	 * beyond the end, with pauseStep unchanged.
	 */
	public boolean next(){

		currentStep++;
		if(currentStep > STEP_NUM) {
			return false;
		}
		pauseStep = currentStep;
		bodyTraj.calc(alphaStep*currentStep, tmpBody3d);
		set3D(tmpBody3d);

		Logger.log(new StringBuffer(zkmToString("")).append(currentStep).append(zkmToString("")).append(STEP_NUM).toString());
		return true;
	}

	/**
	 * Goes back one step and redraws. Below 0 it returns false and leaves currentStep at -1, with
	 * pauseStep unchanged.
	 */
	public boolean prev(){
		currentStep--;
		if(currentStep < 0) {
			return false;
		}
		pauseStep = currentStep;
		bodyTraj.calc(alphaStep*currentStep, tmpBody3d);
		set3D(tmpBody3d);
		return true;
	}

    /**
     * Pushes a pose to IK and the displayed body and sets the canvas alpha to the current playback
     * fraction.
     */
    private void set3D(Body3D body3d){
		IK.set3D(body3d);
		pbody.set3D(body3d);
		pbody.frame3D._canvas._alpha = (double)currentStep/STEP_NUM;
	}

	/**
	 * Logs only when the event's source is the timer field itself.
	 */
	public void actionPerformed(ActionEvent evt){
		if (evt.getSource() == timer)
			Logger.log(zkmToString(""));
	}


	public PolygonBody getPolygonBody(){
		return pbody;
	}

	public int getAnimationSpeed(){
		return animationSpeed;
	}

	public int getAviFrameRate(){
		return aviFrameRate;
	}

	public void setAnimationSpeed(int animationSpeed){
		this.animationSpeed = animationSpeed;
	}

	public void setAviFrameRate(int aviFrameRate){
		this.aviFrameRate = aviFrameRate;
	}

	public KeyFrameHistoryPanel getHistoryPanel(){
		return historyPanel;
	}

	public void setHistoryPanel(KeyFrameHistoryPanel historyPanel){
		this.historyPanel = historyPanel;
	}

	public boolean isAnimationLoop(){
		return animationLoop;
	}

	public void setAnimationLoop(boolean animationLoop){
		this.animationLoop = animationLoop;
	}

	public void setMainFrame(MainFrame mainFrame){
		this.mainFrame = mainFrame;
	}

	public Body2DCoordinateManager getBody2DCoordinateManager(){
		return manager;
	}

	public Body3D getBody3D(){
		return tmpBody3d;
	}


	/**
	 * Before the end, the time is the first keyframe's time plus currentStep/animationSpeed:
	 * keyframe 0 at 1.0 s, step 12 at 24 fps gives 1.5. At or past STEP_NUM it is the last
	 * keyframe's time. If a keyframe lookup throws, a message is logged and 0 is returned.
	 */
	final double getCurrentAnimationTime(){
		double currentTime = 0;
		try{
			if(currentStep < STEP_NUM){
				currentTime = bodyTraj.getKeyFrameTime(0) + currentStep * 1f/animationSpeed;
			}else{//currentStep >= STEP_NUM
				currentTime = bodyTraj.getKeyFrameTime(bodyTraj.getNumOfFrame()-1);
			}
		}catch(Exception e){
			Logger.log(zkmToString(""));
		}
		return currentTime;
	}


    /**
     * Finds the character by name and stores its index. An unknown name sets selectedChar to -1
     * and returns.
     */
    public void changeCharacter(String charString) {
        int i;
        for(i = 0; i < CHAR_NUM; i++) {
            if(charName[i].equals(charString)) {
                selectedChar = i;
                break;
            }
        }
        if(i == CHAR_NUM) {
            selectedChar = -1;
            return;
        }
        // The display is swapped at once only while the movie is actively playing; otherwise the
        // choice takes effect at the next start or resume. The saved original body is reused when
        // it matches the name.
        if(!playButton.isMovieActive()) return;
        if(pbody.polygonSet.equals(charName[selectedChar])) return; //既に表示されているポリゴンが選択されたものと同じ場合
        else if(tmpPbody.polygonSet.equals(charName[selectedChar])) pbody = tmpPbody;
        else pbody = characters[selectedChar];

        frame3D._pbody = pbody;
        pbody.updateSceneGraph();
        pbody.setBoxMode(frame3D.getBodyState());
        pbody.setLineState(frame3D.stickOn);
        pbody.setPointState(frame3D.pointOn);


    }

    public MainFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Needs mainFrame set, since each Body is read through the main panel. Each character's body
     * and polygon files come from its own directory, and all of them share this panel's Frame3D.
     */
    public void loadCharacters(){
        String file;
        for(int i = 0; i < CHAR_NUM; i++){
           file = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + charName[i] + ""+
                                       Environment.defaultBodyFilename;
           Body body = mainFrame.getMainPanel().readBody(file);
           characterBody[i] = body;
           characters[i] = new PolygonBody(body, Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + charName[i] + "" +
                               Environment.defaultPolygonFilename);
           characters[i].setFrame3D(frame3D);

        }

    }


    public Frame3D getFrame3D() {
        return frame3D;
    }

    /**
     * Returns the cached polygon body for the name, or null when no charName entry matches.
     */
    public PolygonBody getCharacterPolygonBody(String selectedChar) {
        int i;
        for(i = 0; i < CHAR_NUM; i++) {
            if(charName[i].equals(selectedChar)) {
                break;
            }
        }
        if(i < CHAR_NUM) return characters[i];
        else return null;
    }

    /**
     * Returns the cached Body for the name, or null when no charName entry matches.
     */
    public Body getCharacterBody(String selectedChar) {
        int i;
        for(i = 0; i < CHAR_NUM; i++) {
            if(charName[i].equals(selectedChar)) {
                break;
            }
        }
        if(i < CHAR_NUM) return characterBody[i];
        else return null;
    }

    /**
     * Rebuilds the tool bar from scratch. Normal mode has the jbInit layout plus the BVH button,
     * while extra mode shows only the BVH button. Any other mode leaves the tool bar untouched.
     */
    public void changeNormalExtraMode(){
        Dimension dimension =  new Dimension(10, 32);
        if(Environment.mode == Environment.NORMAL_MODE){//ノーマルに戻ったとき
            this.removeAll();
            this.addSeparator(dimension);
            this.add(openMovieButton);
            this.addSeparator(dimension);
            this.add(openButton);
            this.add(saveAsButton);
            this.addSeparator(dimension);
            this.add(bvhButton);

        }
        else if(Environment.mode == Environment.EXTRA_MODE){//エクストラモードになったとき
            this.removeAll();
            this.addSeparator(dimension);
            this.add(bvhButton);
        }
    }

    /**
     * These setters reach only the body now displayed. A character swapped in later takes its
     * states from the preview window instead.
     */
    public void setBoxMode(boolean selected) {
        pbody.setBoxMode(selected);

    }
    public void setPointState(boolean selected) {
        pbody.setPointState(selected);
    }
    public void setLineState(boolean selected) {
        pbody.setLineState(selected);
    }

	/**
	 * A play/pause toggle with three states built from mode and the pause flag: stopped (PLAY_OFF,
	 * not paused), playing (PLAY_ON, not paused) and paused (PLAY_OFF, paused).
	 */
	static class PlayButton extends JButton{

		public static final int PLAY_OFF = 10;
		public static final int PLAY_ON  = 20;

		private final BodyTrajManipulatePanel owner;

		private int mode;  //play中かstopなのか

		private boolean pause;
		private ImageIcon i_playoff, i_playon, i_pauseon, i_pauseoff;

		PlayButton(BodyTrajManipulatePanel owner) {
			super();
			this.owner = owner;

			pause = false;


	        i_playoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
	        i_playon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
	        i_pauseon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
	        i_pauseoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));


			// The state changes are driven by this mouse adapter's mouseReleased, not by an
			// ActionListener.
			addMouseListener(new PlayButtonMouseAdapter(this));

			setMode(PLAY_OFF);

			setText("");
			setPreferredSize(new Dimension(32, 32));
			setToolTipText(Resources.textBundle.getString(zkmToString("")));
		}

		static class PlayButtonMouseAdapter extends MouseAdapter{

			private final PlayButton playButton;
			PlayButtonMouseAdapter(PlayButton playButton){
				this.playButton = playButton;
			}

			public void mousePressed(MouseEvent e){
			}

			public void mouseReleased(MouseEvent e){
				playButton.owner.getBodyTraj();
				// The current step is captured before branching, so a resume starts from any step
				// reached by prev or next while paused.
				playButton.owner.pauseStep = playButton.owner.currentStep;
				// Pause is checked first because a paused button also has mode PLAY_OFF, which
				// would otherwise be read as stopped and restart from step 0.
				if(playButton.isPauseOn()){
					playButton.setMode(PlayButton.PLAY_ON);
					playButton.owner.resumeMovie();
					return;
				}

				// A playing button pauses: mode goes back to PLAY_OFF and tempStopMovie sets the
				// pause flag.
				if(playButton.isPlayOn()){
					playButton.setMode(PlayButton.PLAY_OFF);
					playButton.owner.tempStopMovie();
					return;
				}

				playButton.setMode(PlayButton.PLAY_ON);
				playButton.owner.startMovie();
			}
		}

		/**
		 * True only while playing and not paused; changeCharacter and the play-mode updates rely
		 * on this.
		 */
		public boolean isMovieActive(){
				return isPlayOn() & !isPauseOn();
		}

		public boolean isPlayOn(){
			return (mode == PLAY_ON);
		}

		public boolean isPauseOn(){
			return pause;
		}

		public void setPauseOn(boolean pause){
			this.pause = pause;
		}


		/**
		 * PLAY_OFF shows the play icons and PLAY_ON the pause icons; any other value is stored but
		 * leaves the icons unchanged.
		 */
		public void setMode(int mode){
			this.mode = mode;
			if(this.mode == PLAY_OFF){
				setIcon(i_playoff);
				setPressedIcon(i_playon);
				return;
			}else if(this.mode == PLAY_ON){
				setIcon(i_pauseoff);
			    setPressedIcon(i_pauseon);
			}
		}

		public Point getToolTipLocation(MouseEvent e){
				return new Point(getWidth(), 0);
		}

		/**
		 * Static so the constructor can call it. It works like the other helpers, XORing each
		 * character with a key that cycles every five positions, but with its own five keys.
		 */
		private static String zkmToString(String s) {
			char[] chars = s.toCharArray();
			int length = chars.length;
			int i = 0;
			while (i < length) {
				int key;
				switch (i % 5) {
					case 0: key = 105; break;
					case 1: key = 77; break;
					case 2: key = 85; break;
					case 3: key = 74; break;
					default: key = 71; break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			}
			return new String(chars);
		}
	}

    /**
     * Top-level version used for the panel's own fields and methods. It XORs each character with
     * the key for its index mod 5 and returns the result as a new String.
     */
    private static String zkmToString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0: key = 82; break;
                case 1: key = 35; break;
                case 2: key = 34; break;
                case 3: key = 91; break;
                default: key = 63; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
