/*
 * Builds the central editing panel of the application. It loads a BVH skeleton into a Body, hands
 * that Body to a Body2DCoordinateManager shared with the manipulation panel and the
 * ButtonManipulationFrame, and lays out the 2D work area, toolbar, time slider and status panel.
 * Toolbar actions are routed to the BodyClickPanel and to the frame's KeyFrameHistoryPanel. The
 * constructor must load the first body before any panel is created, because those panels read it
 * from the manager. Undo and redo buttons follow CommandListener callbacks from the
 * BodyClickPanel, and three tracking toggles deselect one another while keeping the history
 * panel's auto-tracking flag in step.
 */
package lorvovik;

import display.BVHParser;
import function.FunctionCurveFrame;
import function.DopeSheetFrame;
import display.BodySegment;
import display.Body;
import display.Body2D;
import display.Body3D;
import display.BodyTraj;
import display.BodyTrajManipulatePanel;
import display.Calc3D;
import display.Frame3D;
import display.IK;

import gui2d.TimeSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import max.MaxProxyBody;
import max.MaxProxyKeyFrame;
import max.MaxTCPConnection;

import util.Logger;
import util.Resources;

/**
 * The constructor registers this panel as a command listener on the BodyClickPanel, so the four
 * command callbacks further down are what enable and disable the undo and redo buttons.
 */
public class MainPanel extends JPanel implements CommandListener {
	/**
	 * Returns null until jbInit has run, because the slider is only created there.
	 */
	public TimeSlider getTimeSlider() {
		return timeSlider;
	}

    /**
     * The path is built from the home directory, the character directory, the base character from
     * optionParameters and the default body file name. Field initializers run before the
     * constructor body, so optionParameters is already set on the first call.
     */
    private void initState() {
        initState(Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR +
                  optionParameters.getBaseCharacter() + Environment.defaultBodyFilename);

    }

    /**
     * Any exception, such as a missing file, is printed and swallowed, so a caller cannot tell
     * whether body was replaced. If opening the stream fails, the previous body stays in place.
     */
    public synchronized void initState(String filename)
    {
        try
        {
            // The parser is built once around the first stream. Each later load opens a new stream
            // and passes it to ReInit instead of creating another parser.
            if(inputStream == null) {
                inputStream = new FileInputStream(filename);
                parser = new BVHParser (inputStream);
            }else{
                inputStream = new FileInputStream(filename);
                parser.ReInit(inputStream);
            }

            body = new Body (parser);

            // The manager gets both the new Body and a fresh Body2D built from it, so any 2D pose
            // state from the previous body is dropped on every load.
            body2DManager.setBody(body);
            body2DManager.setBody2D(new Body2D(body));
            // the panels do not exist yet while the constructor loads the first body
            if(body2DManipulationPanel == null) {
            	// Leaving here keeps the refresh steps below, which need the panels, from running
            	// during construction.
            	return;
            }
            // Playback is stopped before the click panel is reinitialised and before the
            // trajectory is pointed at the new body.
            this.getBodyTrajManipulatePanel().stopMovie();
            body2DManipulationPanel.getBodyClickPanel().reinit();
            bodyFrame.setOptionParameters(optionParameters);
            // bframe can still be null if the constructor stopped on an exception before creating
            // it.
            if(bframe != null) {
            	bframe.getBodyTrajManipulatePanel().getBodyTraj().updateBody(body);
            }

            Logger.log(zkmToString(""));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a fully built panel, because body2DManipulationPanel and bframe are used without null
     * checks. Unlike initState alone, this also pushes the manager into the click panel and calls
     * bframe.updateBody, then returns the newly loaded body.
     */
    public Body updateBody(String fileName) {
    	this.initState(fileName);
        this.body2DManipulationPanel.getBodyClickPanel().updateBody(body2DManager);
    	this.bframe.updateBody(body);

    	return body;
    }

    /**
     * Loads a new skeleton like initState, but only calls setBody on the manager and does not
     * create a new Body2D or reinitialise the click panel, so the current 2D state is kept.
     */
    public Body updateCharacter(String fileName) {
        try
        {
            if(inputStream == null) {
                inputStream = new FileInputStream(fileName);
                parser = new BVHParser (inputStream);
            }else{
                inputStream = new FileInputStream(fileName);
                parser.ReInit(inputStream);
            }

            body = new Body (parser);

            body2DManager.setBody(body);

            if(this.body2DManipulationPanel != null) {
            	this.getBodyTrajManipulatePanel().stopMovie();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after the try block, so even when loading fails the click panel and bframe are
        // refreshed with whatever body was held before.
        this.body2DManipulationPanel.getBodyClickPanel().updateBody(body2DManager);
        bframe.updateCharacter(body);
        return body;
    }

    /**
     * The order matters here. The manager comes first, then the body load, then the panels that
     * read from the manager, then the status panel, and only then jbInit, which places those
     * components into the layout.
     */
    public MainPanel() {
        try {
            // Hands this panel's optionParameters to OptionParameters.setSelf before any other
            // component is built.
            OptionParameters.setSelf(optionParameters);

            // The manager must exist before initState, because initState stores the loaded body in
            // it.
            body2DManager = new Body2DCoordinateManager();
//          set up BVH Parser and default initialize of both character
            initState();

            body2DManipulationPanel = new Body2DManipulationPanel(this.body2DManager);
            body2DManipulationPanel.getBodyClickPanel().setOptionParameters(optionParameters);
            // The body manager frame is sized and then hidden. It is only shown when some other
            // code makes it visible.
            bodyFrame = new BodyManagerFrame();
            bodyFrame.pack();
            bodyFrame.setVisible(false);
            bodyFrame.setOptionParameters(optionParameters);

            // bframe shares the same manager as the manipulation panel. Its trajectory panel is
            // later placed at the start of the toolbar.
            bframe = new ButtonManipulationFrame(this.body2DManager); ;
            trajPanel = bframe.getBodyTrajManipulatePanel();

            // The status panel must exist before jbInit, which adds it to the bottom area. It is
            // also given to the key frame history panel and the click panel so both can update it.
            statusPanel = new StatusPanel();
            statusPanel.setPartLabel(Resources.textBundle.getString(zkmToString("")));

            bframe.getKeyFrameHistoryPanel().setStatusPanel(statusPanel);
            body2DManipulationPanel.getBodyClickPanel().setStatusPanel(statusPanel);

            statusPanel.setScaleLabel(body2DManipulationPanel.getBodyClickPanel().getCurrentScale(), body2DManipulationPanel.getBodyClickPanel().getZoom());

            jbInit();
            // These two buttons exist only after jbInit, so the history panel can only receive
            // them at this point.
            bframe.getKeyFrameHistoryPanel().setSkipNextButton(skipNextButton);
            bframe.getKeyFrameHistoryPanel().setSaveOnlyButton(keyFrameButton);
            BodyClickPanel bodyClickPanel = body2DManipulationPanel.getBodyClickPanel();
            bodyClickPanel.addCommandListener(this);
            // The scale is calculated before the trajectory panel's polygon body is attached and
            // redrawn.
            bodyClickPanel.calculateScale();
            bodyClickPanel.setPolygonBody(trajPanel.getPolygonBody());
            bodyClickPanel.updatePolygonBody();

        }
        catch(Exception e) {
            // An exception leaves the panel partly built. Later calls then depend on which fields
            // were assigned before the failure.
            e.printStackTrace();
        }
    }

    private BorderLayout borderLayout = new BorderLayout();
    /**
     * Stays null until setMainFrame is called. The tracking handlers call
     * hideManualTrackingControlFrame and showManualTrackingControlFrame through it.
     */
    MainFrame refMainFrame = null;

    // paneels
    Body2DManipulationPanel body2DManipulationPanel;
    Body2DCoordinateManager body2DManager;
    JPanel tempPanel = new JPanel();

    // buttons in main panel
    JToolBar toolBar = new JToolBar();
    /**
     * Makes the left, right and all-body toggles mutually exclusive, so at most one of them is
     * selected at a time.
     */
    ButtonGroup bodybtn = new ButtonGroup();
    JToggleButton leftBodyButton = new JToggleButton();
    JToggleButton rightBodyButton = new JToggleButton();
    JToggleButton allBodyButton = new JToggleButton();
    JButton resizeButton = new JButton();

    JButton keyFrameButton = new JButton();
    JButton delFrameButton = new JButton();
    JButton skipNextButton = new JButton();

    JButton undoButton = new JButton();
    JButton redoButton = new JButton();

    /**
     * The tooltip is anchored at x = width, y = 0, so on a 32 px button it appears at (32, 0),
     * beside the top right corner rather than under the cursor.
     */
    JToggleButton m_trackToggleButton = new JToggleButton() {
		public Point getToolTipLocation(MouseEvent e) {
			return new Point(getWidth(),0);
		}
    };
    JToggleButton a_trackToggleButton = new JToggleButton() {
		public Point getToolTipLocation(MouseEvent e) {
			return new Point(getWidth(),0);
		}
    };
    JToggleButton s_trackToggleButton = new JToggleButton() {
		public Point getToolTipLocation(MouseEvent e) {
			return new Point(getWidth(),0);
		}
    };

    JButton trackButton = new JButton("");

    /**
     * Each pair is an off icon for the normal state and an on icon for the pressed or selected
     * state.
     */
    ImageIcon i_leftoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_lefton = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_rightoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_righton = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_alloff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_allon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

    ImageIcon i_undooff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_undoon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_redooff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_redoon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

    ImageIcon i_saveframeoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_saveframeon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_delframeoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_delframeon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

    ImageIcon i_savecontoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_saveconton = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_skipcontoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_skipconton = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

    ImageIcon i_resizeoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_resizeon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

    ImageIcon i_manualToggleoff = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_manualToggleon = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));

    ImageIcon i_m_track_off = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_m_track_on = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_a_track_off = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_a_track_on = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_s_track_off = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    ImageIcon i_s_track_on = new ImageIcon(Environment.LORVOVIK_ICON+zkmToString(""));
    BodyManagerFrame bodyFrame;
    BodyTrajManipulatePanel trajPanel;
    ButtonManipulationFrame bframe;
    StatusPanel statusPanel;
    /**
     * Created in jbInit and also registered with the Frame3D singleton there.
     */
    TimeSlider timeSlider;

    // bvh data
    private Body body;
    /**
     * Each load opens a new stream here. A null value only tells the loading methods that the
     * parser has not been built yet.
     */
    InputStream inputStream;
    BVHParser parser;
    /**
     * Initialised at field-initialisation time, so it is non-null before the constructor body
     * calls initState.
     */
    OptionParameters optionParameters = new OptionParameters();

    /**
     * These three stay null unless initializeMaxProxy runs with the connection enabled.
     */
    private MaxTCPConnection _maxTCPConnection = null;
    private MaxProxyBody maxProxyBody = null;
    private MaxProxyKeyFrame maxProxyKeyFrame = null;

    /**
     * Each button gets a tooltip, its icon pair, a 32x32 size and a listener. After that, the
     * layout places the work area in the centre, the toolbar in the north and the time slider with
     * the status panel in the south. Only part of the buttons go on the toolbar here. Skip-next,
     * resize and the three tracking toggles are added only by changeNormalExtraMode in normal
     * mode.
     */
    private void jbInit() throws Exception
    {
        this.setLayout(borderLayout);

        keyFrameButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        keyFrameButton.setIcon(i_saveframeoff);
        keyFrameButton.setPressedIcon(i_saveframeon);
        keyFrameButton.setPreferredSize(new Dimension(32,32));
        keyFrameButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The top point stores its keyframe first, then the 3D keyframe is computed
                    // and inserted by _addKeyframe.
                    MainPanel.this.body2DManipulationPanel.getBodyClickPanel().getTopPoint().putKeyframe();
                    keyFrameButton_actionPerformed(e);
                }
            });

        delFrameButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        delFrameButton.setIcon(i_delframeoff);
        delFrameButton.setPressedIcon(i_delframeon);
        delFrameButton.setPreferredSize(new Dimension(32,32));
        delFrameButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The top point removes its keyframe before the history panel deletes the key
                    // frame.
                    MainPanel.this.body2DManipulationPanel.getBodyClickPanel().getTopPoint().deleteKeyframe();
                    delFrameButton_actionPerformed(e);
                }
            });

        skipNextButton.setToolTipText(zkmToString(""));
        skipNextButton.setIcon(i_skipcontoff);
        skipNextButton.setPressedIcon(i_skipconton);
        skipNextButton.setPreferredSize(new Dimension(32,32));
        skipNextButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Skip-next only asks the history panel to run tracking. The history panel
                    // receives this button in the constructor.
                    bframe.getKeyFrameHistoryPanel().tracking();
                }
            });

        leftBodyButton.setIcon(i_leftoff);
        leftBodyButton.setSelectedIcon(i_lefton);
        leftBodyButton.setPreferredSize(new Dimension(32,32));
        leftBodyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    leftBodyButton_actionPerformed(e);
                }
            });

        rightBodyButton.setIcon(i_rightoff);
        rightBodyButton.setSelectedIcon(i_righton);
        rightBodyButton.setPreferredSize(new Dimension(32,32));
        rightBodyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    rightBodyButton_actionPerformed(e);
                }
            });

        allBodyButton.setIcon(i_alloff);
        allBodyButton.setSelectedIcon(i_allon);
        allBodyButton.setPreferredSize(new Dimension(32,32));
        allBodyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    allBodyButton_actionPerformed(e);
                }
            });
        // Starts in all-body mode. The ButtonGroup then deselects the other two toggles whenever
        // one of them is chosen.
        allBodyButton.setSelected(true);

        bodybtn.add(leftBodyButton);
        bodybtn.add(rightBodyButton);
        bodybtn.add(allBodyButton);

        redoButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        redoButton.setIcon(i_redooff);
        redoButton.setSelectedIcon(i_redoon);
        redoButton.setPreferredSize(new Dimension(32,32));
        redoButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    RedoButton_actionPerformed(e);
                }
            });
        // Undo and redo start disabled, and only the command callbacks enable them.
        redoButton.setEnabled(false);

        undoButton.setIcon(i_undooff);
        undoButton.setSelectedIcon(i_undoon);
        undoButton.setPreferredSize(new Dimension(32,32));
        undoButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        undoButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    UndoButton_actionPerformed(e);
                }
            });
        undoButton.setEnabled(false);
        // Skip-next starts disabled. setImageKeyFrame disables it again on each new image.
        skipNextButton.setEnabled(false);

        resizeButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        resizeButton.setText("");
        resizeButton.setIcon(i_resizeoff);
        resizeButton.setPressedIcon(i_resizeon);
        resizeButton.setPreferredSize(new Dimension(32,32));
        resizeButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    resizeButton_actionPerformed(e);
                }
            });

        m_trackToggleButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        m_trackToggleButton.setPreferredSize(new Dimension(32,32));
        m_trackToggleButton.setIcon(i_m_track_off);
        m_trackToggleButton.setSelectedIcon(i_m_track_on);
        m_trackToggleButton.setText("");
        m_trackToggleButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    manualTracking_actionPerformed(e);
                    bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().repaint();
                }
            });

        a_trackToggleButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        a_trackToggleButton.setPreferredSize(new Dimension(32,32));
        a_trackToggleButton.setIcon(i_a_track_off);
        a_trackToggleButton.setSelectedIcon(i_a_track_on);
        a_trackToggleButton.setText("");
        a_trackToggleButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Starting auto tracking first ends manual tracking, finishing the mouse
                    // tracking and hiding the control frame. It then clears the s toggle and flips
                    // the auto-tracking flag back, so at most one tracking mode stays active.
                    if(m_trackToggleButton.isSelected()) {
                        m_trackToggleButton.setSelected(false);
                        bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().myMouseInputAdapter.finishManualTracking();
                        refMainFrame.hideManualTrackingControlFrame();
                    }
                    if(s_trackToggleButton.isSelected()) {
                        s_trackToggleButton.setSelected(false);
                        KeyFrameHistoryPanel kfhp = bframe.getKeyFrameHistoryPanel();
                        kfhp.setAutoTrackingMode(!kfhp.isAutoTrackingMode());
                    }
                    bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().repaint();
                    KeyFrameHistoryPanel kfhp = bframe.getKeyFrameHistoryPanel();
                    // If trackButtonAction throws, the auto toggle is deselected so the button
                    // does not show a mode that failed to start.
                    try{
                    	kfhp.trackButtonAction();
                    }catch(Exception e2) {
                    	a_trackToggleButton.setSelected(false);
                    }
                }
            });

        s_trackToggleButton.setToolTipText(Resources.textBundle.getString(zkmToString("")));
        s_trackToggleButton.setPreferredSize(new Dimension(32,32));
        s_trackToggleButton.setIcon(i_s_track_off);
        s_trackToggleButton.setSelectedIcon(i_s_track_on);
        s_trackToggleButton.setText("");
        // Each click of the s toggle flips the history panel's auto-tracking flag. The flag and
        // the toggle's selection state must therefore always change together.
        s_trackToggleButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    manualToggleButton_actionPerformed(e);
                    bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().repaint();
                }
            });


        tempPanel.setPreferredSize(new Dimension(650,500));
        tempPanel.setLayout(new BorderLayout());
        tempPanel.add(body2DManipulationPanel, BorderLayout.CENTER);
        this.add(tempPanel, BorderLayout.CENTER);

        Box panel = new Box(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)));
        panel.add(toolBar);
        this.add(panel, BorderLayout.NORTH);

        Box statusArea = new Box(BoxLayout.Y_AXIS);
        // The time slider is linked to the click panel and to the Frame3D singleton, so both can
        // be driven from the same slider.
        timeSlider = new TimeSlider(optionParameters);
        timeSlider.setBodyClickPanel(body2DManipulationPanel.getBodyClickPanel());
        Frame3D.getInstance().setTimeSlider(timeSlider);
        statusArea.add(timeSlider);
        statusArea.add(statusPanel);
        this.add(statusArea, BorderLayout.SOUTH);

        // Left-aligned with no gaps, so the 32 px buttons sit flush against each other.
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        trajPanel.setFloatable(false);
        toolBar.setFloatable(false);

        toolBar.add(trajPanel);

        // Separators are 10 px wide and 32 px high, matching the button height.
        Dimension d = new Dimension(10, 32);
        toolBar.addSeparator(d);
        toolBar.add(undoButton);
        toolBar.add(redoButton);
        toolBar.addSeparator(d);
        toolBar.add(keyFrameButton);
        toolBar.add(delFrameButton);
        toolBar.addSeparator(d);
        toolBar.add(leftBodyButton);
        toolBar.add(rightBodyButton);
        toolBar.add(allBodyButton);
        toolBar.addSeparator(d);
    }

    public Body2DManipulationPanel getBody2DManipulationPanel()
    {
        return body2DManipulationPanel;
    }

    /**
     * If there is a top point, the named relation is removed from it first. The left button is
     * then disabled so it cannot be clicked again while active, and the other two are re-enabled.
     * disable() and enable() act like setEnabled(false) and setEnabled(true).
     */
    void leftBodyButton_actionPerformed(ActionEvent e)
    {
        if (body2DManipulationPanel.getBodyClickPanel().getTopPoint() != null) {
            body2DManipulationPanel.getBodyClickPanel().getTopPoint().unrelateByName(zkmToString(""));
        }

        leftBodyButton.disable();
        rightBodyButton.enable();
        allBodyButton.enable();
        statusPanel.setPartLabel(Resources.textBundle.getString(zkmToString("")));
    }

    /**
     * Mirrors the left-body handler with the roles of the left and right buttons swapped.
     */
    void rightBodyButton_actionPerformed(ActionEvent e)
    {
        if (body2DManipulationPanel.getBodyClickPanel().getTopPoint() != null) {
            body2DManipulationPanel.getBodyClickPanel().getTopPoint().unrelateByName(zkmToString(""));
        }

        rightBodyButton.disable();
        leftBodyButton.enable();
        allBodyButton.enable();
        statusPanel.setPartLabel(Resources.textBundle.getString(zkmToString("")));
    }

    /**
     * Also forces the all-body toggle into the selected state, then sets the part label to match.
     */
    void allBodyButton_actionPerformed(ActionEvent e)
    {
        if (body2DManipulationPanel.getBodyClickPanel().getTopPoint() != null) {
            body2DManipulationPanel.getBodyClickPanel().getTopPoint().unrelateByName(zkmToString(""));
        }

        rightBodyButton.enable();
        leftBodyButton.enable();
        allBodyButton.disable();
        allBodyButton.setSelected(true);
        statusPanel.setPartLabel(Resources.textBundle.getString(zkmToString("")));
    }

    // functions for zoom in
    private void _resetZoom()
    {
        // Both the public resetZoom and the resize button go through this one method.
        body2DManipulationPanel.getBodyClickPanel().resetZoom();
    }

    public void resetZoom()
    {
        _resetZoom();
    }

    void resizeButton_actionPerformed(ActionEvent e)
    {
        _resetZoom();
    }

    /**
     * Does nothing while no movie is loaded. Otherwise the current 2D pose is stamped with the
     * click panel's time and turned into a 3D pose using _root_fit. That pose is inserted into the
     * trajectory, the polygon body is redrawn and the history panel moves to that time.
     */
    private void _addKeyframe()
    {
        if(bframe.getKeyFrameHistoryPanel().getMovieFrame() == null)
        {
            return;
        }
        Body2D body2D = body2DManipulationPanel.getBodyClickPanel().getBody2D();
        Body3D body3D = new Body3D();
        Calc3D m_calc3d = new Calc3D(this.body);
        // The time is set before calc3d and insertNewBody3D, so both see the click panel's current
        // time.
        body2D.setTime(body2DManipulationPanel.getBodyClickPanel().getTime());
        m_calc3d.calc3d(body2D,body3D,body2D._root_fit);
        trajPanel.insertNewBody3D(body2D,body3D);
        this.getBody2DManipulationPanel().getBodyClickPanel().updatePolygonBody();
        // The history panel takes a float, so the double time is narrowed here.
        bframe.getKeyFrameHistoryPanel().setCurrentFrame((float)body2D.getTime());
        bframe.repaint();
    }

    public void addKeyframe()
    {
        _addKeyframe();
    }

    void keyFrameButton_actionPerformed(ActionEvent e)
    {
        _addKeyframe();
    }

    private void _delKeyframe()
    {
        // Both the public deleteKeyframe and the delete button end up here.
        bframe.getKeyFrameHistoryPanel().deleteKeyFrame();
    }

    public void deleteKeyframe()
    {
        _delKeyframe();
    }

    final void delFrameButton_actionPerformed(ActionEvent e)
    {
        _delKeyframe();
    }

    /**
     * The image is always passed to the click panel. Tracking runs only when auto tracking is on,
     * the image exists and a previous key frame was found, where a negative prevTime means none
     * was found. For example, with a key frame at 10 and a new image at 12, prevTime is 10, the
     * image at 10 becomes the reference, and tracking runs toward the image at 12.
     */
    public void setImageKeyFrame(ImageKeyFrame ikf) {
        boolean isAutotracking = bframe.getKeyFrameHistoryPanel().isAutoTrackingMode();
        float imageFrameTime = (float)ikf.getTime();
        float prevTime = bframe.getKeyFrameHistoryPanel().findingThePreviousKeyFrame(imageFrameTime);
        Logger.log(zkmToString(""));
        Logger.log(zkmToString("")+imageFrameTime+zkmToString("")+prevTime);
        body2DManipulationPanel.getBodyClickPanel().setImageKeyFrame(ikf);

        skipNextButton.setEnabled(false);
        if(prevTime < 0 || ( ikf.getImage() == null) || !isAutotracking) {
            bframe.getKeyFrameHistoryPanel().setCurrentFrame(imageFrameTime);
            return;
        }

        // track from the image of the previous key frame to the new one
        KeyFrameHistoryPanel kfp = bframe.getKeyFrameHistoryPanel();

        // A new Tracking object is stored on the history panel only for the length of this call
        // and is cleared again at the end.
        kfp.tracking = new Tracking(this);
        Image bi = bframe.getKeyFrameHistoryPanel().getMovieFrame().getImage(prevTime);
        kfp.tracking.initPrevImage(bi);
        kfp.tracking.track(ikf.getImage());

        // After tracking, the history panel and the movie frame are both moved to the new image
        // time before the view is redrawn.
        bframe.getKeyFrameHistoryPanel().setCurrentTime(imageFrameTime);
        bframe.getKeyFrameHistoryPanel().getMovieFrame().setTime(imageFrameTime);
        body2DManipulationPanel.getBodyClickPanel().updatePolygonBody();
        body2DManipulationPanel.getBodyClickPanel().repaint();

        kfp.tracking = null;

    }

    /**
     * The undo itself runs in the click panel. Button enabling comes afterwards, through
     * commandUndone.
     */
    private void _undo()
    {
        BodyClickPanel clickPanel =  body2DManipulationPanel.getBodyClickPanel();
        clickPanel.undo();
        clickPanel.updatePolygonBody();
        clickPanel.repaint();
    }

    public void undo()
    {
        _undo();
    }

    final void UndoButton_actionPerformed(ActionEvent e)
    {
        _undo();
    }

    private void _redo()
    {
        BodyClickPanel clickPanel =  body2DManipulationPanel.getBodyClickPanel();
        clickPanel.redo();
        clickPanel.updatePolygonBody();
        clickPanel.repaint();
    }

    public void redo()
    {
        _redo();
    }

    final void RedoButton_actionPerformed(ActionEvent e)
    {
        _redo();
    }

    /**
     * Tracking modes are cleared before the default body is reloaded. The polygon file for the
     * base character is then applied to that body. A 3D pose is computed from the current 2D pose
     * and shared with IK and the polygon body, the 3D frame is shown at time 0, and the history
     * panel is reinitialised.
     */
    public void newTrj() {
        this.resetTracking();
        this.initState();

        // Appending an empty string turns the base character value into a String, which is used in
        // the polygon path.
        String polygon = this.optionParameters.getBaseCharacter()+ "";
        body2DManipulationPanel.bodyClickPanel.getPolygonBody().updatePolygonBody(body,Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + polygon +Environment.defaultPolygonFilename);
        Body2D body2D = body2DManager.getBody2D();
        Body3D body3D = new Body3D();
        Calc3D m_calc3d = new Calc3D(this.body2DManager.getBody());
        m_calc3d.calc3d(body2D,body3D);
        IK.set3D(body3D);
        body2DManipulationPanel.bodyClickPanel.getPolygonBody().set3D(body3D);
        body2DManipulationPanel.bodyClickPanel.getPolygonBody().getFrame3D().update3D(0.0);

        bframe.getKeyFrameHistoryPanel().reinit();
    }

	public void commandDone(CommandEvent ce) {
		// A newly performed command always makes redo unavailable and undo available.
		redoButton.setEnabled(false);
		if(!undoButton.isEnabled())
			undoButton.setEnabled(true);
	}

	public void commandUndone(CommandEvent ce) {
		// Undo turns off only once the click panel has nothing left to undo. Redo always becomes
		// available.
		if(!body2DManipulationPanel.getBodyClickPanel().canUndo())
			undoButton.setEnabled(false);
		if(!redoButton.isEnabled())
			redoButton.setEnabled(true);
	}

	public void commandRedone(CommandEvent ce) {
		// The reverse of commandUndone: redo turns off when nothing is left to redo, and undo
		// turns back on.
		if(!body2DManipulationPanel.getBodyClickPanel().canRedo())
			redoButton.setEnabled(false);
		if(!undoButton.isEnabled())
			undoButton.setEnabled(true);
	}

	public void commandStateReset(CommandEvent ce) {
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
	}

    public ButtonManipulationFrame getBframe() {
        return this.bframe;
    }

    public BodyTrajManipulatePanel getBodyTrajManipulatePanel() {
        return trajPanel;
    }

    public BodyManagerFrame getBodyManagerFrame() {
        return bodyFrame;
    }

    /**
     * Both the keyframe and delete buttons end up enabled exactly when enableF is true. setEnabled
     * is only called when a button's state actually differs from enableF.
     */
    public void enableManipulateKeyFrame(boolean enableF) {
        boolean enabled = true;
        if(enableF) {
            enabled = keyFrameButton.isEnabled();
            if(!enabled) {
                keyFrameButton.setEnabled(enableF);
            }
            enabled = delFrameButton.isEnabled();
            if(!enabled) {
                delFrameButton.setEnabled(enableF);
            }
            return;
        }
        enabled = keyFrameButton.isEnabled();
        if(enabled) {
            keyFrameButton.setEnabled(enableF);
        }
        enabled = delFrameButton.isEnabled();
        if(enabled) {
            delFrameButton.setEnabled(enableF);
        }
    }

    void manualToggleButton_actionPerformed(ActionEvent e) {
    	// Returns early if bframe is missing. The auto-tracking flag is flipped on every call
    	// without checking the toggle's state, so it only stays in step because every path that
    	// clears the s toggle also flips the flag.
    	if(bframe == null) return;
        KeyFrameHistoryPanel kfhp = bframe.getKeyFrameHistoryPanel();
        kfhp.setAutoTrackingMode(!kfhp.isAutoTrackingMode());
        if(m_trackToggleButton.isSelected()) {
            m_trackToggleButton.setSelected(false);
            bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().myMouseInputAdapter.finishManualTracking();
            refMainFrame.hideManualTrackingControlFrame();
        }
    }

    public void setMainFrame(MainFrame mainFrame) {
        refMainFrame = mainFrame;
    }

    /** アニメーションエディタ: 0 がファンクションカーブ、1 がドープシート */
    public class AnimationEditor {
        /**
         * Any value other than 0, such as 1 or -1, brings the dope sheet to the front.
         */
        public void selectEditorPanel(int i) {
            if (i == 0) {
                FunctionCurveFrame.getInstance().toFront();
            } else {
                DopeSheetFrame.getInstance().toFront();
            }
        }
    }

    public AnimationEditor _animationEditor = new AnimationEditor();

    /** 右クリックで選んだ体節（無ければ根）とその子の曲線をアニメーションエディタに出す */
    public void showAnimationEditor() {
        String selected = body2DManipulationPanel.getBodyClickPanel().selectedPopupSegment;
        // With no right-click selection the root segment is used. A name that does not resolve
        // would leave segment null.
        BodySegment segment = selected == null ? body.getRoot() : body.getSegment(selected);
        // The segment is added to both editors. The first flag is true only for a segment with no
        // parent, which is the root.
        segment.addToAnimationEditor(FunctionCurveFrame.getInstance(), segment._parent == null, true);
        segment.addToAnimationEditor(DopeSheetFrame.getInstance(), segment._parent == null, true);
    }

    /**
     * Selecting manual tracking shows its control frame and switches off the s mode, flipping the
     * flag along with it. Deselecting hides the control frame and finishes mouse tracking.
     */
    final void manualTracking_actionPerformed(ActionEvent e)
    {
        if(m_trackToggleButton.isSelected()) {
            refMainFrame.showManualTrackingControlFrame();
            if(s_trackToggleButton.isSelected()) {
                s_trackToggleButton.setSelected(false);
                KeyFrameHistoryPanel kfhp = bframe.getKeyFrameHistoryPanel();
                kfhp.setAutoTrackingMode(!kfhp.isAutoTrackingMode());
            }
        }
        else {
            refMainFrame.hideManualTrackingControlFrame();
            bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().myMouseInputAdapter.finishManualTracking();
        }
    }

    /**
     * JToggleButton.setSelected does not fire action listeners, so these two setters only change
     * how the button looks and none of the handlers above run.
     */
    public void setManualTrackingButton(boolean b) {
        m_trackToggleButton.setSelected(b);
    }

    public void setAutoTrackingButton(boolean b) {
        a_trackToggleButton.setSelected(b);
    }

    public OptionParameters getOptionParameters() {
        return optionParameters;
    }

    /**
     * Components that received the earlier instance in the constructor and in jbInit are not
     * handed the new one here.
     */
    public void setOptionParameters(OptionParameters optionParameters) {
        this.optionParameters = optionParameters;
    }

    /**
     * Parses a file without installing it as the current body, and returns null after logging the
     * message if parsing fails. It reuses the same parser and stream fields as initState.
     */
    public Body readBody(String filename) {
        Body body = null;
        try {
            if(inputStream == null) {
                inputStream = new FileInputStream(filename);
                parser = new BVHParser (inputStream);
            }else{
                inputStream = new FileInputStream(filename);
                parser.ReInit(inputStream);
            }
            body = new Body(parser);
        } catch(Exception e) {
            Logger.log(e.getMessage());
        }
        return body;
    }

    /**
     * Rebuilds the toolbar for the current mode. Normal mode shows every button and puts the work
     * area back in the centre. Extra mode keeps only the trajectory panel with undo and redo, and
     * removes the work area. For any other mode only the toolbar is repainted.
     */
    public void changeNormalExtraMode()
    {
        if(Environment.mode == Environment.NORMAL_MODE) {
            trajPanel.changeNormalExtraMode();
            toolBar.removeAll();
            toolBar.add(trajPanel);

            Dimension d = new Dimension(10, 32);
            toolBar.addSeparator(d);

            toolBar.add(undoButton);
            toolBar.add(redoButton);
            toolBar.addSeparator(d);
            toolBar.add(keyFrameButton);

            toolBar.add(delFrameButton);
            toolBar.add(skipNextButton);
            toolBar.addSeparator(d);

            toolBar.add(leftBodyButton);
            toolBar.add(rightBodyButton);
            toolBar.add(allBodyButton);
            toolBar.addSeparator(d);

            toolBar.add(resizeButton);
            toolBar.addSeparator(d);

            toolBar.add(a_trackToggleButton);
            toolBar.add(m_trackToggleButton);
            toolBar.add(s_trackToggleButton);

            // Adding tempPanel again restores the work area after an extra-mode switch has removed
            // it.
            this.add(tempPanel, BorderLayout.CENTER);
        }
        else if(Environment.mode == Environment.EXTRA_MODE)
        {
            trajPanel.changeNormalExtraMode();
            toolBar.removeAll();
            toolBar.add(trajPanel);

            Dimension d = new Dimension(10, 32);
            toolBar.addSeparator(d);

            toolBar.add(undoButton);
            toolBar.add(redoButton);
            toolBar.addSeparator(d);

            remove(tempPanel);
        }
        toolBar.repaint();
    }

    /**
     * Clears the manual and s tracking modes the same way the auto-tracking handler does, but
     * without starting auto tracking afterwards.
     */
    public void resetTracking() {
        if(this.m_trackToggleButton.isSelected()) {
            this.m_trackToggleButton.setSelected(false);
            bframe.getBodyTrajManipulatePanel().getBody2DCoordinateManager().getBodyClickPanel().myMouseInputAdapter.finishManualTracking();
            refMainFrame.hideManualTrackingControlFrame();
        }
        if(this.s_trackToggleButton.isSelected()) {
            s_trackToggleButton.setSelected(false);
            KeyFrameHistoryPanel kfhp = bframe.getKeyFrameHistoryPanel();
            kfhp.setAutoTrackingMode(!kfhp.isAutoTrackingMode());
        }
    }

    /**
     * When the connection is enabled, any existing connection is cleaned up first. A single new
     * connection is then shared by the body and keyframe proxies, and both proxies are given this
     * panel. Failures are printed and not rethrown.
     */
    public void initializeMaxProxy() {
    	try {
    		if(Environment.enableMaxConnection) {
	    		if(_maxTCPConnection != null) {
	    			_maxTCPConnection.TCPConnectionClean();
	    			_maxTCPConnection = null;
	    		}
				_maxTCPConnection = new MaxTCPConnection();
				maxProxyBody = new MaxProxyBody(null, _maxTCPConnection);
				maxProxyBody.setMainPanel(this);
				maxProxyKeyFrame = new MaxProxyKeyFrame(_maxTCPConnection);
				maxProxyKeyFrame.setMainPanel(this);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    public Body getBody() {
        return this.body;
    }

    public BodyTraj getBodyTraj() {
        return this.trajPanel.getBodyTraj();
    }

    /**
     * Asks for a garbage collection, then redraws the polygon body and moves the history panel to
     * the given time before repainting the frame.
     */
    public void resetView(float imageFrameTime) {
        System.gc();
        this.getBody2DManipulationPanel().getBodyClickPanel().updatePolygonBody();
        this.getBframe().getKeyFrameHistoryPanel().setCurrentFrame(imageFrameTime);
        this.getBframe().repaint();
    }

    public void clean() {
        if(Environment.enableMaxConnection) {
        }
    }

    // Decodes a string XOR-ed with a repeating five-character key.
    private static String zkmToString(String s) {
        // The output has the same length as the input, and running it twice gives back the
        // original text, since XOR with the same key undoes itself.
        char[] in = s.toCharArray();
        int length = in.length;
        int i = 0;
        while (i < length) {
            int key;
            // The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2, so the
            // third key is used, and the cycle repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 81;
                    break;
            }
            in[i] = (char) (in[i] ^ key);
            i++;
        }
        return new String(in);
    }
}
