package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;

import core.SegmentPoint;
import core.SegmentPointTop;

import gui2d.TimeSlider;

import gui3d.SegmentPointTop3D;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Light;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Locale;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.GMatrix;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.Observer;
import lorvovik.OptionParameters;
import lorvovik.PickFreeRotateBehavior;

import util.HelpExplore;
import util.Logger;
import util.Resources;
import util.Utils;

/**
 * 3D表示ウィンドウ.
 */
public class Frame3D extends JFrame implements ItemListener, ActionListener, ComponentListener,
        WindowListener {
    /*
     * ヘルプ
     */
    HelpExplore helpExplore;
    /** メインフレーム */
    private MainFrame refMainFrame = null;

    /*
     * 2D joints routines
     */
    GCanvas3D _canvas;  //3次元上でのModel展開スペース
    /**
     * Off-screen canvas built by getOutputCanvas; each call replaces it with a new canvas of the
     * requested size.
     */
    Canvas3D _aviOutput;    //AVIファイル書き出し用のキャンバス
    /**
     * Body model given to the constructor; it supplies the joint position table, the point and
     * stick shapes, the IK and segment path tables and the mass matrix used throughout the frame.
     */
    PolygonBody _pbody; //Modelのデータが全て入ったもの

    /**
     * Observers registered through addObserver; MouseHandler calls update on each of them, in
     * registration order, when a mouse release ends an interaction that picked a skeleton segment.
     */
    private Vector _observerv = new Vector();

    /*
     * Rotation/Translation behaviors
     */
    GMouseRotate _rotBehavior;
    /**
     * Together with _rotBehavior these move the view platform transform; itemStateChanged switches
     * all three on for camera mode and off for every editing mode.
     */
    GMouseTranslate _transBehavior;
    GMouseZoom _zoomBehavior;
    KeyBehavior _keyBehavior;
    /**
     * Free rotation picking: itemStateChanged switches it on only for an event from _tbFJoint and
     * switches it off after an event from any other toggle.
     */
    PickFreeRotateBehavior _pickFreeRotBehavior;
    /*
     * Pick Rotation/Translation behaviors
     */
    ArrayList _pickRotBehaviorList = new ArrayList();
    /**
     * addBranchGroup appends one pick behaviour to each of these lists per call, and nothing here
     * removes entries, so mode switches, restriction toggles and loadMassMatrix reach the
     * behaviours of every body graph added so far, including groups already detached.
     */
    ArrayList _pickTransBehaviorList = new ArrayList();
    ArrayList _pickTrajBehaviorList = new ArrayList();
    /*
     * UI elements
     */
    CheckboxGroup _cbgControl = new CheckboxGroup();
    CheckboxGroup _cbgView = new CheckboxGroup();
    Checkbox _cbJoint;
    Checkbox _cbCamera;
    Checkbox _cbIK;
    Checkbox _cbTrans;
    Checkbox _cbGTrans;
    Checkbox _cbMotion;
    Checkbox _cbParallel;
    Checkbox _cbPerspective;

    /**
     * _tbgControl makes the six editing-mode toggles exclusive and _tbgView does the same for the
     * two projection toggles; within a ButtonGroup the old button's deselection event is delivered
     * before the new button's selection event, so the new button's branch in itemStateChanged runs
     * last and decides the final state.
     */
    ButtonGroup _tbgControl = new ButtonGroup();
    ButtonGroup _tbgView = new ButtonGroup();
    /**
     * Each toggle overrides getToolTipText, so the text comes from the resource bundle whenever
     * Swing asks for it; the later setToolTipText calls still matter because they register the
     * button with the tooltip manager, but their text is not what gets shown.
     */
    JToggleButton _tbJoint = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("joint");
        }
    };
    JToggleButton _tbCamera = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("camera");
        }
    };
    JToggleButton _tbIK = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("ik");
        }
    };
    JToggleButton _tbTrans = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("trans");
        }
    };
    //	Fourier
    JToggleButton _tbGTrans = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("gtrans");
        }
    };
    /**
     * Mode toggle for the free rotation pick behaviour; like the other mode toggles it is placed
     * in _tbgControl by createToolPanel_up.
     */
    JToggleButton _tbFJoint = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("fjoint");
        }
    };
    JToggleButton _tbParallel = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("parallel_projection");
        }
    };
    JToggleButton _tbPerspective = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("perspective_projection");
        }
    };
    JToggleButton _tbPoint = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("point");
        }
    };
    JToggleButton _tbStick = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("stick");
        }
    };
    JToggleButton _tbAxis = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("Axis_of_3D_plane");
        }
    };
    /**
     * Every toggle and button here uses an off icon as its normal icon and an on icon as its
     * selected or pressed icon, both loaded from files under Environment.LORVOVIK_ICON with names
     * produced by unscramble.
     */
    ImageIcon i_tbAxison = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_tbAxisoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    JToggleButton _tbXY = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("xy_plane");
        }
    };
    ImageIcon i_tbXYon = new ImageIcon(Environment.LORVOVIK_ICON +
                                       unscramble(""));
    ImageIcon i_tbXYoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    JToggleButton _tbXZ = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("xz_plane");
        }
    };
    ImageIcon i_tbXZon = new ImageIcon(Environment.LORVOVIK_ICON +
                                       unscramble(""));
    ImageIcon i_tbXZoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    JToggleButton _tbYZ = new JToggleButton("") {
        public String getToolTipText() {
            return Resources.textBundle.getString("yz_plane");
        }
    };
    ImageIcon i_tbYZon = new ImageIcon(Environment.LORVOVIK_ICON +
                                       unscramble(""));
    ImageIcon i_tbYZoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    /**
     * Display toggles for the per-segment objects in topPoints: local axes, centre of gravity, its
     * trail and the hierarchy view; the constructor starts the two centre-of-gravity toggles
     * selected and the other two cleared.
     */
    JToggleButton _tbLocalAxis = new JToggleButton(unscramble("")) {
        public String getToolTipText() {
            return Resources.textBundle.getString("Local") + " " + Resources.textBundle.getString("axis");
        }
    };
    JToggleButton _tbCoG = new JToggleButton(unscramble("")) {
        public String getToolTipText() {
            return "Global" + " " + Resources.textBundle.getString("axis");
        }
    };
    JToggleButton _tbCoGTrail = new JToggleButton(unscramble("")) {
        public String getToolTipText() {
            return "Global" + " " + Resources.textBundle.getString("trace");
        }
    };
    JToggleButton _tbHierarchy = new JToggleButton(unscramble("")) {
        public String getToolTipText() {
            return Resources.textBundle.getString("hierarchy_axes");
        }
    };

    /*
     * for Quaternion edit matrix
     */
    EditMatrix _em = new EditMatrix(this);

    /*
     * Main panels
     */
    JPanel _controlPanel;
    JPanel _canvasPanel;
    JToolBar _toolPanel_up;
    JToolBar _toolPanel_down;
    /**
     * Created and laid out in the constructor and handed out by getPreviewJToolBar.
     */
    JToolBar _toolPanel_preview;
    Button _setKeyFrameButton;

    /**
     * View preset buttons: actionPerformed replaces the camera transform with a fixed position and
     * orientation for each of them, while the centre button re-aims the camera at the body root
     * instead.
     */
    JButton _origCameraButton = new JButton() {	//default
            public String getToolTipText() {
                return Resources.textBundle.getString("default_view");
            }
        };
    JButton _centerCameraButton = new JButton("") {
            public String getToolTipText() {
                return Resources.textBundle.getString("center_view");
            }
        };

    JButton _frontCameraButton = new JButton() {		//Front
            public String getToolTipText() {
                return Resources.textBundle.getString("front_view");
            }
        };

    JButton _leftCameraButton = new JButton() {	//Left
            public String getToolTipText() {
                return Resources.textBundle.getString("left_view");
            }
        };
    JButton _rightCameraButton = new JButton() {	//Right
            public String getToolTipText() {
                return Resources.textBundle.getString("right_view");
            }
        };
    JButton _topCameraButton = new JButton() {	//top
            public String getToolTipText() {
                return Resources.textBundle.getString("top_view");
            }
        };

    /**
     * Axis restriction toggles for joint rotation; every item event, selection or deselection,
     * calls the matching switch method on every PickRotateBehavior, so moving the choice from X to
     * Y makes one X call followed by one Y call.
     */
    JToggleButton _restrictXButton = new JToggleButton() {  //x restrict
            public String getToolTipText() {
                return Resources.textBundle.getString("x_restriction");
            }
        };
    JToggleButton _restrictYButton = new JToggleButton() {  //y restrict
            public String getToolTipText() {
                return Resources.textBundle.getString("y_restriction");
            }
        };

    JToggleButton _restrictZButton = new JToggleButton() {  //z restrict
            public String getToolTipText() {
                return Resources.textBundle.getString("z_restriction");
            }
        };

    /**
     * Keeps at most one restriction toggle selected; the constructor selects the X toggle at
     * start.
     */
    ButtonGroup _tbgRestrict = new ButtonGroup();

    ImageIcon i_frontCameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                               unscramble(""));
    ImageIcon i_frontCameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                              unscramble(""));
    ImageIcon i_leftCameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                              unscramble(""));
    ImageIcon i_leftCameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                             unscramble(""));
    ImageIcon i_rightCameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                               unscramble(""));
    ImageIcon i_rightCameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                              unscramble(""));
    ImageIcon i_topCameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                             unscramble(""));
    ImageIcon i_topCameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                            unscramble(""));
    ImageIcon i_origCameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                              unscramble(""));
    ImageIcon i_origCameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                             unscramble(""));
    ImageIcon i_centerCameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                                unscramble(""));

    ImageIcon i_centerCameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                               unscramble(""));
    ImageIcon i_paralleloff = new ImageIcon(Environment.LORVOVIK_ICON +
                                            unscramble(""));
    ImageIcon i_parallelon = new ImageIcon(Environment.LORVOVIK_ICON +
                                           unscramble(""));
    ImageIcon i_persoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    ImageIcon i_person = new ImageIcon(Environment.LORVOVIK_ICON +
                                       unscramble(""));
    ImageIcon i_cameraoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    ImageIcon i_cameraon = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_ikoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                      unscramble(""));
    ImageIcon i_ikon = new ImageIcon(Environment.LORVOVIK_ICON +
                                     unscramble(""));
    ImageIcon i_jointoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_jointon = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    ImageIcon i_transoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_transon = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    ImageIcon i_gtransoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    ImageIcon i_gtranson = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_motionoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    ImageIcon i_motionon = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_stickoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_stickon = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    ImageIcon i_pointoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                         unscramble(""));
    ImageIcon i_pointon = new ImageIcon(Environment.LORVOVIK_ICON +
                                        unscramble(""));
    ImageIcon i_xRestrict = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    ImageIcon i_yRestrict = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    ImageIcon i_zRestrict = new ImageIcon(Environment.LORVOVIK_ICON +
                                          unscramble(""));
    ImageIcon i_xRestricton = new ImageIcon(Environment.LORVOVIK_ICON +
                                            unscramble(""));
    ImageIcon i_yRestricton = new ImageIcon(Environment.LORVOVIK_ICON +
                                            unscramble(""));
    ImageIcon i_zRestricton = new ImageIcon(Environment.LORVOVIK_ICON +
                                            unscramble(""));
    //fourier
    ImageIcon i_superjointoff = new ImageIcon(Environment.LORVOVIK_ICON +
                                              unscramble(""));
    ImageIcon i_superjointon = new ImageIcon(Environment.LORVOVIK_ICON +
                                             unscramble(""));

    /*
     * Menus
     */
    JMenu fileMenu, _ikMenu, helpMenu;
    JMenu miscMenu; //miscellaneous

    /**
     * Body display item; its action re-applies all segment display toggles through
     * updateDisplayStatus, and getBodyState reports its check state.
     */
    JCheckBoxMenuItem replBodyMenuItem;			// ボディ表示の切り替え
    /**
     * Kept in step with the local-axis toggle by itemStateChanged and updateDisplayStatus; its own
     * action selects both itself and _tbAxis from the inverse of axisOn.
     */
    JCheckBoxMenuItem axisSwitchMenuItem; 		// ベースの軸を表示
    /**
     * Floor display item; its action shows or hides SimpleFloor according to the item's check
     * state.
     */
    JCheckBoxMenuItem floorMenuItem; 	// 床の表示

    /**
     * Rebuilt together with _ikMenuName and _ikMenuRealName by addBranchGroup; entry i of all
     * three describes the same IK path, with _ikMenuName holding the key into _pbody._ikPathTable.
     */
    JCheckBoxMenuItem[] _ikMenuItem;
    JMenuItem fileMenuItem, helpMenuItem;
    /*
     * 逆運動学計算用変数
     */
    String[] _ikMenuName;
    /**
     * Displayed labels, looked up in the resource bundle with the path name appended to the key;
     * indices match _ikMenuItem.
     */
    String[] _ikMenuRealName;
    /*
     * Sized related variable
     */
    BoundingSphere _bounds;
    /*
     * Behavior Branch
     */
    BranchGroup behaviorBranch;

    /*
     * Background/shapes sub-tree
     */
    Transform3D sceneTransform;
    TransformGroup sceneTransformGroup;

    /**
     * Returns the instance recorded by the constructor, or null before one has been built.
     */
    public static Frame3D getInstance() {
        return self;
    }

    /**
     * Segment display objects, one per top segment; every method that walks or replaces the array
     * does so inside a block locked on the array object that is current when it starts.
     */
    SegmentPointTop3D[] topPoints = new SegmentPointTop3D[0];

    public SegmentPointTop3D[] getTopPoints() {
        return topPoints;
    }

    /**
     * Creates one SegmentPointTop3D for each top segment reported by SegmentPoint, each attached
     * under _sceneBranchGroup; the previous array is replaced without calling destruct on its
     * entries, which is what resetSegmentPoint3D does.
     */
    public void createSegmentPoint3D() {
        synchronized (topPoints) {
            SegmentPointTop[] tops = SegmentPoint.getTopSegments();

            topPoints = new SegmentPointTop3D[tops.length];
            for (int i = 0; i < tops.length; i++)
                topPoints[i] = new SegmentPointTop3D(tops[i], _sceneBranchGroup);
        }
    }

    /**
     * Calls destruct on every current segment object, leaves an empty array so later updates and
     * toggles touch nothing, and requests a repaint.
     */
    public void resetSegmentPoint3D() {
        synchronized (topPoints) {
            for (int i = 0; i < topPoints.length; i++)
                topPoints[i].destruct();
            topPoints = new SegmentPointTop3D[0];
            repaint();
        }
    }

    /**
     * Moves every segment object to time t and repaints; with an empty array only the repaint
     * happens.
     */
    public void update3D(double t) {
        synchronized (topPoints) {
            for (int i = 0; i < topPoints.length; i++)
                topPoints[i].update(t);
            repaint();
        }
    }

    /**
     * Same walk as update3D but calls updateCog, refreshing only the centre-of-gravity display for
     * time t.
     */
    public void update3DCog(double t) {
        synchronized (topPoints) {
            for (int i = 0; i < topPoints.length; i++)
                topPoints[i].updateCog(t);
            repaint();
        }
    }

    /**
     * Stores the main frame, passes it to the key behaviour built in the constructor, and takes
     * the body trajectory panel from the main panel; the character menu, point and stick toggles
     * and movie actions need that panel.
     */
    public void setMainFrame(MainFrame f) {
        refMainFrame = f;
        _keyBehavior.setMainFrame(refMainFrame);
        setBodyTrajManipulatePanel(refMainFrame.getMainPanel().getBodyTrajManipulatePanel());
    }

    /**
     * Play mode flag; while it is set, MouseHandler refuses to start a new segment pick.
     */
    public void setPlayMode(boolean b) {
        this.isPlayMode = b;
    }

    public boolean getPlayMode() {
        return this.isPlayMode;
    }

    /**
     * Observers are held in a Vector without a duplicate check, so adding the same observer twice
     * makes it notified twice per release.
     */
    public void addObserver(Observer observer) {
        _observerv.add(observer);
    }

    /**
     * Passes the value through the canvas to _pbody.setAlpha; the canvas field _alpha is not
     * changed by this call.
     */
    void setAlpha(double a) {
        _canvas.setAlpha(a);
    }

    public BranchGroup getSceneBranchGroup() {
        return (_sceneBranchGroup);
    }

    /**
     * Switch over the three gizmo axis groups; setAxisButton shows all or none of them, and
     * addAxis starts it showing none.
     */
    private Switch axisSwitch = new Switch();
    /**
     * Rotated by _updateAxis so each axis shows the world direction as seen from the current
     * camera.
     */
    private TransformGroup axisx = new TransformGroup();
    private TransformGroup axisy = new TransformGroup();
    private TransformGroup axisz = new TransformGroup();

    private boolean isPlayMode = false;

    /**
     * Distance from the eye to the front clip plane; updateJoints places joint markers 0.1 beyond
     * it, at 0.6, so they sit in front of every body part without being clipped away.
     */
    private static final double __NEAREST__ 		= 0.5;
    /**
     * Scale applied to joint point markers only under parallel projection.
     */
    public  static final double __COEF_PARALLEL__ 	= 6.0;
    private static String urlHelpHtml = unscramble("");

    // キャラクター選択メニュー
    private final int charMenuItemNum = 7;
    /**
     * Maps a localised display name to the character command string passed to changeCharacter;
     * charMenuInit fills it with seven entries.
     */
    private Hashtable charBodyTable = new Hashtable();
    /**
     * Sized by charMenuItemNum; indices follow the enumeration order of charBodyTable, which
     * setCharMenu relies on when it walks the table again.
     */
    private JCheckBoxMenuItem[] charMenuItem = new JCheckBoxMenuItem[charMenuItemNum];
    private JMenu charMenu;

    // カメラ回転の中心
    private TransformGroup centerOfCameraRotate;

    /*
     * Our canvas is going to added to the center of us.
     */
    public Frame3D(PolygonBody _pb1) {
        // Window title taken from the resource bundle.
        super(Resources.textBundle.getString(unscramble("")));

        // The same bundle text is also kept in the static nameOfWindow field.
        nameOfWindow = Resources.textBundle.getString(unscramble(""));

        // Asserts that no other Frame3D has been built, then records this one for getInstance.
        Utils.kassert(self == null);
        self = this;

        //アイコンを設定
        BufferedImage iconImage = null;
        // When the icon file cannot be read the exception is printed and the window keeps its
        // default icon.
        try {
            iconImage = ImageIO.read(new File(Environment.LORVOVIK_ICON + unscramble("")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (iconImage != null)
            this.setIconImage(iconImage);

        _pbody = _pb1;

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        /*
         * Create the control panel
         */
        _canvasPanel = new JPanel();
        _controlPanel = new JPanel();
        _toolPanel_up = new JToolBar();
        _toolPanel_down = new JToolBar();
        Box mainPanel = new Box(BoxLayout.Y_AXIS);

        /*
         * Construct the 3D canvas.
         */
        GraphicsConfiguration config =
                SimpleUniverse.getPreferredConfiguration();

        // The frame is passed both as owner and as the second frame argument; GCanvas3D reads
        // _pbody, _universe and _viewChild through it.
        _canvas = new GCanvas3D(this, config, this);
        _canvasPanel.add(_canvas);
        contentPane.add(_canvasPanel, BorderLayout.CENTER);

        //コントロールパネル
        createToolPanel_up(_toolPanel_up);
        createToolPanel_down(_toolPanel_down);

        mainPanel.add(_toolPanel_up);
        mainPanel.add(_toolPanel_down);

        //プレビューパネル
        _toolPanel_preview = new JToolBar();
        _toolPanel_preview.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));

        contentPane.add(mainPanel, BorderLayout.SOUTH);

        // The universe is bound to the on-screen canvas; the nominal view transform set here is
        // overwritten by updateViewTransformGroup further down.
        _universe = new SimpleUniverse(_canvas);
        _universe.getViewingPlatform().setNominalViewingTransform();

        Viewer viewer = _universe.getViewer();

        // Clip distances are measured from the virtual eye: nothing nearer than 0.5 or farther
        // than 10000 is drawn, which is why joint markers are projected to 0.6.
        viewer.getView().setFrontClipPolicy(View.VIRTUAL_EYE);
        viewer.getView().setFrontClipDistance(__NEAREST__);

        viewer.getView().setBackClipPolicy(View.VIRTUAL_EYE);
        viewer.getView().setBackClipDistance(10000);
        // An explicit screen scale of 0.1 is used in place of one derived from the physical screen
        // size.
        viewer.getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
        viewer.getView().setScreenScale(0.1);

        // Starting camera: 5 units out along +z and 0.3 up, looking toward -z.
        _viewTransform = new Transform3D();
        _viewTransform.setTranslation(new Vector3d(0.0, 0.3, 5.0));
        // createSceneGraph also assigns _bounds, so it must run before any behaviour below
        // receives scheduling bounds.
        _sceneBranchGroup = createSceneGraph();
        // These capabilities let grid planes, segment objects and the floor be added and removed
        // after the group is live.
        _sceneBranchGroup.setCapability(BranchGroup.
                                        ALLOW_DETACH);
        _sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        _sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        _sceneBranchGroup.setCapability(BranchGroup.
                                        ALLOW_CHILDREN_WRITE);
        // orderedGroup receives each new body branch group while live, which needs these child
        // capabilities.
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
        orderedGroup.setCapability(18);

        // Besides positioning the camera, this call assigns _viewTransformGroup from the viewing
        // platform; the camera behaviours below are attached to that group, so this call has to
        // come first.
        updateViewTransformGroup(_viewTransform);

        /*
         * scene group behavior nodes
         */
        centerOfCameraRotate = new TransformGroup();
        // The centre button writes the body root transform into this group after the scene is
        // live, so both capabilities are needed; the rotate and translate behaviours receive it
        // through setTrans.
        centerOfCameraRotate.setCapability(TransformGroup.
                                           ALLOW_TRANSFORM_READ);
        centerOfCameraRotate.setCapability(TransformGroup.
                                           ALLOW_TRANSFORM_WRITE);
        // create the shapes.
        float wireLength = (float) 0.05;

        Appearance app = new Appearance();
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(1.0f, 0.0f, 0.0f));
        app.setColoringAttributes(ca);
        /*
         * Camera rotation
         */
        _rotBehavior = new GMouseRotate();
        // Camera rotation acts on the view platform transform, not on the scene, and starts
        // switched on because camera mode is the initial mode.
        _rotBehavior.setTransformGroup(_viewTransformGroup);
        _sceneBranchGroup.addChild(_rotBehavior);
        _rotBehavior.setSchedulingBounds(_bounds);
        _rotBehavior.switchOn();
        _rotBehavior.setFrame3D(this);
        _rotBehavior.setTrans(centerOfCameraRotate);

        /*
         * mouse camera translation
         */
        _transBehavior = new GMouseTranslate(2);
        // Translation receives the same rotation centre group as the rotate behaviour.
        _transBehavior.setTransformGroup(_viewTransformGroup);
        _sceneBranchGroup.addChild(_transBehavior);
        _transBehavior.setSchedulingBounds(_bounds);
        _transBehavior.switchOn();
        _transBehavior.setFrame3D(this);
        _transBehavior.setTrans(centerOfCameraRotate);

        /*
         * camera zoom
         */
        _zoomBehavior = new GMouseZoom(2);
        // Zoom is the only camera behaviour that is not given the rotation centre group.
        _zoomBehavior.setTransformGroup(_viewTransformGroup);
        _sceneBranchGroup.addChild(_zoomBehavior);
        _zoomBehavior.setSchedulingBounds(_bounds);
        _zoomBehavior.switchOn();
        _zoomBehavior.setFrame3D(this);

        //key camera translation
        _keyBehavior = new KeyBehavior(_viewTransformGroup, this);
        // Key handling moves the same view group; it gets the main frame later through
        // setMainFrame.
        _sceneBranchGroup.addChild(_keyBehavior);
        _keyBehavior.setSchedulingBounds(_bounds);

        /*
         * scene group pick rotation.
         */
        //Fourier
        _pickFreeRotBehavior = new PickFreeRotateBehavior(_canvas,
                _sceneBranchGroup,
                _pbody.
                getGroupSegmentTable());
        // Receives the body's group-to-segment table; its on and off state is controlled by
        // itemStateChanged from then on.
        _pickFreeRotBehavior.setFrame3D(this);
        _sceneBranchGroup.addChild(_pickFreeRotBehavior);
        _pickFreeRotBehavior.setSchedulingBounds(_bounds);
        /*
         * Add a group node as the child node of the TransformGroup _viewTransformGroup
         */
        _viewChild.setCapability(BranchGroup.
                                 ALLOW_LOCAL_TO_VWORLD_READ);
        // _viewChild rides under the view platform transform, so its local-to-world transform is
        // the camera transform; updateJoints reads the eye position from it.
        _viewTransformGroup.addChild(_viewChild);
        /*
         * Create xyz axes
         */
        addAxis();

        /*
         * scene group switch mouse event
         */
        MouseHandler switchHandler =
                new MouseHandler(this, _canvas, _sceneBranchGroup,
                                 _viewTransformGroup);
        // The mouse handler is given _bounds here, but its initialize method replaces that with
        // its own sphere when it becomes live.
        _sceneBranchGroup.addChild(switchHandler);
        switchHandler.setSchedulingBounds(_bounds);
        rootBranchGroup.setCapability(BranchGroup.
                                      ALLOW_CHILDREN_EXTEND);
        // OrderedGroup renders its children in index order: the scene group first, then each body
        // branch group that addBranchGroup appends.
        orderedGroup.addChild(_sceneBranchGroup);
        rootBranchGroup.addChild(orderedGroup);

        // The branch becomes live here; every capability needed for later structural changes has
        // to be set before this call.
        _universe.addBranchGraph(rootBranchGroup);
        _pbody.setRootGroup(orderedGroup);

        helpExplore = new HelpExplore(this, urlHelpHtml);  // Help画面

        /*
         * JMenuBar
         */
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        JMenuBar jmb = new JMenuBar();
        this.setJMenuBar(jmb);

        // ファイル Menu
        fileMenu = new JMenu(Resources.textBundle.getString(unscramble("")));

        fileMenuItem = new JMenuItem(Resources.textBundle.getString(unscramble("")));
        fileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getFile returns null when the dialog is cancelled, in which case nothing is
                // loaded.
                FileDialog fileDialog = new FileDialog(new Frame(), unscramble(""), FileDialog.LOAD);
                fileDialog.show();
                String filePath = fileDialog.
                                  getDirectory() + fileDialog.getFile();
                if (fileDialog.getFile() == null) {
                    return;
                }
                loadMassMatrix(filePath);
            }
        });
        fileMenu.add(fileMenuItem);

        //trial version
        if (Environment.demo) {
            // When Environment.demo is set the load item stays in the menu but is disabled.
            fileMenuItem.setEnabled(false);
        }

        // IK,FK Menu
        _ikMenu = new JMenu(Resources.textBundle.getString(unscramble("")));
        // The IK menu is hidden only when extra features are on and the mode is normal;
        // changeNormalExtraMode later shows or hides it from the mode alone.
        if (Environment.extraON && Environment.mode == Environment.NORMAL_MODE) {
            _ikMenu.setVisible(false);
        } else {
            _ikMenu.setVisible(true);
        }

        //キャラクター選択メニュー
        charMenu = new JMenu(Resources.textBundle.getString(unscramble("")));
        // Must run after charMenu is created, since it adds the items to it.
        this.charMenuInit();

        miscMenu = new JMenu(Resources.textBundle.getString(unscramble("")));
        jmb.add(fileMenu);
        jmb.add(_ikMenu);
        jmb.add(charMenu);
        jmb.add(miscMenu);

        /*
         * ボディの表示及び非表示の切り替え
         */
        replBodyMenuItem = new JCheckBoxMenuItem(Resources.textBundle.getString(unscramble("")));
        replBodyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateDisplayStatus();
            }
        });

        //base axisの追加
        this.axisSwitchMenuItem = new JCheckBoxMenuItem(Resources.textBundle.getString(unscramble("")));
        // Sets both controls from the inverse of axisOn; selecting _tbAxis fires itemStateChanged,
        // which flips axisOn through setAxisButton. With axisOn false, both become selected and
        // the gizmo is shown.
        this.axisSwitchMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                axisSwitchMenuItem.setSelected(!axisOn);
                _tbAxis.setSelected(!axisOn);
            }
        });
        miscMenu.add(replBodyMenuItem);
        miscMenu.add(this.axisSwitchMenuItem);

        this.floorMenuItem = new JCheckBoxMenuItem(Resources.textBundle.getString(unscramble("")));
        // Passes the item's new check state straight to the floor, which repositions itself each
        // time it is shown.
        this.floorMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                simpleFloor.switchFloor(floorMenuItem.isSelected());
            }
        });
        miscMenu.add(this.floorMenuItem);

        helpMenu = new JMenu(Resources.textBundle.getString(unscramble("")));
        helpMenuItem = new JMenuItem(Resources.textBundle.getString(unscramble("")));
        // Shows the help window built from urlHelpHtml above.
        helpMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpExplore.show();
            }
        });
        helpMenu.add(helpMenuItem);

        jmb.add(helpMenu);

        /*
         * control behaviors
         */
        _tbXZ.setSelected(true);
        _tbPerspective.setSelected(true);
        _tbCamera.setSelected(true);
        _tbCoGTrail.setSelected(true);
        _tbCoG.setSelected(true);
        _tbLocalAxis.setSelected(false);
        _tbHierarchy.setSelected(false);
        _restrictXButton.setSelected(true);
        this.addComponentListener(this);
        this.addWindowListener(this);

        // Segment objects are built only after the initial toggle events above.
        createSegmentPoint3D();

        // The floor attaches under the live scene group and stays hidden until the floor menu item
        // selects it.
        this.simpleFloor = new SimpleFloor(this._sceneBranchGroup);
    }

    //character選択のメニューを初期化
    void charMenuInit() {
        //character名テーブルの作成
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));
        // Hashtable key order is not insertion order, so items are created in table order below
        // and then added to charMenu in the order of defaultCharMenuItem.
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));
        charBodyTable.put(Resources.textBundle.getString(unscramble("")), unscramble(""));

        // If two display names were equal the later put would replace the earlier, leaving fewer
        // than seven items and null slots at the end of charMenuItem.
        Enumeration charNameList = charBodyTable.keys();
        int idx = 0;
        ButtonGroup bG = new ButtonGroup();	//Radio buttonのグループ
        while (charNameList.hasMoreElements()) {
            String name = (String) charNameList.nextElement();
            charMenuItem[idx] = new JCheckBoxMenuItem(name, false);
            // The action command carries the table value, which the listener passes to
            // changeCharacter.
            charMenuItem[idx].setActionCommand((String) charBodyTable.get(name));
            charMenuItem[idx].addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        bodyTrajManipulatePanel.changeCharacter(e.getActionCommand()); //キャラクターを変更
                    }
                });
            // The ButtonGroup keeps at most one character item checked.
            bG.add(charMenuItem[idx]);
            ++idx;
        }

        //並び順に従ってcharMenuに加える
        String[] defaultCharMenuItem = {
                                       unscramble(""),
                                       unscramble(""),
                                       unscramble(""),
                                       unscramble(""),
                                       unscramble(""),
                                       unscramble(""),
                                       unscramble("")
                                       };
        // The outer loop fixes the menu order; an item whose command matches none of the defaults
        // is created but never added to the menu.
        for (int i = 0; i < defaultCharMenuItem.length; i++) {
            for (int j = 0; j < idx; j++) {
                if (charMenuItem[j].getActionCommand().equals(defaultCharMenuItem[i]))
                    charMenu.add(charMenuItem[j]);
            }
        }

    }

    //デフォルトのキャラクターをメニューに設定
    public void setCharMenu() {
        // Uses the base character from the option parameters; when they are missing the empty name
        // is passed on instead.
        OptionParameters op = this.bodyTrajManipulatePanel.getMainFrame().getMainPanel().getOptionParameters();
        String charName = "";

        if (op != null)
            charName = op.getBaseCharacter();
        setCharMenu(charName);
    }

    public void setCharMenu(String charName) {
        // Walks charBodyTable in the same enumeration order charMenuInit used, so idx lines up
        // with charMenuItem; each entry whose value equals charName is checked and changeCharacter
        // is called for it.
        Enumeration charNameList = charBodyTable.keys();
        int idx = 0;
        while (charNameList.hasMoreElements()) {
            String name = (String) charNameList.nextElement();
            if (((String) charBodyTable.get(name)).equals(charName)) {
                charMenuItem[idx].setState(true);
                this.bodyTrajManipulatePanel.changeCharacter(charName);
            }
            ++idx;
        }
    }

    /**
     * ボーンの描写の変更
     * @param bodyGroup 新しいボディのBranchGroup
     */
    void updateBranchGroup(BranchGroup bodyGroup) {
        // Swaps the body graph only when the current one is found in bodyBranchGroup at an index
        // above zero; normally it is third, after the pick rotate and pick translate behaviours,
        // at index 2. When it is not found (-1) or sits at index 0, the method returns with
        // nothing changed.
        int idx = -1;

        //update body
        if ((idx = getChildIndex(bodyBranchGroup, _bodyGraph)) <= 0) {
            return;
        }
        // Removing the old graph first leaves the old group holding only its behaviours;
        // addBranchGroup then detaches that group.
        bodyBranchGroup.removeChild(idx);
        addBranchGroup(bodyGroup);
    }

    // BranchGroupをBodySegmentと結合する
    void addBranchGroup(BranchGroup bodyGroup) {
        Transform3D t = new Transform3D();
        // Set initial viewing position
        t.setTranslation(new Vector3d(0.0, 0.0, 0.0));

        /*
         * create the visual shape
         */
        // set the BranchGroup to the _bodyGraph
        _bodyGraph = bodyGroup;
        // Detach and child capabilities are set before the graph goes live inside the new branch
        // group.
        _bodyGraph.setCapability(BranchGroup.
                                 ALLOW_DETACH);
        _bodyGraph.setCapability(BranchGroup.
                                 ALLOW_CHILDREN_EXTEND);
        _bodyGraph.setCapability(BranchGroup.
                                 ALLOW_CHILDREN_WRITE);
        _bodyGraph.setCapability(BranchGroup.
                                 ALLOW_CHILDREN_READ);
        // Create the material
        Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f blueColor = new Color3f(0.1f, 0.1f, 0.9f);

        Material mat = new Material(blueColor, black,
                                    blueColor,
                                    white, 100.0f);
        Appearance app = new Appearance();
        mat.setLightingEnable(true);
        app.setMaterial(mat);
        /*
         * Mouse Rotation Behavior
         */
        BranchGroup oldBodyBranchGroup = bodyBranchGroup;
        // A fresh branch group per body holds a pick rotate behaviour, a pick translate behaviour
        // and the body graph, in that order, and replaces the previous group in orderedGroup.
        bodyBranchGroup = new BranchGroup();
        bodyBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        bodyBranchGroup.setCapability(BranchGroup.
                                      ALLOW_CHILDREN_EXTEND);
        bodyBranchGroup.setCapability(BranchGroup.
                                      ALLOW_CHILDREN_READ);
        bodyBranchGroup.setCapability(BranchGroup.
                                      ALLOW_CHILDREN_WRITE);

        // Both pick behaviours start switched off; the mode check at the end of the method
        // switches on whichever the current toggle asks for.
        PickRotateBehavior pickRotBehavior = new PickRotateBehavior(_canvas,
                bodyBranchGroup,
                _viewTransformGroup,
                _pbody.
                getGroupSegmentTable());
        pickRotBehavior.setFrame3D(this);
        pickRotBehavior.setSchedulingBounds(_bounds);
        pickRotBehavior.switchOff();
        bodyBranchGroup.addChild(pickRotBehavior);
        _pickRotBehaviorList.add(pickRotBehavior);

        /*
         * mouse Body Translation Behavior
         */
        PickTranslateBehavior pickTransBehavior =
                new PickTranslateBehavior(_canvas, bodyBranchGroup,
                                          _viewTransformGroup);
        pickTransBehavior.setFrame3D(this);
        pickTransBehavior.setSchedulingBounds(_bounds);
        pickTransBehavior.switchOff();
        bodyBranchGroup.addChild(pickTransBehavior);
        _pickTransBehaviorList.add(pickTransBehavior);

        // the body and its pick behaviours go into the live scene
        bodyBranchGroup.addChild(_bodyGraph);
        // The old group is detached only after the new one is fully built, and before the new one
        // is appended to the live orderedGroup.
        if (oldBodyBranchGroup != null) {
            oldBodyBranchGroup.detach();
        }
        orderedGroup.addChild(bodyBranchGroup);

        /*
         * 逆運動学計算メニューの部分
         */
        Enumeration enu = _pbody._ikPathTable.keys();
        // Old IK items are taken off the menu and unhooked from this listener before the arrays
        // are replaced, so stale items no longer fire itemStateChanged.
        if (_ikMenuItem != null)
            for (int i = 0, len = _ikMenuItem.length; i < len; ++i) {
                _ikMenu.remove(_ikMenuItem[i]);
                _ikMenuItem[i].removeItemListener(this);
                _ikMenuItem[i] = null;
            }
        if (_ikMenuName != null)
            for (int i = 0, len = _ikMenuName.length; i < len; ++i)
                _ikMenuName[i] = null;
        if (_ikMenuRealName != null)
            for (int i = 0, len = _ikMenuRealName.length; i < len; ++i)
                _ikMenuRealName[i] = null;
        // 逆運動学計算メニュー
        _ikMenuItem = new JCheckBoxMenuItem[_pbody._ikPathTable.size()];
        _ikMenuName = new String[_pbody._ikPathTable.size()];
        _ikMenuRealName = new String[_pbody._ikPathTable.size()];

        // enu was taken from the table before the loop; each IK path gets a new Locale on
        // _universe, and its label is looked up in the bundle by a key prefix plus the path name.
        for (int i = 0; enu.hasMoreElements(); ++i) {
            String name = (String) enu.nextElement();
            ((SceneGraphPath) _pbody._ikPathTable.get(name)).setLocale(new Locale(_universe));
            //逆運動学フラグを示すテーブル
            _ikMenuRealName[i] = new String(Resources.textBundle.getString(unscramble("") + name));
            _ikMenuItem[i] =
                    new JCheckBoxMenuItem(_ikMenuRealName[i], false);
            _ikMenuName[i] = new String(name);
            _ikMenuItem[i].addItemListener(this);
            _ikMenu.add(_ikMenuItem[i]);
        }
        // PathのSceneGraphPathに対して
        for (enu = _pbody._pathTable.keys(); enu.hasMoreElements(); ) {
            // Every segment path also gets a new Locale on _universe.
            String segName = (String) enu.nextElement();

            ((SceneGraphPath) _pbody._pathTable.get(segName)).setLocale(new Locale(_universe));
        }
        // 現在の状態に合わせてbehaviorを設定
        if (_tbTrans.isSelected()) {
            // The new behaviours follow the current mode: translate mode turns translation on with
            // z translation off, global translate adds z translation, IK mode keeps the behaviour
            // on with translation off, and joint mode enables rotation instead. The mode toggles
            // are exclusive, so at most one block runs; in camera or free-joint mode both stay
            // off.
            pickTransBehavior.switchOn();
            pickTransBehavior.translationOn();
            pickTransBehavior.ztranslationOff();
        }
        if (_tbGTrans.isSelected()) {
            pickTransBehavior.switchOn();
            pickTransBehavior.translationOn();
            pickTransBehavior.ztranslationOn();

        }
        if (_tbIK.isSelected()) { // 逆運動学計算
            pickTransBehavior.switchOn();
            pickTransBehavior.translationOff();
            pickTransBehavior.ztranslationOff();
        }
        if (_tbJoint.isSelected()) { // Joint角

            pickRotBehavior.switchOn();

            pickTransBehavior.switchOff();
            pickTransBehavior.ztranslationOff();

        }
    }

    private void createToolPanel_up(JToolBar _tbp) {

        // Lays out the upper toolbar: view preset buttons, the six mode toggles, the three
        // restriction toggles, then the point and stick toggles, separated by gaps; listeners are
        // attached here, before the constructor's initial setSelected calls.
        _tbp.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));

        // Camera buttons report through actionPerformed; the toggles below report through
        // itemStateChanged.
        _frontCameraButton.addActionListener(this);

        _leftCameraButton.addActionListener(this);

        _rightCameraButton.addActionListener(this);
        _topCameraButton.addActionListener(this);

        _restrictXButton.addItemListener(this);
        _restrictYButton.addItemListener(this);
        _restrictZButton.addItemListener(this);

        // Restriction toggles show a different icon while selected; all controls in this toolbar
        // share a 32 by 32 size.
        _restrictXButton.setIcon(i_xRestrict);
        _restrictXButton.setSelectedIcon(i_xRestricton);
        _restrictXButton.setPreferredSize(new Dimension(32, 32));
        _restrictXButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _restrictYButton.setIcon(i_yRestrict);
        _restrictYButton.setSelectedIcon(i_yRestricton);
        _restrictYButton.setPreferredSize(new Dimension(32, 32));
        _restrictYButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _restrictZButton.setIcon(i_zRestrict);
        _restrictZButton.setSelectedIcon(i_zRestricton);
        _restrictZButton.setPreferredSize(new Dimension(32, 32));
        _restrictZButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _frontCameraButton.setIcon(i_frontCameraoff);
        _frontCameraButton.setPressedIcon(i_frontCameraon);
        _frontCameraButton.setPreferredSize(new Dimension(32, 32));
        _frontCameraButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _leftCameraButton.setIcon(i_leftCameraoff);
        _leftCameraButton.setPressedIcon(i_leftCameraon);
        _leftCameraButton.setPreferredSize(new Dimension(32, 32));
        _leftCameraButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _rightCameraButton.setIcon(i_rightCameraoff);
        _rightCameraButton.setPressedIcon(i_rightCameraon);
        _rightCameraButton.setPreferredSize(new Dimension(32, 32));
        _rightCameraButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _topCameraButton.setIcon(i_topCameraoff);
        _topCameraButton.setPressedIcon(i_topCameraon);
        _topCameraButton.setPreferredSize(new Dimension(32, 32));
        _topCameraButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        _centerCameraButton.addActionListener(this);
        _centerCameraButton.setIcon(i_centerCameraoff);
        _centerCameraButton.setPressedIcon(i_centerCameraon);
        _centerCameraButton.setPreferredSize(new Dimension(32, 32));
        _centerCameraButton.setToolTipText(Resources.textBundle.getString(unscramble("")));

        // Width and height of each separator between toolbar groups.
        Dimension dim = new Dimension(10, 32);
        _tbp.add(_frontCameraButton);
        _tbp.add(_leftCameraButton);
        _tbp.add(_rightCameraButton);
        _tbp.add(_topCameraButton);
        _tbp.add(_centerCameraButton);

        // 点・骨格線の表示切り替え
        _tbPoint.addItemListener(this);
        _tbStick.addItemListener(this);

        _tbPoint.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbStick.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbPoint.setIcon(i_pointoff);
        _tbPoint.setSelectedIcon(i_pointon);
        _tbPoint.setPreferredSize(new Dimension(32, 32));
        _tbStick.setIcon(i_stickoff);
        _tbStick.setSelectedIcon(i_stickon);
        _tbStick.setPreferredSize(new Dimension(32, 32));

        // Camera,Joint,IK,Trans,...
        _tbCamera.addItemListener(this);
        _tbJoint.addItemListener(this);
        _tbIK.addItemListener(this);
        _tbTrans.addItemListener(this);
        _tbGTrans.addItemListener(this);

        //fourier
        _tbFJoint.addItemListener(this);

        // Adding the mode toggles to _tbgControl makes them exclusive; _tbFJoint joins the same
        // group.
        _tbgControl.add(_tbCamera);
        _tbgControl.add(_tbJoint);
        _tbgControl.add(_tbIK);
        _tbgControl.add(_tbTrans);
        _tbgControl.add(_tbGTrans);

        _tbgControl.add(_tbFJoint);

        _tbCamera.setIcon(i_cameraoff);
        _tbCamera.setSelectedIcon(i_cameraon);
        _tbCamera.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbCamera.setPreferredSize(new Dimension(32, 32));
        _tbJoint.setIcon(i_jointoff);
        _tbJoint.setSelectedIcon(i_jointon);
        _tbJoint.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbJoint.setPreferredSize(new Dimension(32, 32));
        _tbIK.setIcon(i_ikoff);
        _tbIK.setSelectedIcon(i_ikon);
        _tbIK.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbIK.setPreferredSize(new Dimension(32, 32));
        _tbTrans.setIcon(i_transoff);
        _tbTrans.setSelectedIcon(i_transon);
        _tbTrans.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbTrans.setPreferredSize(new Dimension(32, 32));
        _tbGTrans.setIcon(i_gtransoff);
        _tbGTrans.setSelectedIcon(i_gtranson);
        _tbGTrans.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbGTrans.setPreferredSize(new Dimension(32, 32));

        //fourier
        _tbFJoint.setIcon(i_superjointoff);
        _tbFJoint.setSelectedIcon(i_superjointon);
        _tbFJoint.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbFJoint.setPreferredSize(new Dimension(32, 32));

        _tbp.addSeparator(dim);
        _tbp.add(_tbCamera);
        _tbp.add(_tbJoint);
        _tbp.add(_tbIK);
        _tbp.add(_tbTrans);
        _tbp.add(_tbGTrans);
        _tbp.add(_tbFJoint);
        _tbp.addSeparator(dim);
        _tbgRestrict.add(_restrictXButton);
        _tbgRestrict.add(_restrictYButton);
        _tbgRestrict.add(_restrictZButton);
        _tbp.add(_restrictXButton);
        _tbp.add(_restrictYButton);
        _tbp.add(_restrictZButton);
        _tbp.addSeparator(dim);
        _tbp.add(_tbPoint);
        _tbp.add(_tbStick);

        // Same visibility rule as the IK menu: these controls are hidden only with extra features
        // on in normal mode.
        if (Environment.extraON && Environment.mode == Environment.NORMAL_MODE) {
            _tbIK.setVisible(false);
            _tbFJoint.setVisible(false);
            _tbJoint.setVisible(false);
            _restrictXButton.setVisible(false);
            _restrictYButton.setVisible(false);
            _restrictZButton.setVisible(false);
        } else {
            _tbIK.setVisible(true);
            _tbFJoint.setVisible(true);
            _tbJoint.setVisible(true);
            _restrictXButton.setVisible(true);
            _restrictYButton.setVisible(true);
            _restrictZButton.setVisible(true);

        }

    }

    private void createToolPanel_down(JToolBar _tbp) {
        // Lays out the lower toolbar: projection toggles, grid-plane toggles, then the gizmo and
        // segment display toggles; only the projection toggles are in a ButtonGroup, the rest
        // toggle independently.
        _tbp.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));

        _tbParallel.addItemListener(this);
        _tbPerspective.addItemListener(this);

        _tbParallel.setIcon(i_paralleloff);
        _tbParallel.setSelectedIcon(i_parallelon);
        _tbParallel.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbParallel.setPreferredSize(new Dimension(32, 32));
        _tbPerspective.setIcon(i_persoff);
        _tbPerspective.setSelectedIcon(i_person);
        _tbPerspective.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbPerspective.setPreferredSize(new Dimension(32, 32));

        _tbgView.add(_tbParallel);
        _tbgView.add(_tbPerspective);
        Dimension dim = new Dimension(10, 32);
        _tbp.add(_tbParallel);
        _tbp.add(_tbPerspective);

        // 平面表示
        _tbXY.addItemListener(this);
        _tbXZ.addItemListener(this);
        _tbYZ.addItemListener(this);

        //axis
        _tbAxis.addItemListener(this);
        _tbCoG.addItemListener(this);
        _tbCoGTrail.addItemListener(this);
        _tbLocalAxis.addItemListener(this);
        _tbHierarchy.addItemListener(this);

        _tbAxis.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbAxis.setIcon(i_tbAxisoff);
        _tbAxis.setSelectedIcon(i_tbAxison);
        _tbAxis.setPreferredSize(new Dimension(32, 32));
        _tbXY.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbXY.setIcon(i_tbXYoff);
        _tbXY.setSelectedIcon(i_tbXYon);
        _tbXY.setPreferredSize(new Dimension(32, 32));
        _tbXZ.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbXZ.setIcon(i_tbXZoff);
        _tbXZ.setSelectedIcon(i_tbXZon);
        _tbXZ.setPreferredSize(new Dimension(32, 32));
        _tbYZ.setToolTipText(Resources.textBundle.getString(unscramble("")));
        _tbYZ.setIcon(i_tbYZoff);
        _tbYZ.setSelectedIcon(i_tbYZon);
        _tbYZ.setPreferredSize(new Dimension(32, 32));
        // Only registers these toggles with the tooltip manager; the overridden getToolTipText
        // supplies the shown text.
        _tbLocalAxis.setToolTipText(unscramble(""));
        _tbCoG.setToolTipText(unscramble(""));
        _tbCoGTrail.setToolTipText(unscramble(""));
        _tbHierarchy.setToolTipText(unscramble(""));

        _tbp.addSeparator(dim);

        _tbp.add(_tbXY);
        _tbp.add(_tbXZ);
        _tbp.add(_tbYZ);
        _tbp.addSeparator(dim);
        _tbp.add(_tbAxis);
        _tbp.add(_tbLocalAxis);
        _tbp.add(_tbCoG);
        _tbp.add(_tbCoGTrail);
        _tbp.add(_tbHierarchy);
        _tbp.addSeparator(dim);

    }

    public JToolBar getJToolBar() {
        return _toolPanel_down;
    }

    public JToolBar getPreviewJToolBar() {
        return _toolPanel_preview;
    }

    /**
     * トグルボタンの状態変化に応じてモードや表示を切り替える．
     */
    public synchronized void itemStateChanged(ItemEvent e) {
        // Only the source matters here; the event's selected or deselected state is never read, so
        // each branch runs on both kinds of event.
        Object cb = e.getSource();
        e.getItemSelectable();

        // Any source other than the three translate-style modes leaves the point and stick toggles
        // enabled; those three leave the enabled state as it is.
        if (cb != _tbTrans && cb != _tbIK && cb != _tbGTrans) {
            _tbStick.setEnabled(true);
            _tbPoint.setEnabled(true);
        }
        // Camera mode: camera behaviours on, every pick translate and pick rotate behaviour off.
        if (cb == _tbCamera) {
            Logger.log(unscramble(""));
            _rotBehavior.switchOn();
            _transBehavior.switchOn();
            _zoomBehavior.switchOn();
            for (int i = 0; i < _pickTransBehaviorList.size(); ++i)
                (
                        (PickTranslateBehavior) _pickTransBehaviorList.get(i)).switchOff();
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ((PickRotateBehavior) _pickRotBehaviorList.get(i)).switchOff();

        } else if (cb == _tbTrans) {

            // Translate mode: camera behaviours off, every pick translate behaviour on with
            // translation on and z translation off, rotation picking off.
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for (int i = 0; i < _pickTransBehaviorList.size(); ++i) {
                PickTranslateBehavior ptb = (PickTranslateBehavior)
                                            _pickTransBehaviorList.get(i);
                ptb.switchOn();
                ptb.translationOn();
                ptb.ztranslationOff();
            }
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ((PickRotateBehavior) _pickRotBehaviorList.get(i)).switchOff();
        } else if (cb == _tbGTrans) {

            // Global translate mode differs from translate mode only in switching z translation
            // on.
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for (int i = 0; i < _pickTransBehaviorList.size(); ++i) {
                PickTranslateBehavior ptb = (PickTranslateBehavior)
                                            _pickTransBehaviorList.get(i);
                ptb.switchOn();
                ptb.translationOn();
                ptb.ztranslationOn();
            }
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ((PickRotateBehavior) _pickRotBehaviorList.get(i)).switchOff();

        } else if (cb == _tbIK) {
            Logger.log(unscramble(""));

            // IK mode keeps the pick translate behaviours running with motion mode and both
            // translation kinds off; MouseHandler supplies the IK targets on each press.
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for (int i = 0; i < _pickTransBehaviorList.size(); ++i) {
                PickTranslateBehavior ptb = (PickTranslateBehavior)
                                            _pickTransBehaviorList.get(i);
                ptb.switchOn();
                ptb.motionModeOff();
                ptb.translationOff();
                ptb.ztranslationOff();
            }
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ((PickRotateBehavior) _pickRotBehaviorList.get(i)).switchOff();

        } else if (cb == _tbJoint) {
            Logger.log(unscramble(""));

            // Joint mode: pick rotate behaviours on, pick translate behaviours off.
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for (int i = 0; i < _pickTransBehaviorList.size(); ++i)
                ((PickTranslateBehavior) _pickTransBehaviorList.get(i)).
                        switchOff();
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ((PickRotateBehavior) _pickRotBehaviorList.get(i)).switchOn();
        }

        //fourier
        else if (cb == _tbFJoint) {
            // Free joint mode turns everything else off; it is the only branch that switches
            // _pickFreeRotBehavior on.
            _pickFreeRotBehavior.switchOn();
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for (int i = 0; i < _pickTransBehaviorList.size(); ++i)
                ((PickTranslateBehavior) _pickTransBehaviorList.get(i)).
                        switchOff();
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ((PickRotateBehavior) _pickRotBehaviorList.get(i)).switchOff();
        } else if (cb == _tbParallel) {
            // After changing the projection the current platform transform is read back and
            // rewritten, so the joint markers are re-projected with the method for the new policy.
            _universe.getViewer().getView().setProjectionPolicy(
                    View.PARALLEL_PROJECTION);
            _universe.getViewingPlatform().getViewPlatformTransform().getTransform(
                    _viewTransform);
            updateViewTransformGroup(_viewTransform);
        } else if (cb == _tbPerspective) {
            _universe.getViewer().getView().setProjectionPolicy(
                    View.PERSPECTIVE_PROJECTION);
            _universe.getViewingPlatform().getViewPlatformTransform().getTransform(
                    _viewTransform);
            updateViewTransformGroup(_viewTransform);
        }
        //点・骨格線の表示切り替え
        else if (cb == _tbPoint) {
            // The flag is flipped rather than read from the button, so it stays in step as long as
            // every click delivers one event; the body and the trajectory panel receive the same
            // value.
            this.pointOn = !this.pointOn;
            _pbody.setPointState(this.pointOn);
            this.bodyTrajManipulatePanel.setPointState(this.pointOn);
        } else if (cb == _tbStick) {
            this.stickOn = !this.stickOn;
            _pbody.setLineState(this.stickOn);
            this.bodyTrajManipulatePanel.setLineState(this.stickOn);
        } else if (cb == _tbXY) {
            // Each plane toggle adds its grid branch when absent and removes it when present,
            // whatever the button state.
            int i;

            if ((i = getChildIndex(_sceneBranchGroup, XYPlane)) < 0)
                _sceneBranchGroup.addChild(XYPlane);
            else
                _sceneBranchGroup.removeChild(i);
        } else if (cb == _tbXZ) {
            int i;

            if ((i = getChildIndex(_sceneBranchGroup, XZPlane)) < 0)
                _sceneBranchGroup.addChild(XZPlane);
            else
                _sceneBranchGroup.removeChild(i);
        } else if (cb == _tbYZ) {
            int i;

            if ((i = getChildIndex(_sceneBranchGroup, YZPlane)) < 0)
                _sceneBranchGroup.addChild(YZPlane);
            else
                _sceneBranchGroup.removeChild(i);
            // 軸の表示
        } else if (cb == _tbAxis) {
            // Flips axisOn and shows or hides the gizmo; the base-axis menu item is not updated
            // here.
            this.setAxisButton(!this.axisOn);
        } else if (cb == _tbCoG) {
            // Applies the toggle's current state to every segment object currently in topPoints.
            for (int i = 0; i < topPoints.length; ++i) {
                if (_tbCoG.isSelected()) {
                    topPoints[i].cogOn();
                } else {
                    topPoints[i].cogOff();
                }
            }
        } else if (cb == _tbCoGTrail) {
            for (int i = 0; i < topPoints.length; ++i) {
                if (_tbCoGTrail.isSelected()) {
                    topPoints[i].cogTrailOn();
                } else {
                    topPoints[i].cogTrailOff();
                }
            }
        } else if (cb == _tbLocalAxis) {
            if (_tbLocalAxis.isSelected()) {
                for (int i = 0; i < topPoints.length; ++i) {
                    topPoints[i].showAxises();
                }
            } else {
                for (int i = 0; i < topPoints.length; ++i) {
                    topPoints[i].hideAxises();
                }
            }
            // Keeps the base-axis menu item checked exactly when local axes are shown.
            this.axisSwitchMenuItem.setSelected(_tbLocalAxis.isSelected());
        } else if (cb == _tbHierarchy) {
            if (_tbHierarchy.isSelected()) {
                for (int i = 0; i < topPoints.length; ++i) {
                    topPoints[i].showHierarchies();
                }
            } else {
                for (int i = 0; i < topPoints.length; ++i) {
                    topPoints[i].hideHierarchies();
                }
            }
        } else if (cb == _restrictXButton) {
            // Each restriction event reaches every pick rotate behaviour in the list, including
            // those of detached body groups.
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ( (PickRotateBehavior) _pickRotBehaviorList.get(i)).
                        switchXRestrict();

        } else if (cb == _restrictYButton) {
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ( (PickRotateBehavior) _pickRotBehaviorList.get(i)).
                        switchYRestrict();

        } else if (cb == _restrictZButton) {
            for (int i = 0; i < _pickRotBehaviorList.size(); ++i)
                ( (PickRotateBehavior) _pickRotBehaviorList.get(i)).
                        switchZRestrict();

        }
        //fourier
        if (cb != _tbFJoint) {
            // Any event not from the free-joint toggle turns free rotation off, including events
            // from display and plane toggles.
            _pickFreeRotBehavior.switchOff();
        }

    }

    public void saveMovie_actionPerformed(ActionEvent e) {
        bodyTrajManipulatePanel.saveMovie_actionPerformed(e);
    }

    /**
     * ボタン操作を処理する．
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // The source drives the camera chain below; the action command drives the mass-matrix
        // chain first, and both chains are checked for every event.
        Object evt = e.getSource();

        // Mass-matrix commands: show the matrix in the edit window, load it from a chosen file,
        // save it to a chosen file, or recompute it from the canvas alpha.
        if (e.getActionCommand() == unscramble("")) {
            // The matrix is written to a file first, and the edit window reads it back from that
            // file before building and drawing it.
            _pbody.saveMassMatrix(unscramble(""));
            _em.readFile(unscramble(""));
            _em.setVisible(true);
            _em.makeMatrix();
            _em.drawMatrix();
        } else if (e.getActionCommand() == unscramble("")) {

            FileDialog fileDialog = new FileDialog(new Frame(), unscramble(""), FileDialog.LOAD);
            fileDialog.show();
            String filePath = fileDialog.getDirectory() +
                              fileDialog.getFile();
            if (filePath == null)
                return;
            loadMassMatrix(filePath);
        }
        else if (e.getActionCommand() == unscramble("")) {
            FileDialog fileDialog = new FileDialog(new Frame(), unscramble(""), FileDialog.SAVE);
            fileDialog.show();
            String filePath = fileDialog.getDirectory() +
                              fileDialog.getFile();
            if (filePath == null)
                return;
            _pbody.saveMassMatrix(filePath);

        }
        else if (e.getActionCommand() == unscramble("")) {
            _pbody.calcMassMatrix(_canvas._alpha);
        }



        if (evt == _origCameraButton) {

            _viewTransform = new Transform3D();
            // Set initial viewing position
            _viewTransform.setTranslation(new Vector3d(0.0, 0.0, 5.0));
            updateViewTransformGroup(_viewTransform);

        } else if (evt == _frontCameraButton) {

            // Front view: no rotation, eye 5 units out on +z looking toward -z at the origin.
            _viewTransform = new Transform3D();
            // Set initial viewing position
            _viewTransform.setTranslation(new Vector3d(0.0, 0.0, 5.0));
            updateViewTransformGroup(_viewTransform);

        } else if (evt == _leftCameraButton) {
            // rotY replaces the whole transform, so the translation has to be set after it.
            // Rotating the view direction (0,0,-1) by -90 degrees about y gives (1,0,0), so the
            // camera at (-5,0,0) looks along +x at the origin.
            _viewTransform = new Transform3D();
            // Set initial viewing position
            _viewTransform.rotY( -Math.PI / 2.0);
            _viewTransform.setTranslation(new Vector3d( -5.0, 0.0, 0.0));
            updateViewTransformGroup(_viewTransform);
        } else if (evt == _rightCameraButton) {

            // The +90 degree turn gives the view direction (-1,0,0), looking from (5,0,0) back at
            // the origin.
            _viewTransform = new Transform3D();
            // Set initial viewing position
            _viewTransform.rotY(Math.PI / 2.0);
            _viewTransform.setTranslation(new Vector3d(5.0, 0.0, 0.0));
            updateViewTransformGroup(_viewTransform);

        } else if (evt == _topCameraButton) {

            // rotX of -90 degrees turns (0,0,-1) into (0,-1,0), so the camera at (0,5,0) looks
            // straight down.
            _viewTransform = new Transform3D();
            // Set initial viewing position
            _viewTransform.rotX( -Math.PI / 2.0);
            _viewTransform.setTranslation(new Vector3d(0.0, 5.0, 0.0));
            updateViewTransformGroup(_viewTransform);

        } else if (evt == _centerCameraButton) {
            // Centre view keeps the camera orientation and its distance to the body root but moves
            // the camera onto the root's line of sight; it returns without change when the body
            // graph has no children or its first child is not a TransformGroup.
            _viewTransform = new Transform3D();
            _viewTransformGroup = _universe.getViewingPlatform().
                                  getViewPlatformTransform();
            Node child;
            child = _bodyGraph;
            if ( ( (Group) child).numChildren() == 0)
                return;
            child = ( (Group) _bodyGraph).getChild(0);
            if (! (child instanceof TransformGroup))
                return;
            TransformGroup tg = (TransformGroup) child;
            Transform3D rootLocalT = new Transform3D();
            // The root position comes from the local transform of the body graph's first
            // TransformGroup.
            tg.getTransform(rootLocalT);

            //ビューポイントの取得
            Transform3D viewT = new Transform3D();
            _viewTransformGroup.getTransform(viewT);
            Matrix3d mr2, mr3;
            mr2 = new Matrix3d();
            mr3 = new Matrix3d();
            Matrix3d id = new Matrix3d();
            Vector3d t, rt;
            t = new Vector3d();
            rt = new Vector3d();
            Transform3D tnew = new Transform3D();

            // mr3 receives the camera rotation and t the camera position.
            viewT.get(mr3, t); //カメラの向きを取得
            rootLocalT.get(rt); //Root位置を取得

            // tnew becomes translate(root) times rotate(mr3): the current orientation placed at
            // the root.
            id.setIdentity(); //カメラの並進を排除
            viewT.set(id);
            viewT.setTranslation(rt);
            tnew.set(id);
            tnew.setRotation(mr3);
            tnew.mul(viewT, tnew);

            viewT.set(id);
            // t becomes the vector from the root to the camera; only its length d is used.
            t.sub(t, rt);

            viewT.set(t);
            // Transform3D.set with a vector makes a pure translation, and setTranslation then
            // replaces it with an offset of length d along the camera's own z axis.
            viewT.setTranslation(new Vector3d(0.0, 0.0, t.length()));
            // tnew = translate(root) × rotate × translate(0,0,d) puts the eye d units behind the
            // root on its view axis. Example: camera at (0,0.3,5) with no rotation and root at
            // (0,1,0) give d = |(0,-0.7,5)|, about 5.05, so the eye moves to (0,1,5.05) looking
            // along -z at the root.
            tnew.mul(tnew, viewT);

            updateViewTransformGroup(tnew);

            // The rotation centre group given to the camera behaviours is moved to the root as
            // well.
            centerOfCameraRotate.setTransform(rootLocalT);
        }
    }

    /**
     * @param filePath ファイルパス
     */
    void loadMassMatrix(String filePath) {
        // Loads the matrix into the body and hands its table to every pick translate behaviour
        // that exists now; behaviours created by later addBranchGroup calls do not receive it
        // here.
        Logger.log(unscramble("") + filePath);
        _pbody.loadMassMatrix(filePath);
        Hashtable ht = _pbody.getMassMatrixTable();
        for (int i = 0; i < _pickTransBehaviorList.size(); ++i) {
            ( (PickTranslateBehavior) _pickTransBehaviorList.get(i)).
                    setMassMatrix(ht);
        }

    }

    /**
     * BranchGroup を構築して返す．
     * @return BranchGroup root
     */
    public BranchGroup createSceneGraph() {
        // Builds the lit background branch that becomes _sceneBranchGroup and assigns _bounds, a
        // sphere of radius 100000 at the origin used as scheduling and influence bounds across the
        // frame.
        Color3f light1Color = new Color3f(0.1f, 0.7f, 0.9f);
        Color3f light2Color = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f ambientColor = new Color3f(0.2f, 0.2f, 0.2f);
        // Create the root of the branch graph
        BranchGroup root = new BranchGroup();
        _bounds =
                new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);

        // Grey background, applied within _bounds.
        _bgNode = new Background();
        _bgNode.setCapability(15);
        _bgNode.setApplicationBounds(_bounds);
        _bgNode.setColor(new Color3f(0.3f, 0.3f, 0.3f)); // 背景色
        root.addChild(_bgNode);

        // The two light TransformGroups carry the light positions but receive no children here;
        // the lights themselves are added directly to root.
        lightTransform1 = new Transform3D();
        lightTransform2 = new Transform3D();

        Vector3d lightLocation1 = new Vector3d(0.0, 0.0, 2.0);
        Vector3d lightLocation2 = new Vector3d(1.0, 0.0, -2.0);

        lightTransform1.set(lightLocation1);
        lightTransform2.set(lightLocation2);

        light1TransformGroup = new TransformGroup(lightTransform1);
        light2TransformGroup = new TransformGroup(lightTransform2);
        root.addChild(light1TransformGroup);
        root.addChild(light2TransformGroup);

        Light ambient = new AmbientLight(ambientColor);
        Vector3f lightDirection1 = new Vector3f(lightLocation1);
        Vector3f lightDirection2 = new Vector3f(lightLocation2);
        // Negating the positions makes each directional light shine from its position toward the
        // origin; for example (0,0,2) gives direction (0,0,-2).
        lightDirection1.negate();
        lightDirection2.negate();
        // Both directional lights use the white colour.
        Light directional1 = new DirectionalLight(light2Color,
                lightDirection1);
        Light directional2 = new DirectionalLight(light2Color,
                lightDirection2);
        ambient.setInfluencingBounds(_bounds);
        directional1.setInfluencingBounds(_bounds);
        directional2.setInfluencingBounds(_bounds);
        root.addChild(ambient);
        root.addChild(directional1);
        root.addChild(directional2);

        return root;
    }

    private void addAxis() {
        // Builds the small xyz gizmo: three thin coloured quads that turn to face the viewer, plus
        // text labels, under axisSwitch on the viewing platform's geometry so it moves with the
        // camera.
        Color3f xColor = new Color3f(1.0f, 0.0f, 0.0f); // RGB color
        Color3f yColor = new Color3f(0.0f, 1.0f, 0.0f);
        Color3f zColor = new Color3f(0.0f, 0.0f, 1.0f);

        //線幅を持たせるため四角ポリゴンで軸を作る
        Point3d[] ptsX, ptsY, ptsZ;
        ptsX = new Point3d[4];
        ptsY = new Point3d[4];
        ptsZ = new Point3d[4];
        double l = 0.045; //軸の長さ
        double w = 0.003; //軸の幅

        //x軸
        ptsX[0] = new Point3d(0.0, w / 2, 0.0);
        ptsX[1] = new Point3d(0.0, -w / 2, 0.0);
        ptsX[2] = new Point3d(l, -w / 2, 0.0);
        ptsX[3] = new Point3d(l, w / 2, 0.0);

        //y軸
        ptsY[0] = new Point3d(0.0, w / 2, 0.0);
        ptsY[1] = new Point3d(0.0, -w / 2, 0.0);
        ptsY[2] = new Point3d(l, -w / 2, 0.0);
        ptsY[3] = new Point3d(l, w / 2, 0.0);

        //z軸
        ptsZ[0] = new Point3d(0.0, w / 2, 0.0);
        ptsZ[1] = new Point3d(0.0, -w / 2, 0.0);
        ptsZ[2] = new Point3d(l, -w / 2, 0.0);
        ptsZ[3] = new Point3d(l, w / 2, 0.0);

        // Each axis is one quad from (0,±w/2) to (l,±w/2), 0.045 long and 0.003 wide, lying along
        // +x.
        GeometryArray gx = new QuadArray(ptsX.length,
                                         GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        GeometryArray gy = new QuadArray(ptsY.length,
                                         GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        GeometryArray gz = new QuadArray(ptsZ.length,
                                         GeometryArray.COORDINATES | GeometryArray.COLOR_3);

        gx.setCoordinates(0, ptsX);
        gy.setCoordinates(0, ptsY);
        gz.setCoordinates(0, ptsZ);

        //色の設定
        gx.setColor(0, xColor);
        gx.setColor(1, xColor);
        gx.setColor(2, xColor);
        gx.setColor(3, xColor);

        gy.setColor(0, yColor);
        gy.setColor(1, yColor);
        gy.setColor(2, yColor);
        gy.setColor(3, yColor);

        gz.setColor(0, zColor);
        gz.setColor(1, zColor);
        gz.setColor(2, zColor);
        gz.setColor(3, zColor);

        // An OrientedShape3D with alignment axis (1,0,0) turns about its own x axis toward the
        // viewer, so the flat quad keeps its width from any viewing angle.
        OrientedShape3D axisX = new OrientedShape3D();
        OrientedShape3D axisY = new OrientedShape3D();
        OrientedShape3D axisZ = new OrientedShape3D();
        axisX.setGeometry(gx);
        axisY.setGeometry(gy);
        axisZ.setGeometry(gz);
        axisX.setAlignmentAxis(1, 0, 0);
        axisY.setAlignmentAxis(1, 0, 0);
        axisZ.setAlignmentAxis(1, 0, 0);

        //y軸・z軸はx軸と同じ形状を回転させて作る

        TransformGroup yTGroup = new TransformGroup();
        TransformGroup zTGroup = new TransformGroup();
        Transform3D yT3D = new Transform3D();
        Transform3D zT3D = new Transform3D();
        // rotZ of 90 degrees carries +x onto +y and rotY of -90 degrees carries +x onto +z, so the
        // same x-shaped quad serves the other two axes.
        yT3D.rotZ(Math.PI / 2);
        zT3D.rotY( -Math.PI / 2);
        yTGroup.setTransform(yT3D);
        zTGroup.setTransform(zT3D);
        yTGroup.addChild(axisY);
        zTGroup.addChild(axisZ);

        //軸ラベルの生成
        double scale = 0.012;
        // Labels sit at 1.3 times the axis length, 0.045 × 1.3 = 0.0585 along each axis, drawn at
        // a scale of 0.012.
        float dLen = 1.3f;
        Vector3d vX = new Vector3d((float) l * dLen, 0, 0);
        Vector3d vY = new Vector3d(0, (float) l * dLen, 0);
        Vector3d vZ = new Vector3d(0, 0, (float) l * dLen);

        String sx, sy, sz;
        sx = "";
        sy = "";
        sz = "";

        Font3D f3D = new Font3D(new Font(unscramble(""), Font.PLAIN, 2), new FontExtrusion());

        Text3D txt3dX = new Text3D(f3D, sx, new Point3f());
        Text3D txt3dY = new Text3D(f3D, sy, new Point3f());
        Text3D txt3dZ = new Text3D(f3D, sz, new Point3f());

        OrientedShape3D txtX = new OrientedShape3D();
        OrientedShape3D txtY = new OrientedShape3D();
        OrientedShape3D txtZ = new OrientedShape3D();
        // Labels rotate about their anchor point to face the viewer.
        txtX.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        txtY.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        txtZ.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);

        Appearance appX = new Appearance();
        Appearance appY = new Appearance();
        Appearance appZ = new Appearance();
        appX.setColoringAttributes(new ColoringAttributes(xColor,
                Environment.SHADING_MODE));
        appY.setColoringAttributes(new ColoringAttributes(yColor,
                Environment.SHADING_MODE));
        appZ.setColoringAttributes(new ColoringAttributes(zColor,
                Environment.SHADING_MODE));

        txtX.setGeometry(txt3dX);
        txtX.setAppearance(appX);
        txtY.setGeometry(txt3dY);
        txtY.setAppearance(appY);
        txtZ.setGeometry(txt3dZ);
        txtZ.setAppearance(appZ);

        TransformGroup txtTGroupX = new TransformGroup();
        TransformGroup txtTGroupY = new TransformGroup();
        TransformGroup txtTGroupZ = new TransformGroup();

        Transform3D tmpTX = new Transform3D();
        Transform3D tmpTX2 = new Transform3D();

        // tmpTX2 becomes translate(vX) × scale(0.012); setTranslation then changes only the
        // translation, so the Y and Z label transforms keep the same scale, and each setTransform
        // copies the value, so reusing tmpTX2 leaves earlier groups untouched.
        tmpTX.setScale(scale);
        tmpTX2.setTranslation(vX);
        tmpTX2.mul(tmpTX);
        txtTGroupX.setTransform(tmpTX2);
        tmpTX2.setTranslation(vY);
        txtTGroupY.setTransform(tmpTX2);
        tmpTX2.setTranslation(vZ);
        txtTGroupZ.setTransform(tmpTX2);

        txtTGroupX.addChild(txtX);
        txtTGroupY.addChild(txtY);
        txtTGroupZ.addChild(txtZ);

        axisx.addChild(txtTGroupX);
        axisy.addChild(txtTGroupY);
        axisz.addChild(txtTGroupZ);

        //ピックアップ可能とする
        axisX.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        // Pick reporting with full intersection lets pick rays hit the axis quads.
        PickTool.setCapabilities(axisX, PickTool.INTERSECT_FULL);
        axisY.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(axisY, PickTool.INTERSECT_FULL);
        axisZ.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(axisZ, PickTool.INTERSECT_FULL);

        //軸の表示・非表示は、このSwitchに対して行う
        axisSwitch.setCapability(Switch.ALLOW_LOCAL_TO_VWORLD_READ);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

        axisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        // Transform write access lets _updateAxis re-orient each axis group after the scene is
        // live.
        axisx.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisy.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisz.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        axisx.addChild(axisX);
        axisy.addChild(yTGroup);
        axisz.addChild(zTGroup);

        //視点に固定した PlatformGeometry に軸を置く
        PlatformGeometry platGeom = new PlatformGeometry();
        Transform3D plT3D = new Transform3D();
        TransformGroup platGeomTrans = new TransformGroup(plT3D);
        // The TransformGroup constructor copied plT3D before this change, so the transform is set
        // again after the translation: 0.3 left, 0.2 down and 1 unit ahead in view-platform
        // coordinates.
        plT3D.setTranslation(new Vector3d( -0.3, -0.2, -1));
        platGeomTrans.setTransform(plT3D);

        platGeomTrans.addChild(axisSwitch);

        axisSwitch.addChild(axisx);
        axisSwitch.addChild(axisy);
        axisSwitch.addChild(axisz);

        platGeom.addChild(platGeomTrans);
        axisSwitch.setWhichChild( -1); //初期状態は非表示(CHILD_NONE)

        _universe.getViewingPlatform().setPlatformGeometry(platGeom);

    }

    private void setupAnimationData() {
        // An Alpha with loop count -1 repeats without end, each increasing phase lasting duration
        // milliseconds, 5000 by default.
        yAxis = new Transform3D();
        animAlpha = new Alpha(-1, duration);
    }

    /*
     * Animation data
     */
    Transform3D yAxis;
    Alpha animAlpha;
    int duration = 5000;

    boolean animationOn = true;

    /**
     * These flags are flipped on each toggle event rather than read from the buttons.
     */
    boolean pointOn = false;	//点を表示するかどうか
    boolean stickOn = false;	//骨格線を表示するかどうか
    boolean axisOn = false;		//3軸を表示するかどうか

    Background _bgNode;

    /**
     *  描画用キャンバス
     */
    static class GCanvas3D extends Canvas3D {
        /**
         * _anim and frame receive the same Frame3D from the constructor; the methods here read
         * only frame.
         */
        Frame3D _anim;
        /**
         * _alpha starts at 0; MouseHandler copies it into the pick translate behaviours on press,
         * and calcMassMatrix receives it.
         */
        double _alpha, _delta;

        final private Frame3D frame;

        GCanvas3D(Frame3D anim, GraphicsConfiguration gc, Frame3D _fr) {
            super(gc);

            this.frame = anim;
            _alpha = 0.0;
            _delta = 0.001;
            _anim = _fr;
        }

        public void paint(Graphics g) {
            super.paint(g);
            // Flushes the window system's drawing queue after each paint.
            Toolkit.getDefaultToolkit().sync();
        }

        void setAlpha(double a) {
            frame._pbody.setAlpha(a);
        }

        public void preRender() {
        }

        public void postSwap() {
            super.postSwap();

        }

        /**
         * @param bodySegmentPosTable セグメント名 -> 座標 のテーブル．
         */
        void updateJoints(Hashtable bodySegmentPosTable) {

            // Projects every joint position onto a surface just beyond the front clip plane, so
            // its marker draws over the body at the same screen spot, then rebuilds the sticks
            // from those points. The loop relies on keys() and elements() of the same unmodified
            // Hashtable walking the entries in the same order.
            Enumeration elms = bodySegmentPosTable.elements();
            Enumeration keys = bodySegmentPosTable.keys();

            //stickを書き換えるときに使う位置情報のテーブル
            //keyにSegmentIDをセットしておく。
            Hashtable stickPoint3DTable = new Hashtable();

            Transform3D viewRoot = new Transform3D();
            Transform3D dash = new Transform3D();

            // When the camera's world transform cannot be read nothing is updated.
            try {
                frame._viewChild.getLocalToVworld(viewRoot);
            }
            catch (RestrictedAccessException rae) {
                return;
            }

            Point3d root = new Point3d();		//視点の位置
            viewRoot.transform(root);

            Vector3d nPos = new Vector3d();
            Point2d pos2d = new Point2d();
            Point3d p3d = new Point3d();

            // Point marker transforms keyed by segment id, the same keys as the position table.
            Hashtable pointTransforms = frame._pbody.getPoints();

            //平行投影(PARALLEL_PROJECTION)/透視投影(PERSPECTIVE_PROJECTION)
            int policy = frame._universe.getViewer().getView().getProjectionPolicy();

            while (elms.hasMoreElements()) {
                String segID = (String) keys.nextElement();

                Transform3D nposDash = new Transform3D();
                nposDash.setTranslation(new Vector3d((Vector3d) elms.nextElement()));

                nposDash.get(nPos);
                // Parallel projection keeps the point's sideways offset and moves it along the
                // view direction to 0.6 in front of the eye; cos is the distance along the unit
                // view vector, and ndl ends up equal to it. Example: eye (0,0,5) looking -z, joint
                // (1,2,0): nPos minus eye is (1,2,-5), cos = 5, subtracting (0,0,-4.4) gives
                // (1,2,-0.6), and adding the eye gives (1,2,4.4).
                if (policy == View.PARALLEL_PROJECTION) {
                    Vector3d view3d = new Vector3d(0, 0, -1);
                    viewRoot.transform(view3d);
                    view3d.normalize();

                    nPos.sub(root);
                    double cos = nPos.dot(view3d);
                    double ndl = nPos.length();
                    ndl = (cos / ndl) * ndl;

                    view3d.scale(ndl - __NEAREST__ - 0.1);
                    nPos.sub(view3d);
                    nPos.add(root);
                }
                else {
                    // Perspective slides the point along the ray from the eye to 0.6 from it,
                    // keeping its screen position. Example: eye (0,0.3,5) and joint (0,0.3,0) give
                    // unit direction (0,0,-1), so the marker goes to (0,0.3,4.4).
                    nPos.sub(root); // 移動成分のみの状態
                    nPos.normalize(); // 正規化
                    nPos.scale(__NEAREST__ + 0.1);
                    nPos.add(root); // 戻す
                }

                p3d.set(nPos);

                //点の座標をセット
                TransformGroup pointTG = (TransformGroup) pointTransforms.get(segID);

                // dash is created once per call and starts as identity, and only this branch sets
                // a scale, so markers are scaled by __COEF_PARALLEL__ only under parallel
                // projection.
                if (policy == View.PARALLEL_PROJECTION) {
                    dash.setScale(__COEF_PARALLEL__);
                }
                dash.setTranslation(nPos);
                // Joints with no point transform still feed the stick table.
                if (pointTG != null)
                    pointTG.setTransform(dash);

                stickPoint3DTable.put(segID, new Point3d(nPos));
            }

            //スティックを再帰的に再描写
            Vector updateStickList = new Vector();
            // Sticks are rebuilt recursively from the body root using the projected points, then
            // their line coordinates are written for the current projection policy.
            frame._pbody.updateStickRecursive(frame._pbody.getBody().
                                              _root, stickPoint3DTable, updateStickList);
            frame._pbody.setLineCoordinates(updateStickList, policy);
        }

    }

    int getChildIndex(BranchGroup parent, BranchGroup chil) {
        // Linear scan returning the first index whose child equals chil, or -1 when none does.
        int idx = -1;
        for (int i = 0; i < parent.numChildren(); ++i) {
            boolean res;

            res = parent.getChild(i).equals(chil);
            if (res) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /*
     * Canvas3D related variable
     */
    SimpleUniverse _universe;

    /**
     * Last camera transform written by the view actions and the projection toggles.
     */
    Transform3D _viewTransform;
    /**
     * Reassigned from the viewing platform by updateViewTransformGroup and by the centre button.
     */
    TransformGroup _viewTransformGroup;

    /*
     * The child of _viewTransformGroup
     */
    BranchGroup _viewChild = new BranchGroup();

    /*
     * Scene group
     */
    OrderedGroup orderedGroup = new OrderedGroup();

    // Create the root of the branch graph
    BranchGroup rootBranchGroup = new BranchGroup();
    /**
     * Scene branch built by createSceneGraph; it holds the lights, background, behaviours, grid
     * planes, segment objects and floor.
     */
    BranchGroup _sceneBranchGroup;
    /**
     * Body graph installed by the last addBranchGroup call; the centre button treats its first
     * child as the root TransformGroup.
     */
    BranchGroup _bodyGraph; // Body

    /*
     * XYPlane,XZPlane,YZPlane
     */
    BranchGroup XYPlane = new Axis(1).getBranchGroup();
    /**
     * Axis plane codes: 0 is XZ, 1 is XY, 2 is YZ; only the XZ plane is shown at start.
     */
    BranchGroup XZPlane = new Axis(0).getBranchGroup();
    BranchGroup YZPlane = new Axis(2).getBranchGroup();

    /**
     * Null until the first addBranchGroup call.
     */
    private BranchGroup bodyBranchGroup = null;
    Transform3D lightTransform1;
    Transform3D lightTransform2;
    TransformGroup light1TransformGroup;
    TransformGroup light2TransformGroup;

    BodyTrajManipulatePanel bodyTrajManipulatePanel = null;

    public boolean   isAxisButtonOn() {
        return this.axisOn;
    }

    public void setBodyTrajManipulatePanel(BodyTrajManipulatePanel bodyTrajManipulatePanel) {
        this.bodyTrajManipulatePanel = bodyTrajManipulatePanel;
    }

    /**
     * 座標軸の表示/非表示
     */
    public void setAxisButton(boolean newAxisOn) {
        // Only the gizmo switch and the flag change; neither _tbAxis nor the menu item is updated,
        // so callers that need them in step must set those too.
        this.axisOn = newAxisOn;
        if (this.axisOn)
            this.axisSwitch.setWhichChild(Switch.CHILD_ALL);
        else
            this.axisSwitch.setWhichChild(Switch.CHILD_NONE);
    }

    public void windowOpened(WindowEvent newE) {
    }

    /**
     * Closing stops movie playback and hides the window instead of disposing it, so the single
     * instance can be shown again.
     */
    public void windowClosing(WindowEvent e) {
        this.bodyTrajManipulatePanel.stopMovie();
        this.hide();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void componentResized(ComponentEvent e) {
        // Fits the canvas to the largest 4:3 rectangle centred in the panel; width1 holds the
        // panel height and height1 its width, so ratio is width over height. Example: an 800 by
        // 400 panel gives ratio 2, above 4/3, so the canvas becomes 533 by 400 (round(400/3×4))
        // placed at x = 133, y = 0.
        int width1 = _canvasPanel.getHeight();
        int height1 = _canvasPanel.getWidth();
        int width2, height2;
        double ratio = height1 / (double) width1;

        Logger.log(unscramble("") + _canvasPanel.getHeight() + " " + _canvasPanel.getWidth());

        // キャンバスを4:3に収める
        if ( ratio > 4.0 / 3.0) {
            height2 = (int) Math.round(width1 / 3.0 * 4.0);
            width2 = width1;
        }
        else {
            // Otherwise the panel width is kept and the height becomes three quarters of it, with
            // the spare height split above and below.
            width2 = (int) Math.round(height1 / 4.0 * 3.0);
            height2 = height1;
        }

        Logger.log(unscramble("") + width2 + " " + height2);
        _canvas.setSize(new Dimension(height2, width2));
        int xx = (width1 - width2) / 2;
        int yy = (height1 - height2) / 2;
        _canvas.setLocation(yy, xx);
        Logger.log(unscramble("") + yy + " " + xx);
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Set from the resource bundle by the constructor.
     */
    static public String nameOfWindow;

    //デフォルトのbodyを表示するかどうか
    public boolean getBodyState() {
        return this.replBodyMenuItem.getState();
    }

    public Canvas3D getOutputCanvas(Dimension dim) {
        // Creates an off-screen canvas of the given size that shares the on-screen viewing
        // platform, so it renders the same camera; the physical screen size is copied from the
        // on-screen canvas so both project alike, and the buffer is an RGB image of the same size.
        GraphicsConfiguration config =
                SimpleUniverse.getPreferredConfiguration();

        _aviOutput = new Canvas3D(config, true);
        _aviOutput.setSize(dim);

        Screen3D screen3D0 = _aviOutput.getScreen3D();
        screen3D0.setSize(dim);
        Screen3D screen3D1 = ( (Canvas3D) _canvas).getScreen3D();
        screen3D0.setPhysicalScreenHeight(screen3D1.
                                          getPhysicalScreenHeight());
        screen3D0.setPhysicalScreenWidth(screen3D1.getPhysicalScreenWidth());
        _aviOutput.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.
                FORMAT_RGB,
                new BufferedImage(dim.width,
                                  dim.height,
                                  BufferedImage.TYPE_INT_RGB)));
        Viewer v = new Viewer(_aviOutput);

        v.setViewingPlatform(_universe.getViewingPlatform());
        return _aviOutput;
    }

    /*
     * 視点を設定し、全ての関節の２次元座標を更新する．
     */
    private void updateViewTransformGroup(Transform3D t3d) {
        // Refetching the platform transform group keeps _viewTransformGroup pointing at the group
        // the view actually uses.
        _viewTransformGroup = _universe.getViewingPlatform().
                              getViewPlatformTransform();
        _viewTransformGroup.setTransform(t3d);
        //全ての関節の２次元座標を更新する．
        this.update2DPoints();
    }

    /*
     * 全ての関節の２次元座標を更新する．
     */
    public void update2DPoints() {
        // Order matters: the position table is refreshed before updateJoints reads it, and the
        // gizmo follows last.
        _pbody.updatePosTable(); //関節の座標テーブルをPolygonBodyにて更新
        _canvas.updateJoints(_pbody.posTable);
        this._updateAxis();
    }

    /*
     * 視点の累積回転に合わせて軸の向きを求めます。
     */
    private void _updateAxis() {

        /*
         * 初期化
         */
        Vector3d v1 = new Vector3d(1, 0, 0);
        Vector3d v1View = new Vector3d(1, 0, 0);
        Vector3d v2 = new Vector3d(0, 1, 0);
        Vector3d v2View = new Vector3d(0, 1, 0);
        Vector3d v3 = new Vector3d(0, 0, 1);
        Vector3d v3View = new Vector3d(0, 0, 1);
        Vector3d v12 = new Vector3d();
        Vector3d v23 = new Vector3d();
        Vector3d v13 = new Vector3d();
        Transform3D t = new Transform3D();

        // The inverse of the gizmo's world transform carries world directions into gizmo
        // coordinates; transforming a Vector3d ignores translation, so only the rotation matters.
        Transform3D t3d = new Transform3D();
        try {
            this.axisSwitch.getLocalToVworld(t3d);
        }
        catch (RestrictedAccessException rae) {
            return;
        }

        t3d.invert();

        //x,y,z軸を累積回転行列から求める

        t3d.transform(v1View);
        t3d.transform(v2View);
        t3d.transform(v3View);

        v1View.normalize();
        v2View.normalize();
        v3View.normalize();

        // For each basis vector e and its image e', the rotation taking e to e' has axis e × e'
        // and the angle between them. With an unrotated camera e' = e, so the cross product is
        // zero and skipped by the normalize guard, and the angle 0 gives identity.
        v12.cross(v1, v1View);
        v23.cross(v2, v2View);
        v13.cross(v3, v3View);

        double angle1, angle2, angle3;

        if (v12.length() > 0)
            v12.normalize();
        if (v23.length() > 0)
            v23.normalize();
        if (v13.length() > 0)
            v13.normalize();

        //回転角および回転軸をセット
        angle1 = v1.angle(v1View);
        angle2 = v2.angle(v2View);
        angle3 = v3.angle(v3View);

        AxisAngle4d a1 = new AxisAngle4d(v12, angle1);
        AxisAngle4d a2 = new AxisAngle4d(v23, angle2);
        AxisAngle4d a3 = new AxisAngle4d(v13, angle3);

        // Each axis group gets its own rotation, computed independently of the other two.
        t.set(a1);
        axisx.setTransform(t);
        t.set(a2);
        axisy.setTransform(t);
        t.set(a3);
        axisz.setTransform(t);
    }

    /**
     * ノーマル/エクストラモードの切り替え
     */
    public void changeNormalExtraMode() {
        // Hides the IK menu and the IK, free joint, joint and restriction controls in normal mode
        // and shows them in extra mode; any other mode value leaves them as they are.
        if (Environment.mode == Environment.NORMAL_MODE) {
            this._ikMenu.setVisible(false);
            this._tbIK.setVisible(false);
            this._tbFJoint.setVisible(false);
            this._tbJoint.setVisible(false);
            this._restrictXButton.setVisible(false);
            this._restrictYButton.setVisible(false);
            this._restrictZButton.setVisible(false);
        }
        else if (Environment.mode == Environment.EXTRA_MODE) {
            this._ikMenu.setVisible(true);
            this._tbIK.setVisible(true);
            this._tbFJoint.setVisible(true);
            this._tbJoint.setVisible(true);
            this._restrictXButton.setVisible(true);
            this._restrictYButton.setVisible(true);
            this._restrictZButton.setVisible(true);
        }
    }

    /**
     * Supplies the time at which switchFloor finds the lowest point; without it the floor uses
     * time 0.
     */
    TimeSlider timeSlider;

    public void setTimeSlider(final TimeSlider ts) {
        this.timeSlider = ts;
    }

    /**
     * 表示状態をすべて更新する
     */
    public void updateDisplayStatus() {
        // Re-applies the current state of the centre-of-gravity, trail, local axis and hierarchy
        // toggles to every segment object, independent of any event.
        boolean state = this._tbCoG.isSelected();
        for (int i = 0; i < topPoints.length; ++i) {
            if (state) topPoints[i].cogOn();
            else topPoints[i].cogOff();
        }
        state = this._tbCoGTrail.isSelected();
        for (int i = 0; i < topPoints.length; ++i) {
            if (state) topPoints[i].cogTrailOn();
            else topPoints[i].cogTrailOff();
        }
        state = this._tbLocalAxis.isSelected();
        if (state) {
            for (int i = 0; i < topPoints.length; ++i) {
                topPoints[i].showAxises();
            }
        } else {
            for (int i = 0; i < topPoints.length; ++i) {
                topPoints[i].hideAxises();
            }
        }
        this.axisSwitchMenuItem.setSelected(_tbLocalAxis.isSelected());

        state = this._tbHierarchy.isSelected();
        if (state) {
            for (int i = 0; i < topPoints.length; ++i) {
                topPoints[i].showHierarchies();
            }
        } else {
            for (int i = 0; i < topPoints.length; ++i) {
                topPoints[i].hideHierarchies();
            }
        }
    }

    /**
     * マウスによるスケルトン操作用
     */
    public static class MouseHandler extends Behavior {

        private PickCanvas pickCanvas;

        /**
         * Wakes on any of drag, press or release; processStimulus re-arms the same condition each
         * time.
         */
        protected WakeupCriterion[] mouseEvents;
        protected WakeupOr mouseCriterion;

        /**
         * View方向ベクトル
         */
        PickRay pickRay;

        /**
         * 平行投影フラグ
         */
        boolean parallel;

        /**
         * カメラ側TransformGroup
         */
        TransformGroup cameraTransGroup;

        /**
         * ヤコビアンの逆行列(一般逆行列)
         */
        GMatrix invJacobian;

        /**
         * xy座標(直前)
         */
        int x_last;
        /**
         * Set from the position of each handled press.
         */
        int y_last;
        int x;
        int y;
        int dx, dy;

        double x_factor;	//x方向並行移動時パラメータ
        double y_factor;	//y方向並行移動時パラメータ

        /**
         * Stays true from a successful segment pick until the next release; while it is true,
         * further presses reuse the chosen segment without picking again.
         */
        private boolean switchOn;			//マウス左押しで真(skeltonの操作可能）

        private TransformGroup groupChosen;	//マウスカーソルで選択したgroup

        private BodySegment segment;			//選択したBodySegment

        private Hashtable leafTransTable;		//セグメントのワールド座標系における移動成分の移動用フレーム群
        private Hashtable orgTransTable;		//セグメントのワールド座標系における移動成分の初期移動成分
        private Hashtable accTransTable;		//セグメントのアクセスポインタ群
        private Hashtable orgAccTrans;		//アクセスポインタのオリジナル値群

        /**
         * Recreated together with the other tables on each new pick.
         */
        private Hashtable fourierTable;		//fourier

        private Hashtable ktable;

        private boolean _isUpdateBodySegment = false;	//更新フラグ

        /**
         * Runs when the behaviour becomes live, after the frame's setSchedulingBounds call, so
         * this sphere of radius 300 around the origin replaces _bounds.
         */
        public void initialize() {
            mouseEvents = new WakeupCriterion[3];
            mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
            mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
            mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
            mouseCriterion = new WakeupOr(mouseEvents);
            wakeupOn(mouseCriterion);

            setSchedulingBounds(new BoundingSphere(
                    new Point3d(), 300.0));
        }

        final private Frame3D frame;

        /**
         * Only the frame and the camera group are kept; picking goes through frame._canvas and
         * frame._sceneBranchGroup.
         */
        MouseHandler(Frame3D _fr, Canvas3D canvas,
                     BranchGroup branch,
                     TransformGroup trans) {

            frame = _fr;

            pickRay = new PickRay();
            x_factor = 0.01;
            y_factor = 0.01;
            switchOn = false;			//マウス左押しで真(skeltonの操作可能）

            _isUpdateBodySegment = false; 	//更新フラグ
            cameraTransGroup = trans;
        }

        public void processStimulus(Enumeration criteria) {

            WakeupCriterion wakeup;
            AWTEvent[] mouseEvts = null;
            int id;
            Transform3D motion = new Transform3D();
            Point3d point1 = new Point3d();

            // Mode flags are sampled once per wakeup.
            boolean wTransmode = frame._tbTrans.isSelected();
            boolean wGTransmode = frame._tbGTrans.isSelected();
            boolean wIKmode = frame._tbIK.isSelected();
            boolean wJointmode = frame._tbJoint.isSelected();
            boolean wFJointmode = frame._tbFJoint.isSelected();

            // In camera mode the handler only re-arms itself.
            if (! (wIKmode || wTransmode || wGTransmode || wJointmode || wFJointmode)) {
                wakeupOn(mouseCriterion);
                return;
            }
            while (criteria.hasMoreElements()) {
                wakeup = (WakeupCriterion) criteria.nextElement();
                if (wakeup instanceof WakeupOnAWTEvent) {
                    mouseEvts = ( (WakeupOnAWTEvent) wakeup).getAWTEvent();

                    if (mouseEvts.length <= 0)
                        continue;
                    // Only the last event of each batch is handled.
                    MouseEvent evt = (MouseEvent) mouseEvts[mouseEvts.length - 1];
                    // Forwards the event to the frame's own mouse event processing before the pick
                    // logic.
                    frame.processMouseEvent(evt);
                    id = evt.getID();

                    if (id == MouseEvent.MOUSE_PRESSED) {
                        //最後のイベントの位置を取得
                        x = x_last = ( (MouseEvent) mouseEvts[mouseEvts.length - 1]).
                                     getX();
                        y = y_last = ( (MouseEvent) mouseEvts[mouseEvts.length - 1]).
                                     getY();

                        Point3d eyeInImage = new Point3d();
                        Point3d imageMousePos = new Point3d();
                        Transform3D evi2vworld = new Transform3D();

                        // The eye and the mouse pixel are mapped from image-plate to world
                        // coordinates; the ray starts at the eye.
                        frame._canvas.getCenterEyeInImagePlate(eyeInImage);
                        frame._canvas.getPixelLocationInImagePlate(x, y, imageMousePos);
                        frame._canvas.getImagePlateToVworld(evi2vworld);
                        evi2vworld.transform(eyeInImage);
                        evi2vworld.transform(imageMousePos);

                        Vector3d direction;
                        // When parallel is set the ray runs along -z; otherwise it runs from the
                        // eye through the mouse position.
                        if (parallel) {
                            direction = new Vector3d(0, 0, -1);
                        }
                        else {
                            direction = new Vector3d();
                            direction.sub(imageMousePos, eyeInImage);
                            direction.normalize();
                        }

                        pickRay.set(eyeInImage, direction);

                        //マウス位置のオブジェクトをピック
                        PickObject pickObj = new PickObject(frame._canvas, frame._sceneBranchGroup);
                        SceneGraphPath[] pickResult = null;
                        SceneGraphPath SGpath = null;
                        // pickAllSorted returns every hit ordered by distance, or null when
                        // nothing is hit.
                        pickResult = frame._sceneBranchGroup.pickAllSorted(pickRay);
                        // With no hit and no segment already chosen the press is dropped.
                        if (pickResult == null && !switchOn)
                            continue;
                        if (!switchOn) {
                            boolean ret = false;
                            // TransformGroupで始まる最初のパスを選ぶ
                            for (int h = 0, length = pickResult.length, nodeCount;
                                 h < length; ++h) {
                                // Takes the nearest path whose first node is a TransformGroup.
                                if (ret)
                                    break;
                                nodeCount = pickResult[h].nodeCount();
                                if (nodeCount > 0 && (pickResult[h].getNode(0) instanceof TransformGroup)) {
                                    SGpath = pickResult[h];
                                    ret = true;
                                }
                            }
                            if (SGpath == null)
                                continue;

                            Object obj = SGpath.getObject();
                            double[] distance = new double[10];
                            //Body
                            if ( (obj instanceof Shape3D)) {
                                ( (Shape3D)obj).intersect(SGpath, pickRay, distance);
                                // 32: TransformGroupを対象とするピック
                                groupChosen = (TransformGroup)
                                              pickObj.pickNode(SGpath, 32);
                                // When no TransformGroup can be taken from the path a message is
                                // printed and the press is dropped.
                                if (groupChosen == null) {
                                    System.err.println(unscramble(""));
                                    continue;
                                }
                                // Only TransformGroups found in the body's group-to-segment table
                                // count as skeleton; anything else, or any press during play mode,
                                // is ignored.
                                boolean isSkelton = frame._pbody.getGroupSegmentTable().
                                                                             get().containsKey(groupChosen);
                                if (!isSkelton) continue;
                                if (frame.isPlayMode) continue;
                                // Marks that the next release should notify observers, and keeps
                                // this choice until that release.
                                _isUpdateBodySegment = true;
                                switchOn = true;

                                /*
                                 *BodySegmentのLeafで回転処理を行うための
                                 *Leafとその初期移動成分、およびその累積移動成分と初期値のテーブルを用意
                                 */
                                segment = (BodySegment) frame._pbody.getGroupSegmentTable().
                                          get().get(groupChosen);
                                // Fresh tables for this pick; in IK mode zeroLeafTransform fills
                                // them.
                                leafTransTable = new Hashtable();
                                orgTransTable = new Hashtable();
                                fourierTable = new Hashtable();
                                ktable = new Hashtable();
                                accTransTable = new Hashtable();
                                orgAccTrans = new Hashtable();
                            }

                            else {
                                // A first path whose end object is not a Shape3D is reported and
                                // skipped.
                                System.err.println(unscramble(""));
                                wakeupOn(mouseCriterion);
                                continue;
                            }
                        }

                        //IKモードでは末端部分の移動成分を一度0にする
                        if (frame._tbIK.isSelected()) {
                            // IK mode: the body zeroes the translation of the leaf segments and
                            // records the leaf frames, their starting translations, the access
                            // transforms and their starting values in the tables.
                            frame._pbody.zeroLeafTransform(frame._canvas._alpha,
                                    segment,
                                    leafTransTable,
                                    orgTransTable,
                                    accTransTable,
                                    orgAccTrans);
                        }

                        // Every pick translate behaviour is reset and given the IK targets for
                        // this press.
                        for (int i = 0; i < frame._pickTransBehaviorList.size(); ++i) {
                            PickTranslateBehavior p = (PickTranslateBehavior)
                                                      frame._pickTransBehaviorList.
                                                        get(i);
                            p.clearExtraLeafTransform();
                            p.clearExtraSceneGraphPath();
                            p.clearExtraLeafFourier();
                            // On a press each behaviour takes the canvas alpha.
                            if (id == MouseEvent.MOUSE_PRESSED) {
                                p.setAlpha((float) frame._canvas._alpha);
                            }
                            else if (id == MouseEvent.MOUSE_DRAGGED) {
                                frame._canvas._alpha = p.getAlpha();
                            }

                            //選択されているIKセグメントを追加する
                            for (int j = 0; j < frame._ikMenuItem.length; ++j) {
                                // Each checked IK menu entry adds its leaf frame and starting
                                // translation from the tables and its scene-graph path with an
                                // origin offset; indices of _ikMenuName and _ikMenuItem match.
                                String segName = frame._ikMenuName[j];
                                if (frame._ikMenuItem[j].isSelected()) {
                                    p.addExtraLeafTransform( (
                                     Transform3D) leafTransTable.get(segName),
                                                            (
                                     Vector3d) orgTransTable.get(segName));
                                    p.addExtraSceneGraphPath( (SceneGraphPath)
                                      frame._pbody._ikPathTable.get(segName),
                                      new Point3d(0, 0, 0));
                                }
                            }
                        }
                    }
                    else if (id == MouseEvent.MOUSE_RELEASED) {
                        // Release ends the interaction; observers hear about it only when a
                        // skeleton segment was picked since the previous release.
                        switchOn = false;
                        if (_isUpdateBodySegment) {
                            for (int i = 0; i < frame._observerv.size(); ++i) {
                                ( (Observer) frame._observerv.get(i)).update();
                            }
                            _isUpdateBodySegment = false;
                        } else {
                            // A release with no picked segment only prints a message.
                            System.err.println(unscramble(""));
                        }
                    }
                }
            }
            // Without re-arming, the behaviour would never wake again.
            wakeupOn(mouseCriterion);
        }

        // 埋め込み文字列の復号
        private static String unscramble(String s) {
            // XORs each character with a key chosen by its index modulo 5, so a character at index
            // 7 uses the key of case 2; the result has the input's length, and applying the method
            // twice returns the input. Calls inside MouseHandler resolve to this method, whose key
            // cycle differs from the frame's.
            char[] cs = s.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 21;
                        break;
                }
                cs[i] = (char) (cs[i] ^ key);
            }
            return new String(cs);
        }
    }

    // 埋め込み文字列の復号
    private static String unscramble(String s) {
        // Same index-modulo-5 XOR scheme as MouseHandler's method but with its own key cycle; it
        // produces resource keys, icon file names and other strings across the frame.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 118;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }

    /**
     * Created last in the constructor; the floor menu item's action uses it.
     */
    SimpleFloor simpleFloor;

    class SimpleFloor {

        QuadArray geometry;
        protected BranchGroup objRoot = new BranchGroup();
        protected Transform3D transLen = new Transform3D();
        protected TransformGroup transLenG = new TransformGroup(
                transLen);
        private Switch visibleSwitch = new Switch();

        public SimpleFloor(BranchGroup parent) {
            // Builds a grey 20 by 20 square at y = 0 under a Switch that starts with no child
            // shown, inside a movable TransformGroup, and attaches it to parent.
            Point3d verts[] = new Point3d[8];
            float t = 10.0f;

            verts[0] = new Point3d( -t, 0, -t);
            verts[1] = new Point3d(t, 0, -t);
            verts[2] = new Point3d(t, 0, t);
            verts[3] = new Point3d( -t, 0, t);
            // 裏面用に逆順の頂点を並べる
            verts[7] = verts[0];
            verts[6] = verts[1];
            verts[5] = verts[2];
            verts[4] = verts[3];

            // Eight vertices make two quads: the square and the same square with reversed winding,
            // so one face shows from above and one from below under the default back-face culling.
            geometry = new QuadArray(verts.length,
                                                           GeometryArray.
                                                           COORDINATES | GeometryArray.
                                                           COLOR_3);
            geometry.setCoordinates(0, verts);
            geometry.setCapability(2);
            geometry.setCapability(3);

            Color3f c = new Color3f(0.85f, 0.85f, 0.85f);
            Color3f colors[] = {
                               c,
                               c,
                               c,
                               c,
                               c,
                               c,
                               c,
                               c
            };
            geometry.setColors(0, colors);

            Shape3D shape = new Shape3D(geometry);
            Group body = new BranchGroup();
            body.addChild(shape);

            visibleSwitch.setCapability(Switch.
                                        ALLOW_CHILDREN_READ);
            visibleSwitch.setCapability(Switch.
                                        ALLOW_SWITCH_WRITE);
            visibleSwitch.setCapability(Switch.
                                        ALLOW_CHILDREN_WRITE);
            visibleSwitch.setCapability(Switch.
                                        ALLOW_CHILDREN_EXTEND);
            visibleSwitch.addChild(body);

            transLenG.setCapability(TransformGroup.
                                    ALLOW_TRANSFORM_READ);
            transLenG.setCapability(TransformGroup.
                                    ALLOW_TRANSFORM_WRITE);
            transLenG.addChild(visibleSwitch);

            objRoot.addChild(transLenG);
            // Compiled before attachment; only the Switch and the TransformGroup carry write
            // capabilities for later changes.
            objRoot.compile();
            parent.addChild(objRoot);
        }

        public void switchFloor(boolean sw) {
            // Showing the floor first moves it to the lowest y among all top segments at the
            // slider's active time, but never above 0 because the minimum starts at 0. Example:
            // lowest points -0.4 and 0.2 give y = -0.4; if every point is above ground the floor
            // stays at 0.
            if (sw) {
                double y = 0;
                double time = 0;
                if (timeSlider != null) {
                    time = timeSlider.getActiveTime();
                }
                for (int i = 0; i < topPoints.length; ++i) {
                    y = Math.min(y, topPoints[i].getCoreTop().getLowestY(time));
                }
                Vector3d v = new Vector3d(0, y, 0);
                transLen.setTranslation(v);
                // The group keeps its own copy of transLen, so it must be set again after each
                // change.
                transLenG.setTransform(transLen);
                visibleSwitch.setWhichChild(Switch.
                                            CHILD_ALL);
            } else
                visibleSwitch.setWhichChild(Switch.
                                            CHILD_NONE);
        }
    }

    class Axis {

        private BranchGroup bg;
        private float length = 25.0f;

        /**
         * Plane codes compared in the constructor; field initialisers run before the constructor
         * body, so the comparisons see these values.
         */
        public int XZ = 0;
        public int XY = 1;
        public int YZ = 2;

        public Axis(int plane) {
            // Builds one 50 by 50 grid plane as a detachable BranchGroup: two green axis lines
            // through the origin and grey lines at unit spacing, with all four shapes pickable.
            bg = new BranchGroup();
            Color3f c1 = new Color3f(0, 1.0f, 0);
            Color3f c2 = new Color3f(0.6f, 0.6f, 0.6f);
            Appearance app1 = new Appearance();
            ColoringAttributes ca = new ColoringAttributes();
            ca.setColor(c1);
            LineAttributes attrsx = new LineAttributes();
            attrsx.setLineWidth(2.0f);
            attrsx.setLineAntialiasingEnable(true);
            app1.setColoringAttributes(ca);
            app1.setLineAttributes(attrsx);

            Appearance app2 = new Appearance();
            ColoringAttributes ca2 = new ColoringAttributes();
            ca2.setColor(c2);
            app2.setColoringAttributes(ca2);

            GeometryArray lx = new LineArray(2,
                    LineArray.COORDINATES);
            GeometryArray lz = new LineArray(2,
                    LineArray.COORDINATES);
            Shape3D sx = new Shape3D(lx, app1);
            Shape3D sz = new Shape3D(lz, app1);

            // 102 vertices hold 51 line pairs, one per i from 0 to 50; pair 25 is skipped and
            // keeps its default zero coordinates, since the green axis lines cover the centre.
            GeometryArray vx1 = new LineArray(102,
                    LineArray.COORDINATES);
            GeometryArray vz2 = new LineArray(102,
                    LineArray.COORDINATES);
            Shape3D sx1 = new Shape3D(vx1, app2);
            Shape3D sz1 = new Shape3D(vz2, app2);
            sx1.setCapability(Shape3D.
                              ENABLE_PICK_REPORTING);
            sz1.setCapability(Shape3D.
                              ENABLE_PICK_REPORTING);
            sx.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            sz.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            PickTool.setCapabilities(sx1, PickTool.
                                     INTERSECT_FULL);
            PickTool.setCapabilities(sz1, PickTool.
                                     INTERSECT_FULL);
            PickTool.setCapabilities(sx, PickTool.
                                     INTERSECT_FULL);
            PickTool.setCapabilities(sz, PickTool.
                                     INTERSECT_FULL);
            bg.addChild(sx);
            bg.addChild(sz);
            bg.addChild(sx1);
            bg.addChild(sz1);
            bg.setCapability(BranchGroup.
                             ALLOW_DETACH);
            // Example for XZ with i = 0: vx1 gets a line from (25,0,-25) to (-25,0,-25), and vz2
            // one from (-25,0,25) to (-25,0,-25).
            for (int i = 0; i <= 50; i++) {
                // 中心線は軸の線で描く
                if (i == 25)
                    continue;
                if (plane == XZ) {
                    vx1.setCoordinate(2 * i,
                                      new Point3f(25.0f,
                            0.0f, i - 25.0f));
                    vz2.setCoordinate(2 * i,
                                      new Point3f(i - 25.0f,
                            0.0f, 25.0f));
                    vx1.setCoordinate(2 * i + 1,
                                      new Point3f( -25.0f,
                            0.0f, i - 25.0f));
                    vz2.setCoordinate(2 * i + 1,
                                      new Point3f(i - 25.0f,
                            0.0f, -25.0f));
                }
                else if (plane == XY) {
                    vx1.setCoordinate(2 * i,
                                      new Point3f(i - 25.0f,
                            25.0f, 0.0f));
                    vz2.setCoordinate(2 * i,
                                      new Point3f(25.0f, i - 25.0f,
                            0.0f));
                    vx1.setCoordinate(2 * i + 1,
                                      new Point3f(i - 25.0f,
                            -25.0f, 0.0f));
                    vz2.setCoordinate(2 * i + 1,
                                      new Point3f( -25.0f,
                            i - 25.0f, 0.0f));
                }
                else if (plane == YZ) {
                    vx1.setCoordinate(2 * i,
                            new Point3f(0.0f,
                                        i - 25.0f, 25.0f));
                    vz2.setCoordinate(2 * i,
                                      new Point3f(0.0f, 25.0f,
                            i - 25.0f));
                    vx1.setCoordinate(2 * i + 1,
                                      new Point3f(0.0f,
                            i - 25.0f, -25.0f));
                    vz2.setCoordinate(2 * i + 1,
                                      new Point3f(0.0f, -25.0f,
                            i - 25.0f));
                }
            }
            // The two green lines run through the origin along the plane's two in-plane axes, each
            // 50 units long.
            if (plane == XZ) {
                lx.setCoordinate(0, new Point3f(25.0f,
                        0.0f, 0.0f));
                lx.setCoordinate(1, new Point3f( -25.0f,
                        0.0f, 0.0f));
                lz.setCoordinate(0, new Point3f(0.0f, 0.0f,
                        25.0f));
                lz.setCoordinate(1, new Point3f(0.0f, 0.0f,
                        -25.0f));
            }
            else if (plane == XY) {
                lx.setCoordinate(0, new Point3f(0.0f, 25.0f,
                        0.0f));
                lx.setCoordinate(1, new Point3f(0.0f,
                        -25.0f, 0.0f));
                lz.setCoordinate(0, new Point3f(25.0f, 0.0f,
                        0.0f));
                lz.setCoordinate(1, new Point3f( -25.0f, 0.0f,
                        0.0f));
            }
            else if (plane == YZ) {
                lx.setCoordinate(0, new Point3f(0.0f, 0.0f,
                        25.0f));
                lx.setCoordinate(1, new Point3f(0.0f, 0.0f,
                        -25.0f));
                lz.setCoordinate(0, new Point3f(0.0f,
                        25.00f, 0.0f));
                lz.setCoordinate(1, new Point3f(0.0f,
                        -25.0f, 0.0f));
            }
        }

        public BranchGroup getBranchGroup() {
            return bg;
        }
    }

    /**
     * Set once by the constructor and returned by getInstance.
     */
    private static Frame3D self;

}
