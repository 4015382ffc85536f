/*
 * Shows a video frame behind a 2D body-marker overlay and turns mouse edits into undoable changes
 * to the 2D body. The panel paints a background image at a drag offset, a draggable scale bar and
 * the SegmentPointTop2D overlay, and MyMouseInputAdapter sends mouse events to whichever of these
 * the press selected. Edits to the body, zoom, markers, near/far flags, root fit, image offset and
 * enlargement are Command objects run through an EventStack, and each do, undo, redo or reset is
 * reported to the registered CommandListeners. When auto keyframe saving is on, most commands
 * insert a keyframe after they run and remove or regenerate it when they are cancelled.
 * updatePolygonBody recomputes the 3D pose and passes it to the PolygonBody and IK. The option,
 * status, main-panel, keyframe and slider references must be set through their setters before
 * painting or running commands.
 */
package lorvovik;

import display.Body;
import display.Body2D;
import display.Body3D;
import display.BodySegment;
import display.BodyTraj;
import display.Calc3D;
import display.IK;
import display.PolygonBody;

import gui2d.BodyClickMode;
import gui2d.SegmentPointTop2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point2f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Vector3d;

import org.apache.log4j.Category;

import util.LorvovikPoint;
import util.Logger;
import util.Pair;
import util.Resources;
import util.Utils;

/**
 * Acts as an Observer so that setPolygonBody can register it with the polygon body's 3D frame.
 */
public class BodyClickPanel extends JPanel implements Observer {

  /**
   * Created last in the body-manager constructor. paintComponent calls its draw before it paints
   * anything else.
   */
  private BodyClickMode bodyClickMode;
  /**
   * log4j category used by undo and by the end of an enlarge drag, both guarded by isInfoEnabled.
   */
  public static Category log = Category.getInstance(BodyClickPanel.class.getName());

  /**
   * Source of the current marker points, body, scale, zoom and time. Painting, hit tests and every
   * command read or write through it.
   */
  Body2DCoordinateManager body2DManager;

  /**背景画像*/
  private Image backgroundImage; 
  /**
   * Added to each marker coordinate when lines are drawn in connectingSegments. In this class it
   * is only ever reset to (0,0) by initOriginalPoint.
   */
  private Point originalPoint = new Point(0,0);
  private OptionParameters optionParameters;
  
  private boolean canScalingOrMoving = true;
  /**
   * Display zoom. processZooming keeps it between minZoom and maxZoom, moving zoomStep for each
   * ZOOM_UNIT pixels of horizontal drag. For example, a press at zoom 1.0 followed by a 50 px drag
   * to the right gives 10 steps, so the zoom becomes 1.4.
   */
  private float currentZoom = 1.0F;
  private float minZoom = 0.5F, maxZoom = 4.0F, zoomStep =  0.04F;
  /**
   * Point where a zoom drag began. processZooming measures the drag from this point, and
   * processFinishZoom resets it to (0,0).
   */
  private Point zoomClickedPoint = new Point(0,0);
  /**
   * Marker name mapped to a Boolean near flag, taken from the manager at construction.
   * CommandChangeNearOrFar edits this same table, and createPopupMenu reads it to decide which of
   * near or far to enable.
   */
  public Hashtable nearArray;
  /**
   * Marker name mapped to its display label. beginManualTracking uses it to label the marker being
   * tracked.
   */
  private Map segmentName;
  private BodySizeAdjustmentSlider bodySizeAdjustmentSlider; 

  private StatusPanel statusPanel;

  /**
   * Background image size multiplied by currentZoom. paintComponent stretches the image to this
   * size. For example, a 640x480 image at zoom 1.5 gives 960x720.
   */
  private Dimension zoomDimension;
  /**
   * Keyed by Pair(from, to) of segment names with a Boolean value. Calc3D merges Body3D angle
   * results into it with putAll, which adds or overwrites entries but never removes them.
   */
  private Hashtable angleViolationTable = new Hashtable();
  /**
   * Same keying as the angle table. The scale-violation passes overwrite one entry per checked
   * segment pair, and connectingSegments gives these entries priority over angle violations.
   */
  private Hashtable scaleViolationTable = new Hashtable();

  //for pop menu
  private JPopupMenu     nearOrFarMenu = null;
  /**
   * Built once with the popup in createPopupMenu. Their enabled state is recomputed each time the
   * menu is requested.
   */
  private JMenuItem      near, far;
    private JMenuItem      rootFit, cancelRootFit;
  private JMenuItem      animEditor, fcurve, dope;

  /**
   * Segment or marker that the popup menu acts on. It is read by the menu actions, by
   * createPopupMenu's enabling logic and by switchRootFit.
   */
  String        selectedPopupSegment;
  JComponent THIS = this;

  //------------------------------------------------------------------
  //  Field
  //------------------------------------------------------------------

  PolygonBody pbody;
  /**
   * Used to open the animation editor from the popup and to hide the manual tracking control frame
   * when tracking finishes.
   */
  private MainFrame refMainFrame = null;
  private MainPanel refMainPanel = null;
  private ManualTrackingControlFrame refMTControlFrame = null;
  /**
   * Supplies the trajectory, current frame and keyframe selection used by Calc3D, _insertKeyframe,
   * autosaveRollback and manual tracking.
   */
  KeyFrameHistoryPanel keyframeHistoryPanel = null;

  /**
   * Undo and redo history. execute pushes commands onto it, and reinit clears it after its own
   * reset commands have run.
   */
  private EventStack eventStack;

  /**
   * Flag stored for callers through setNeededProcessing and isNeededProcessing.
   */
  private boolean neededProcessing = true;

  /** コマンドリスナーの保持リスト*/
  private Vector commandListenerBuf = new Vector();

  /**
   * Scale recorded when a scale drag begins in beginSetScale.
   */
  private double firstScale;
  /**
   * Body scale in model units per pixel. It is divided by currentZoom in the scale-bar length and
   * in the violation checks, so a larger scale makes the bar shorter.
   */
  private double currentScale;

  /**
   * Set by deleteImageKeyFrame. The next paint clears the image area, drops backgroundImage and
   * clears the flag.
   */
  private boolean refresh = false;

  MyMouseInputAdapter myMouseInputAdapter= null;

  /**背景の動きを移動させる*/
  private DragImage dragImageStateMachine;
  /**
   * Running product of the enlarge ratios applied by CommandEnlargeBody and by a live enlarge
   * drag. MyMouseInputAdapter.reinit sets it back to 1.0.
   */
  private double currentEnlargeScale = 1.0; //複数の体パーツを一括して拡大する機能

  private Body2D origBody2D = null;

  /**
   * Non-null only during manual tracking: beginManualTracking sets it, and prepareManualTracking
   * and finishManualTracking clear it. While it is set, the near and far menu actions and
   * switchNearFar change this value instead of running a command.
   */
  public Boolean prevNearFar = null;
  /**
   * Root-fit segment used during manual tracking. updateMTNearFar applies it to the body, and
   * switchRootFit2 toggles it against the moved marker.
   */
  public String prevRootFit = null;
  boolean isLoading = false;

  /**マーカー操作のためのイベントハンドリング*/
  private SegmentPointTop2D topPoint;

  /**
   * A single scale bar per panel. Its position survives repaints and is reset only by
   * reinitScaleBarPos.
   */
  ScaleBar infoScaleBar = new ScaleBar();
  /**
   * ScaleBar
   */
  class ScaleBar {
    /**
     * Vertical ruler whose length in pixels is the top point's height (100 when there is no top
     * point) times currentZoom divided by currentScale. A left-button press inside it begins a
     * drag. While dragging, tempOffset holds the displacement from pressedPoint, and startToDraw
     * changes only when the drag ends.
     */
    Point initialPos = new Point(20, 120);
    Point startToDraw = new Point(initialPos);

    Point tempOffset = new Point();
    Point pressedPoint = new Point();
  
    int width = 12;
    boolean isInMove = false;
  
    public ScaleBar() {
    }
  
    /**
     * True only when the left button is part of the event's modifiers and the point lies inside
     * the bar.
     */
    public boolean isSelected(MouseEvent me) {
      int masked = me.getModifiers() & InputEvent.BUTTON1_MASK;
      if (masked == InputEvent.BUTTON1_MASK) {
        if (isInScaleBar(me.getPoint())) {
          return true;
        }
      }
      return false;
    }
    
    public boolean getIsInMove() {
      return isInMove;
    }
    /**
     * Tests against the committed startToDraw, not currentPos. For example, with h=1.7, zoom 1 and
     * scale 0.01, len is 170. With the bar at (20,120), the point (25,150) gives xd=5 and yd=30,
     * which is inside.
     */
    public boolean isInScaleBar(Point p) {
      double h = 100;
      SegmentPointTop2D top = getTopPoint();
      if (null != top) h = getTopPoint().getHeight();
      int len = (int) (h*currentZoom/currentScale);
  
      int xd = p.x - startToDraw.x;
      int yd = p.y - startToDraw.y;
  
      if ((xd >= 0) && (yd >= 0) && (xd <= width) && (yd <= len)) {
        return true;
      }
  
      return false;
    }  
    
    /**
     * A second press while a move is already active is ignored, so the first press point stays the
     * reference.
     */
    public void beginMove(Point p) {
      if (isInMove) return;
  
      if (isInScaleBar(p)) {
        tempOffset.setLocation(0, 0);
        pressedPoint.setLocation(p);
        isInMove = true;
      }    
    }
    public void inMove(Point p) {
      if (!isInMove) return;
      Point mp = new Point(p);
      // Stores the total displacement since the press, not the step since the last drag event.
      tempOffset.x = mp.x - pressedPoint.x;
      tempOffset.y = mp.y - pressedPoint.y;
    }
    /**
     * Adds the total press-to-release displacement to startToDraw and clears the temporary state.
     * For example, start (20,100), press (25,130) and release (65,180) give a new start of
     * (60,150).
     */
    public void endMove(Point p) {
      if (!isInMove) return;
      Point mp = new Point(p);
      mp.x -= pressedPoint.x;
      mp.y -= pressedPoint.y;
      mp.x += startToDraw.x;
      mp.y += startToDraw.y;
      startToDraw = new Point(mp);
      tempOffset.setLocation(0,0);
      pressedPoint.setLocation(0,0);
      isInMove = false;
    }
    public Point currentPos() {
      // Where the bar is drawn: the committed start plus any in-progress drag offset.
      Point cp = new Point(startToDraw);
      cp.x += tempOffset.x;
      cp.y += tempOffset.y;
      return cp;
    }
  
    public int getLen() {
      double h = 100;
      SegmentPointTop2D top = getTopPoint();
      if (null != top) h = getTopPoint().getHeight();
      return (int) (h*currentZoom/currentScale);
    }
  
    public int getWidth() {
      return width;
    }
    
    public void initPos() {
      // Ignored during a drag so that a reset cannot undo an active move halfway through.
      if (isInMove) return;      
      startToDraw = new Point(20, 100);
      tempOffset = new Point();
      pressedPoint = new Point();
    }
    
    public void drawScaleBar(Graphics2D g) {
      double h = 100;
      SegmentPointTop2D top = getTopPoint();
      if (null != top) h = getTopPoint().getHeight();
      // The drawn length is also multiplied by the main panel's body-frame adjust_ratio, which the
      // hit test does not use.
      double len = (h*currentZoom/currentScale)*refMainPanel.bodyFrame.adjust_ratio;
  
      Point p = currentPos();
      Color oldColor = g.getColor();
  
      Color c1 = new Color(255, 255, 255, 255);
      Color c2 = new Color(255, 255, 255, 100);
      // The horizontal gradient runs from opaque white at the left edge to translucent white at
      // the right edge, at mid-height.
      GradientPaint gp = new GradientPaint(p.x, (int)(p.y+0.5*len), c1, p.x+width, (int)(p.y+0.5*len), c2);
  
      Arc2D.Float arc1 = new Arc2D.Float(p.x, p.y, width, width, 0F, 180F, Arc2D.PIE);
      Arc2D.Float arc2 = new Arc2D.Float(p.x, (float)(p.y+len-width), width, width, 180F, 180F, Arc2D.PIE);
      Rectangle2D.Float rect = new Rectangle2D.Float((float)p.x, (float)p.y, (float)width, (float)len);
  
      g.setPaint(gp);
      g.fill(rect);
      g.setPaint(Color.BLACK);
      g.draw(rect);
                                                                      
      // There is one tick per 20 height units, so the spacing is 20*zoom/scale pixels. Every fifth
      // tick is longer and labelled with cnt/5. With h=100, zoom 1 and scale 1 (adjust ratio 1),
      // ticks fall at 0, 20, 40, 60 and 80, and only the tick at 0 gets the label 0.
      int span = (int) (20*currentZoom/currentScale);
      int cnt = 0;
      int fh = g.getFontMetrics().getHeight();
      for (int i = 0 ; i < len ; i += span, cnt++) {
        if (cnt%5 == 0) {
          g.drawLine(p.x+width/4, p.y+i, p.x+width, p.y+i);
          g.drawString(cnt/5+zkmToString(""), p.x+width*3/2, p.y+i+fh/2);
        } else {
          g.drawLine(p.x+width/2, p.y+i, p.x+width, p.y+i);
        }
      }            
      // The bottom label is the integer part of h followed by its first decimal digit. For h=1.75,
      // over1m is 1 and over100mm is 17-10=7, so the label starts with 17.
      int over1m = (int)h;
      int over100mm = (int)(h*10)-over1m*10;
      g.drawString(over1m+""+over100mm+zkmToString(""), p.x+width*3/2, p.y+(int)len+fh/2);
  
      g.setColor(oldColor);    
    }

    // 暗号化された文字列を復号する。
    private static String zkmToString(String s) {
      // XORs each character with a key chosen by index modulo 5 from five fixed values. Running it
      // twice gives back the input.
      char[] cs = s.toCharArray();
      for (int i = 0; i < cs.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 37; break;
          case 1: key = 120; break;
          case 2: key = 66; break;
          case 3: key = 28; break;
          default: key = 5; break;
        }
        cs[i] = (char)(cs[i] ^ key);
      }
      return new String(cs);
    }
  }
  

  public SegmentPointTop2D getTopPoint() {
    return topPoint;
  }
  public void createSegmentPoint2D() {
    // Requires that no overlay exists yet, so resetSegmentPoint2D must run first, as reinit does.
    // The size slider is refreshed afterwards.
    Utils.kassert(topPoint == null);

    topPoint = SegmentPointTop2D.createTopSegments(this);
    updateAll();
  }
  public void resetSegmentPoint2D() {
    // The old overlay is destructed before the reference is dropped.
    if (topPoint != null) {
        topPoint.destruct(); 
    }

    topPoint = null; 
  }

  //------------------------------------------------------------------
  //  Method
  //------------------------------------------------------------------

  public Point getOriginalPoint() {
	return originalPoint;
  }

  public StatusPanel getStatusPanel() {
	return statusPanel;
  }

  public KeyFrameHistoryPanel getKeyframeHistoryPanel() {
	return keyframeHistoryPanel;
  }

  public void setMainFrame(MainFrame refMainFrame) {
	this.refMainFrame = refMainFrame;
  }

  /**
   * @param refMainPanel 設定する refMainPanel。
   */
  public void setMainPanel(MainPanel refMainPanel) {
	this.refMainPanel = refMainPanel;
  }

  /**
   * @return 設定されている refMainPanel。
   */
  public MainPanel getMainPanel() {
	return this.refMainPanel;
  }
	public void setMTControlFrame(ManualTrackingControlFrame refMTControlFrame) {
		this.refMTControlFrame = refMTControlFrame;
	}

  //------------------------------------------------------------------
  //  Constructor
  //------------------------------------------------------------------

  public BodyClickPanel(Body2DCoordinateManager body2DManager) {
    // Order matters. this() sets the size to 400x400, so zoomDimension starts at that size. The
    // scale and near table are read from the manager before the panel registers itself with it.
    // The option, status, slider and keyframe references remain null until their setters are
    // called.
    this();
    this.body2DManager = body2DManager;
    myMouseInputAdapter = new MyMouseInputAdapter(this);
    addMouseListener(myMouseInputAdapter);
    addMouseMotionListener(myMouseInputAdapter);

    currentScale = (float)body2DManager.getBody2D().getScale();
    nearArray = body2DManager.getNearOrFar();
    zoomDimension = new Dimension(getSize());

    eventStack = new EventStack();

    body2DManager.getBody();
        adjustInitialPosition();
        initOriginalPoint();
    body2DManager.setBodyClickPanel(this);
    dragImageStateMachine = new DragImage();

    bodyClickMode = new BodyClickMode(this);    
  }

  public void adjustInitialPosition(){
  }

  protected void paintComponent(Graphics g) {
    // Painting order: bodyClickMode, a full background-colour fill, the background image shifted
    // by the drag offset, the scale bar, then the segment overlay at the current time.
    super.paintComponent(g);
    bodyClickMode.draw(g); 


    // 画面の人間の表示
    Hashtable points = (Hashtable)body2DManager.getCurrentPoints().clone();
    Point p = dragImageStateMachine.getPos();

    Graphics2D g2d = (Graphics2D)g;

    Color ec = g2d.getColor();
    g2d.setColor(optionParameters.getBackGroundColor());
    g2d.fillRect(0, 0, getWidth(), getHeight());
    g2d.setColor(ec);

    // After deleteImageKeyFrame, the old image area at the drag offset is cleared and the image is
    // dropped, so nothing from the deleted keyframe is drawn below.
    if(refresh){
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      //背景画像をずらす
      g.translate(p.x, p.y);
      g.clearRect(0,0,zoomDimension.width, zoomDimension.height);
      g.translate(-p.x, -p.y);
      backgroundImage = null;
      refresh = false;
    }
    
    
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Each translate is reversed straight after drawing, so the scale bar and overlay are drawn in
    // plain panel coordinates.
    g.translate(p.x, p.y);  //背景画像をずらす

    if(backgroundImage != null){      
      g.drawImage(backgroundImage, 0, 0, zoomDimension.width, zoomDimension.height, 0, 0, backgroundImage.getWidth(this), backgroundImage.getHeight(this), this);
    }
    g.translate(-p.x, -p.y);

    // 2d のスケールバーの表示  
    infoScaleBar.drawScaleBar(g2d);
    
    // グラフのセグメントの2次元表示
    if(topPoint == null) return;
    // The overlay is drawn last so that it sits on top. With no overlay, painting stops after the
    // scale bar.
    topPoint.draw(g, getTime());
  }
  
  /**
   * 画像上の点と線を描画する。
   * @param g
   */
  private void drawBody(Graphics g, Hashtable points){
    // Scale violations are computed first so that the line colours chosen in connectingSegments
    // reflect the current points. The three fixed pairs are drawn after the tree.
    Body body = body2DManager.getBody();
    
    getScaleViolation(body, points);
    
    drawLineRecursive(body._root, g, points);
    connectingSegments(g, zkmToString(""), zkmToString(""), points);
    connectingSegments(g, zkmToString(""), zkmToString(""), points);
    connectingSegments(g, zkmToString(""), zkmToString(""), points);
  }

  /**
   * 線を描画する。（再帰呼び出し）
   * @param sg
   * @param g
   */
  private void drawLineRecursive(BodySegment sg, Graphics g, Hashtable points) {
    // The root draws nothing itself. Each non-root segment draws a line to its parent and to each
    // of its end sites, then recursion visits the children depth-first.
    if(sg._parent != null){
      connectingSegments(g, sg._parent._name, sg._name, points);

      for(int j=0; j < sg._endsitev.size(); j++){
        String endSiteName = sg.endsite_name(j);
        connectingSegments(g, sg._name, endSiteName, points);
      }
    }
    for (int i = 0; i < sg._children.size(); i++) {
      drawLineRecursive((BodySegment)sg._children.get(i), g, points);      	
    }
  }

  /**
   * 線を引くメソッド。angleとscaleの違反の場合は色を変える。
   * @param g
   * @param from
   * @param to
   */
  private void connectingSegments(Graphics g, String from, String to, Hashtable points){
    // Nothing is drawn if either end is hidden in the current draw mode or has no point.
    if(!body2DManager.isSegmentInMode(from) || !body2DManager.isSegmentInMode(to))return;
   
    Point2f fpn = (Point2f)points.get(from);
    Point2f tpn = (Point2f)points.get(to);

    if(fpn == null || tpn == null)return;

    // A lookup misses unless the Pair built here equals the stored key by value, because both
    // tables are keyed by Pair.
    Boolean isScaleViolation = (Boolean)scaleViolationTable.get(new Pair(from, to));
    Boolean isViolation = (Boolean)angleViolationTable.get(new Pair(from, to));

    Color drawLineColor;
    // Colour priority: a scale violation wins, then a true angle violation, then the default line
    // colour, which is also used when no angle entry exists.
    if(isScaleViolation != null && isScaleViolation.booleanValue()){
      drawLineColor = optionParameters.getScaleViolationLineColor();
    }else if(isViolation == null){
      drawLineColor = optionParameters.getLineColor();
    }else{
      drawLineColor = isViolation.booleanValue() ?
	optionParameters.getAngleViolationLineColor() : optionParameters.getLineColor();
    }
	// While manual tracking is being prepared, every line colour is inverted channel by channel.
	// For example, (255,0,0) becomes (0,255,255).
	if(myMouseInputAdapter.isPrepareManualTracking){
		int r = 255 - drawLineColor.getRed();
		int b = 255 - drawLineColor.getBlue();
		int green = 255 - drawLineColor.getGreen();
		drawLineColor =  new Color(r, green, b);
	}

    drawLineConnectingSegment(g, (int)(fpn.x + originalPoint.x), (int)(fpn.y + originalPoint.y),
	(int)(tpn.x + originalPoint.x), (int)(tpn.y + originalPoint.y), drawLineColor);
  }

  /**
   * 線を引く。
   * @param g
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   */
  private void drawLineConnectingSegment(Graphics g, int x1, int y1, int x2, int y2, Color c){
    // Draws a bar of line width from (x1,y1) toward (x2,y2), shortened by the point radius at each
    // end so that it stops at the marker circles. The rectangle is laid out along the x axis,
    // rotated by the line angle and moved to the start point. For example, (0,0) to (30,40) with
    // radius 5 gives distance 50, so the bar runs from 5 to 45 along the line.
    Graphics2D g2d = ((Graphics2D)g);
    Stroke stroke = g2d.getStroke();
    Color dc = g2d.getColor();
    double dx = x2 - x1;
    double dy = y2 - y1;
    double theta = Math.atan2(dy, dx);
    double distance = Math.sqrt(dx*dx + dy*dy);

    g2d.setStroke(new BasicStroke(optionParameters.getLineWidth()));
    // The fill uses alpha 64 so the image shows through, and a thin 0.5 outline is drawn in the
    // full colour. The caller's stroke and colour are restored at the end.
    g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64));
    double radius = optionParameters.getPointRadius();
    double width = optionParameters.getLineWidth();
    Rectangle2D.Double rect = new Rectangle2D.Double(radius, -width / 2, distance - 2 * radius, width);

    AffineTransform rot = new AffineTransform();
    AffineTransform trans = new AffineTransform();
    rot.rotate(theta);
    trans.translate(x1, y1);
    Shape shape = trans.createTransformedShape ( rot.createTransformedShape( rect));
    g2d.fill(shape);

    g2d.setColor(c);
    g2d.setStroke(new BasicStroke(0.5f));
    g2d.draw(shape);

    g2d.setStroke(stroke);
    g2d.setColor(dc);
  }

  /**
   * マウスの位置指定がマーカーの位置内かを確かめる。
   * @param point
   */
  private String isPointLocationedNearMarker(Point point){
    // Hit test using a circle of diameter 3*radius centred on each visible marker. For example,
    // radius 4 covers x-6 to x+6. Hashtable enumeration order decides which marker wins when
    // circles overlap. The cloned table is cleared so the manager's table is left untouched.
    Hashtable points = (Hashtable)body2DManager.getCurrentPoints().clone();

    Enumeration keys = points.keys();
    Ellipse2D.Float toRect;
    toRect = new Ellipse2D.Float();
    int border = optionParameters.getPointRadius();
    while(keys.hasMoreElements()){
      String name = (String)keys.nextElement();
      if(body2DManager.isSegmentInMode(name)){
	Point2f base = (Point2f)points.get(name);
	toRect.setFrame(base.x - border * 1.5, base.y - border * 1.5, 3 * border, 3 * border);
	if(toRect.contains(point)){
	  points.clear();
	  return name.equals(zkmToString("")) ? zkmToString("") : name;
	}
      }
    }
    points.clear();
    return null;
  }
 
  
  public void setBodySizeAdjustmentSlider(BodySizeAdjustmentSlider bodySizeAdjustmentSlider){
    this.bodySizeAdjustmentSlider = bodySizeAdjustmentSlider;
  }

  public void clearBgImage(){
    // Dropping the image and repainting leaves only the background colour and overlay.
    backgroundImage = null;
    repaint();
  }

  public void setBackgroundImage(Image img) {
    // Stores the image and recomputes the zoomed draw size from its current dimensions, but does
    // not repaint.
    backgroundImage =  img;
    zoomDimension.width = (int)(img.getWidth(this) * currentZoom);
    zoomDimension.height = (int)(img.getHeight(this) * currentZoom);
  }

 
  public Body2DCoordinateManager getBody2DManager() {
    return body2DManager;
  }

  public void setBody2DManager(Body2DCoordinateManager _body2DManager) {
    this.body2DManager = _body2DManager;
  }
    
  public Dimension getPreferredSize() {
    // Fixed preferred size, independent of the image or zoom.
    return new Dimension(400, 300);
  }

  //------------------------------------------------------------------
  //  Constructor
  //------------------------------------------------------------------

  public BodyClickPanel() {
    // Any exception from jbInit is printed and swallowed, so construction always completes.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  //------------------------------------------------------------------
  //  Initialize Component
  //------------------------------------------------------------------

  private void jbInit() throws Exception {
    setSize(400, 400);
  }


  public void updatePolygonBody(){
    // During manual tracking, the near flag chosen for the moved marker is written into that
    // marker's part position before the 3D pose is recomputed, so the new pose uses it.
    Body2D body2D = body2DManager.getBody2D();
    if(myMouseInputAdapter.getIsManualTrackMode() == true){
      Hashtable parts = body2D.getBody2DPartPositions();
      LorvovikPoint kp = (LorvovikPoint)parts.get(myMouseInputAdapter.getMovedMarker());
      if(kp != null){
        if(prevNearFar != null){
        	String  mm = myMouseInputAdapter.getMovedMarker();
        	if (mm != null) {
        		kp.near = prevNearFar.booleanValue();
        		parts.put(myMouseInputAdapter.getMovedMarker(), kp);
        		body2D.setBody2DPartPositions(parts);
        	}
        }
      }
    }

    // Always recomputes the 3D pose, whether or not tracking changed anything.
    Calc3D(body2D);
  }

  void this_ancestorResized(HierarchyEvent e) {
    // Zero or negative sizes are skipped so that calculateScale never runs on a panel that is not
    // yet laid out.
    Dimension size = this.getSize();
    if(size.width <= 0) return;
    if(size.height <= 0) return;
    calculateScale();
  }
  
  private void initOriginalPoint(){
    originalPoint.x = 0;
    originalPoint.y = 0;
  }
  
  public void calculateScale(){
  }

  public void beginSetScale(double scale){
	// Start of a scale drag. It is followed by settingScale for each change and by endSetScale at
	// the end.
	this.firstScale = scale;
	this.currentScale = scale;
	body2DManager.setScale(currentScale);
  }
  public void settingScale(double scale){
    // Updates the manager and the status label live during a scale drag, without going through the
    // undo stack.
    this.currentScale = scale;
    
    body2DManager.setScale(currentScale);
    
    statusPanel.setScaleLabel(currentScale, currentZoom);
  }
  public void endSetScale(){
    // Rescales the stored keyframes once the drag ends. Any failure is silently ignored.
    try{
      keyframeHistoryPanel.scaleKeyFrames();
    } catch (Exception err) {}
  }
  
  /**
   * Picks how the 3D pose is obtained. With fewer than two frames, a marker being moved, or the
   * scale bar being dragged, the pose is solved from the current 2D points. Otherwise the
   * trajectory is sampled at the normalised time (current-t0)/(tf-t0). For example, t0=0, tf=10
   * and current 2.5 give 0.25. The result goes to IK and the polygon body, and its angle
   * violations are merged in.
   */
  public void Calc3D(Body2D body2D){
    
    Body3D body3D = new Body3D(body2DManager.getBody());
    Calc3D	calc3d = new Calc3D(body2DManager.getBody());

    BodyTraj traj = keyframeHistoryPanel.bodyTraj;
    if(traj.getNumOfFrame() < 2 || myMouseInputAdapter.movedMarker != null || this.infoScaleBar.getIsInMove() ) {
      calc3d.calc3d(body2D, body3D, body2D.getRootFit()); 
        pbody._2DTransferOff();
    } else {
      // With a trajectory, the polygon body is given the root offset at the current keyframe; in
      // the solved case its 2D transfer is switched off.
      traj.calc( (keyframeHistoryPanel.currentKeyframes.getCurrentKeyframe() - traj.t0()) / (traj.tf() - traj.t0()) , body3D);
      
      Vector3d rootDiff = traj.calcRootDiff(new Float(keyframeHistoryPanel.currentKeyframes.getCurrentKeyframe()));
      pbody._2DTransferOn(rootDiff);
    }
    IK.set3D(body3D);
    pbody.set3D(body3D);
    angleViolationTable.putAll(body3D._angleViolationTable);
    
  }

  private void calculateRelativeOriginalPoint(){
    // Returns without changes when no image is loaded. Otherwise only zoomDimension is updated
    // from the image size and the current zoom.
    if(backgroundImage == null)return;
    Dimension currentDimension = new Dimension(backgroundImage.getWidth(this), backgroundImage.getHeight(this));
    Point start = new Point();
    start.setLocation(zoomClickedPoint);
    
    zoomDimension.setSize((int)(backgroundImage.getWidth(this) * currentZoom), (int)(backgroundImage.getHeight(this) * currentZoom));
  }
  

  public void setSegmentNameTable(Map table) {
	this.segmentName = table;
  }

  public void setStatusPanel(StatusPanel statusPanel) {
	this.statusPanel = statusPanel;
  }

  public void setDrawMode(int mode) {
	body2DManager.setDrawMode(mode);
	repaint();
  }

  public OptionParameters getOptionParameters() {
	return optionParameters;
  }

  public void setOptionParameters(OptionParameters optionParameters) {
	this.optionParameters = optionParameters;
  }

  public void resetZoom(){
    // First reverses the last image drag through a command, then zooms back to 1.0 from the
    // current zoom. Both go onto the undo stack, and stack errors are ignored.
    dragImageStateMachine.reset();
    try{
      Hashtable points = body2DManager.getCurrentPoints();
      execute(new CommandChangeZoom(1F, currentZoom, points));
    }catch(EventStackException e){}
    repaint();
  }

  public void setImageKeyFrame(ImageKeyFrame k) {
    setImageKeyFrame(k.getTime(), k);
  }

  public void setImageKeyFrame(double t, ImageKeyFrame k) {
    // Moves the manager and status label to the keyframe's time. An image load failure is logged
    // and the previous background is kept.
    setTime(t);
    bodySizeAdjustmentSlider.repaint();
    try {
      setBackgroundImage(k.getImage());
    } catch(Exception ex) {
      Logger.log(zkmToString(""));    
    }
  }

  public void switchNearFar(){
    // Flips the flag only while manual tracking has one. The pose is recomputed and repainted in
    // every case.
    if(prevNearFar != null){
      prevNearFar = new Boolean(!prevNearFar.booleanValue());
    }
    updatePolygonBody();
    repaint();
  }

  public void switchRootFit(boolean isAnkle){
    // Sets the root fit to the popup segment when true and clears it when false.
    if(isAnkle)prevRootFit = selectedPopupSegment;
    else prevRootFit = null;
  }

  public void switchRootFit2(){
    // Toggles the root fit against the moved marker. None becomes the marker, the same marker
    // becomes none, and a different marker replaces the old one. For example, a root fit on marker
    // A clicked again for A is cleared, while B replaces A.
    if (prevRootFit == null) {
      prevRootFit = myMouseInputAdapter.movedMarker;
      updatePolygonBody();
      repaint();
      return;
    }
    if (prevRootFit.equals(myMouseInputAdapter.movedMarker)) {
      prevRootFit = null;
    } else {
      prevRootFit = myMouseInputAdapter.movedMarker;
    }
    updatePolygonBody();
    repaint();
  }

  private synchronized JPopupMenu createPopupMenu()
  {
    // Synchronized and lazy. The items and their listeners are created only on the first call, and
    // each later call only updates which items are enabled.
    if (nearOrFarMenu == null)
    {
      // pop menuの項目を作成する。
      
      nearOrFarMenu = new JPopupMenu(zkmToString(""));
      near = new JMenuItem(zkmToString(""));
      far  = new JMenuItem(zkmToString(""));
      String rootFitStr = Resources.textBundle.getString(zkmToString(""));
      String cancelRootFitStr = Resources.textBundle.getString(zkmToString(""));
      rootFit = new JMenuItem(rootFitStr);
      cancelRootFit = new JMenuItem(cancelRootFitStr);

      animEditor    = new JMenuItem(Resources.textBundle.getString(zkmToString("")));
      fcurve  = new JMenuItem(Resources.textBundle.getString(zkmToString("")));
      dope = new JMenuItem(Resources.textBundle.getString(zkmToString("")));
      
      near.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Deferred with invokeLater so that the command runs after the popup event has finished.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              try{
                // Outside manual tracking, this runs an undoable near/far command and resets the
                // overlay keyframe. During tracking it only changes the pending flag and
                // recomputes the pose.
                if(prevNearFar == null){
                  execute(new CommandChangeNearOrFar(true, selectedPopupSegment, nearArray));
                  topPoint.resetKeyframe();
                  repaint();
                }else{
                  prevNearFar = new Boolean(true);
                  updatePolygonBody();
                }
              }catch(EventStackException ex){}
            }
          });
        }
      });
      far.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              try{
                if(prevNearFar == null){
                  execute(new CommandChangeNearOrFar(false, selectedPopupSegment, nearArray));
                  topPoint.resetKeyframe();
                  repaint();
                }else{
                  prevNearFar = new Boolean(false);
                  updatePolygonBody();
                }
              }catch(EventStackException ex){}
            }
          });
        }
      });
      rootFit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              try{
                // With no root fit yet, an undoable command sets it to the popup segment. During
                // tracking, when a root fit already exists, only the pending value is replaced.
                // Stack errors are logged.
                if(prevRootFit == null){
                  execute(new CommandChangeRootFit(prevRootFit, selectedPopupSegment, body2DManager.getBody2D()));
                  topPoint.resetKeyframe();
                  repaint();
                }else{
                  prevRootFit = selectedPopupSegment;
                  updatePolygonBody();
                }
              }catch(EventStackException ex){
		Logger.logException(ex);
	      }
            }
          });
        }
      });
      cancelRootFit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              try{
                // Does nothing unless a root fit is set. Otherwise an undoable command moves from
                // the current root fit to none.
                if(prevRootFit != null){
                  execute(new CommandChangeRootFit(prevRootFit, null, body2DManager.getBody2D()));
                  topPoint.resetKeyframe();
                  repaint();
                }
              }catch(EventStackException ex){
	      }
            }
          });
        }
      });

      animEditor.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
	      // Each editor item opens the animation editor. The f-curve and dope actions then select
	      // editor panel 0 and 1 respectively.
	      refMainFrame.getMainPanel().showAnimationEditor();
	    }
	  });
	}
      });
      fcurve.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  SwingUtilities.invokeLater(new Runnable() {
            public void run() {
	      refMainFrame.getMainPanel().showAnimationEditor();
	      refMainFrame.getMainPanel()._animationEditor.selectEditorPanel(0);
	    }
	  });
	}
      });
      dope.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  SwingUtilities.invokeLater(new Runnable() {
            public void run() {
	      refMainFrame.getMainPanel().showAnimationEditor();
	      refMainFrame.getMainPanel()._animationEditor.selectEditorPanel(1);
	    }
	  });
	}
      });
      
      nearOrFarMenu.add(near);
      nearOrFarMenu.add(far);
      nearOrFarMenu.add(rootFit);
      nearOrFarMenu.add(cancelRootFit);
      nearOrFarMenu.add(animEditor);
    }
    
    // In manual tracking the enabled items follow the pending flag: near is disabled when the flag
    // is true and far is disabled when it is false.
    if(myMouseInputAdapter.getIsManualTrackMode() == true){
      if(prevNearFar){
	near.setEnabled(false);
	far.setEnabled(true);
      }else{
	near.setEnabled(true);
	far.setEnabled(false);
      }
    }else{
      Object key = nearArray.get(selectedPopupSegment);
      // Outside tracking, near is enabled only when the stored value equals
      // Boolean.valueOf(LorvovikPoint.FAR). Any other value, including a missing entry, enables
      // far instead.
      if(Boolean.valueOf(LorvovikPoint.FAR).equals(key)){
        near.setEnabled(true);
        far.setEnabled(false);
      }else{
        near.setEnabled(false);
        far.setEnabled(true);
      }
    }

    // The editor items are enabled only when the popup name is an actual body segment. Root fit is
    // enabled either way.
    if (body2DManager.getBody().getSegment(selectedPopupSegment) != null) {
      animEditor.setEnabled(true);
      fcurve.setEnabled(true);
      dope.setEnabled(true);
      rootFit.setEnabled(true);
    } else {
      rootFit.setEnabled(true);
      animEditor.setEnabled(false);
      fcurve.setEnabled(false);
      dope.setEnabled(false);
    }

    return nearOrFarMenu;
  }

  public void reset() {

  }
        
  public double getTime() {
    // The current time comes from the main panel's time slider.
    return refMainPanel.getTimeSlider().getActiveTime();
  }
  public void updateTime(double t) {
    // Passes false to setActiveTime along with the time.
    refMainPanel.getTimeSlider().setActiveTime(t, false);
  }


  /**
   * マーカ点の2次元座標値を返す。
   * @return マーカ点の2次元座標。
   */
  public Hashtable getPoints() {
    // Hashtable.clone is shallow, so the Point2f values are still shared with the manager.
    return (Hashtable)body2DManager.getCurrentPoints().clone();
  }

  public float getZoom() {
	return currentZoom;
  }
  public double getCurrentScale() {
	return currentScale;
  }

  public PolygonBody getPolygonBody() {
    return this.pbody;
  }
  public void setPolygonBody(PolygonBody pbody) {
    this.pbody = pbody;    
    // Registers this panel with the new body's 3D frame, so the body must already have its frame.
    this.pbody.getFrame3D().addObserver(this);    
  }

  public Body2D getBody2D() {
    return body2DManager.getBody2D();
  }  
  public void _setBody2D(Body2D body2D) {
    // Applies the scale and then the body directly, outside the undo stack. setBody2D goes through
    // a command instead.
    setCurrentScale(body2D._scale);
    this.body2DManager.setBody2D(body2D);
  }
  public void setBody2D(Body2D body2D) {
    try{
      execute(new CommandSetBody2D(body2D));
    }catch(EventStackException e){}
  }

  private boolean _insertKeyframe(){
    // Solves a 3D pose from the current 2D body and inserts both at the current time. The lookup
    // before insertion tells whether a keyframe already existed at that time, and the method
    // returns true in that case. autosaveRollback uses that result.
    Body2D body2D = body2DManager.getBody2D();
    Body3D pbody = new Body3D();
    Calc3D calc3d = new Calc3D(body2DManager.getBody());
    calc3d.calc3d(body2D, pbody, body2D.getRootFit());
    Body2D oldBody2D = keyframeHistoryPanel.bodyTraj.getBody2Dat((float)getTime());
    keyframeHistoryPanel.bodyTraj.insertKeyFrame(body2D, pbody);
    boolean overwrote;
    if(oldBody2D == null)overwrote = false;
    else overwrote = true;
    
    
    return overwrote;
  }

  private void autosaveRollback(boolean autoSaved, boolean overwrote){
    // Cancel methods restore the previous state before calling this. If the command created a new
    // keyframe, it is deleted. If it overwrote one, the keyframe is reinserted from the restored
    // state, which regenerates the old content.
    if(autoSaved){
      if(!overwrote){
	keyframeHistoryPanel.bodyTraj.deleteKeyFrameAt((float)getTime());      
      }else{
	_insertKeyframe();
      }
    }
  }

  public void setNeededProcessing(boolean flag){
	this.neededProcessing = flag;
  }
  public boolean isNeededProcessing(){
	return neededProcessing;
  }

  public void updateAll() {
    // Does nothing until a size slider has been set.
    if(bodySizeAdjustmentSlider == null)return;
    bodySizeAdjustmentSlider.update();
  }

  public void initialView(){
    if (topPoint != null) {
        // Passes true for both setActive arguments on the overlay, then repaints.
        topPoint.setActive(true , true );
    } 
    repaint();
  }
  public void update() {
  }
  
  public void updateData() {
  }

  public void setCurrentScale(double currentScale){
    // The value is stored at float precision. The slider and status panel must already be set.
    this.currentScale = (float)currentScale;
    
    body2DManager.setScale(this.currentScale);
    bodySizeAdjustmentSlider.updateValue();
    
    
    statusPanel.setScaleLabel(this.currentScale, currentZoom);
    
  }

  public void addCommandListener(CommandListener l){
	commandListenerBuf.addElement(l);
  }

  private void setTime(double t) {
    body2DManager.setTime(t);
    statusPanel.setTimeLabel(t);
  }

  public void reinit(){
    // Order matters. The reset-zoom commands run before eventStack.reset, so they are not left on
    // the history. Listeners get the reset event 104, and the overlay is destructed before being
    // recreated because createSegmentPoint2D asserts that none exists.
    setCurrentScale(body2DManager.getCurrentScale());
    resetZoom();
    this.adjustInitialPosition();
    initOriginalPoint();
    eventStack.reset();
    updateData();
    updatePolygonBody();
    dragImageStateMachine.reinit();
    myMouseInputAdapter.reinit();
    reinitScaleBarPos();

    processCommandEvent(new CommandEvent(104));
    resetSegmentPoint2D();	
    createSegmentPoint2D();
  }

  public void removeCommandListener(CommandListener l){
	commandListenerBuf.removeElement(l);
  }

  private void processCommandEvent(CommandEvent ce) {
	// Iterates over a clone so that listeners can add or remove listeners while being notified.
	// Each event reaches a listener through exactly one of the four callbacks, chosen by the event
	// kind.
	Vector clone = (Vector)commandListenerBuf.clone();
	for (java.util.Enumeration e = clone.elements(); e.hasMoreElements() ;) {
	  CommandListener cl = (CommandListener)e.nextElement();
	  if (ce.isCommandDo()) {
		cl.commandDone(ce);
	  } else if (ce.isCommandUndo()) {
		cl.commandUndone(ce);
	  } else if (ce.isCommandRedo()) {
		cl.commandRedone(ce);
	  } else if (ce.isStateReset()) {
		cl.commandStateReset(ce);
	  }
	}
  }

  public void executeFromOutside(Command com) {
	try {
	  execute(com);
	} catch (EventStackException ex) { }
  }

  
  final void execute(Command com) throws EventStackException {
	try {
	  // A failing command is rethrown before any notification or repaint, so listeners hear only
	  // about commands that succeeded, through event 101.
	  eventStack.doCommand(com);
	} catch (EventStackException ex) {
	  throw ex;
	}
	processCommandEvent(new CommandEvent(101));
	repaint();
  }

  
    
  public void undo(){
	try{
	  if(log.isInfoEnabled())log.info(zkmToString(""));
	  // Undo runs only when the stack allows it and then sends event 102. The marker position
	  // refresh and repaint happen even when nothing was undone.
	  if (eventStack.canUndoNext()) {
		eventStack.undoCommand();
		processCommandEvent(new CommandEvent(102));
	  }
	 }catch(EventStackException ex) {
		Logger.logException(ex);
	 }
	 myMouseInputAdapter.updateMarkerPos();
	 repaint();
  }
  public void redo(){
	try{
	  // Mirrors undo, sending event 103 when a redo took place.
	  if (eventStack.canRedoNext()) {
		eventStack.redoCommand();
		processCommandEvent(new CommandEvent(103));
	  }
	}catch(EventStackException ex) {
      Logger.logException(ex);
	}
	myMouseInputAdapter.updateMarkerPos();
	repaint();
  }
  public boolean canUndo() {
	return eventStack.canUndoNext();
  }
  public boolean canRedo() {
	return eventStack.canRedoNext();
  }

  public void setKeyFrameHistoryPanel(KeyFrameHistoryPanel keyFrameHistoryPanel) {
	this.keyframeHistoryPanel = keyFrameHistoryPanel;
  }


  public void deleteImageKeyFrame(){
    // The actual clearing happens on the next paint.
    refresh = true;
    repaint();
  }


  public void updateBody(Body2DCoordinateManager manager){
    // Replaces the manager reference; the current scale and near table are not reloaded from it.
    this.body2DManager = manager;
    updateData();
  }

  public void setIsLoading(boolean isLoading){
	this.isLoading = isLoading;
  }

  public void resetBody2D(){
    // Requires an overlay, because topPoint is used without a null check.
    topPoint.resetKeyframe();
  }

  private double getScaleViolation(Body body, Hashtable points) {
    // First checks a fixed chain of named segments, then the whole tree. Both passes write entries
    // into scaleViolationTable, and the smallest ratio found is returned.
    BodySegment groot = body._root;
    return getScaleViolationRecursive(groot, points, getViolationScaleWithAdditionalRestriction(body, points, Double.MAX_VALUE));
  }
  
  /**
   * For each of three fixed segment pairs, the model length is divided by the on-screen distance
   * between their points, giving model units per pixel. A pair is flagged when
   * currentScale/currentZoom is more than 1% above that ratio. For example, length 0.45 over 90 px
   * gives 0.005, and a view scale of 0.0051 exceeds 0.00505, so the pair is flagged. A missing
   * segment or point throws NullPointerException, which stops the checks and returns min as it
   * stands.
   */
  private double getViolationScaleWithAdditionalRestriction(Body body, Hashtable points, double min){
    double segment1Scale, segment2Scale, segment3Scale;
    
    try {
      Vector3d parentEndSite = ((BodySegment)body._segmentTable.get(zkmToString(""))).getSegmentVec();
      Vector3d kneeEndSite = ((BodySegment)body._segmentTable.get(zkmToString(""))).getSegmentVec();
      Vector3d hipEndSite = ((BodySegment)body._segmentTable.get(zkmToString(""))).getSegmentVec();
      Vector3d knee2EndSite = ((BodySegment)body._segmentTable.get(zkmToString(""))).getSegmentVec();
      Vector3d hip2EndSite = ((BodySegment)body._segmentTable.get(zkmToString(""))).getSegmentVec();
      // Copies the first end-site vector before adding to it, so the stored end site is not
      // changed.
      Vector3d ineedEndSite = new Vector3d( (Vector3d)((BodySegment)body._segmentTable.get(zkmToString("")))._endsitev.get(0));
      ineedEndSite.add(hip2EndSite);
      
      parentEndSite.sub(kneeEndSite);
      hipEndSite.sub(knee2EndSite);
      
      segment1Scale = parentEndSite.length();
      segment2Scale = hipEndSite.length();
      segment3Scale = ineedEndSite.length();
      
      Point2f parentEndSitePoint = (Point2f)points.get(zkmToString(""));
      Point2f kneePoint = (Point2f)points.get(zkmToString(""));
      Point2f hipPoint = (Point2f)points.get(zkmToString(""));
      Point2f knee2Point = (Point2f)points.get(zkmToString(""));
      Point2f hip2Point = (Point2f)points.get(zkmToString(""));
      Point2f ineedPoint = (Point2f)points.get(zkmToString(""));
      
      float kneeLen = parentEndSitePoint.distance(kneePoint);
      float hipLen = hipPoint.distance(knee2Point);
      float ineed = hip2Point.distance(ineedPoint);
      
      double parentScaleViolation = segment1Scale / kneeLen;
      double knee1ScaleViolation = segment2Scale / hipLen;
      double ineedViolation = segment3Scale / ineed;

      
      if((currentScale / currentZoom) > parentScaleViolation*1.01){
	scaleViolationTable.put(new Pair(zkmToString(""), zkmToString("")), new Boolean(true));
      }else{
	scaleViolationTable.put(new Pair(zkmToString(""), zkmToString("")), new Boolean(false));
      }
      if((currentScale / currentZoom) > knee1ScaleViolation*1.01){
	scaleViolationTable.put(new Pair(zkmToString(""), zkmToString("")), new Boolean(true));
      }else{
	scaleViolationTable.put(new Pair(zkmToString(""), zkmToString("")), new Boolean(false));
      }
      if((currentScale / currentZoom) > ineedViolation*1.01){
	scaleViolationTable.put(new Pair(zkmToString(""), zkmToString("")), new Boolean(true));
      }else{
	scaleViolationTable.put(new Pair(zkmToString(""), zkmToString("")), new Boolean(false));
      }
      if(parentScaleViolation < min){
        min = parentScaleViolation;
      }
      double scaleViolationValue = knee1ScaleViolation;
      if(scaleViolationValue < min)min = knee1ScaleViolation;        
    }catch(java.lang.NullPointerException e){}
    
    return min;
  }
  
  private double getScaleViolationRecursive(BodySegment segment, Hashtable points, double min) {
    BodySegment par = segment._parent;
    double segmentVal;
    
    // The root has no parent and is only recursed through. For each other segment, the
    // model-to-screen ratio uses the same 1% tolerance as the fixed pairs. Two points in the same
    // place give an infinite ratio, which is never flagged.
    if (par != null) {
      segmentVal = segment.getSegmentVec().length();        
      String parentName = segment._parent.getName();        
      
      Point2f f = (Point2f)points.get(segment.getName());
      Point2f b = (Point2f)points.get(parentName);
      float dist = f.distance(b);
      
      double scaleViolation = (segmentVal / dist);
      
      if((currentScale / currentZoom) > scaleViolation*1.01){
	scaleViolationTable.put(new Pair(segment._parent.getName(), segment.getName()), new Boolean(true));
      }else{
	scaleViolationTable.put(new Pair(segment._parent.getName(), segment.getName()), new Boolean(false));
      }
      
      if(scaleViolation < min){
        min = scaleViolation;
      }
      // End sites are measured from this segment's point to the end-site point and compared
      // against currentScale.
      for(int i = 0 ; i < segment._endsitev.size(); i++){
        String endSiteName = segment.endsite_name(i);
        double endSiteleng = ((Vector3d)segment._endsitev.get(i)).length();
        dist = ((Point2f)points.get(endSiteName)).distance(f);
        scaleViolation = (endSiteleng / dist);
        
        if(currentScale > scaleViolation){
          scaleViolationTable.put(new Pair(segment.getName(), endSiteName), new Boolean(true));
        }else{
          scaleViolationTable.put(new Pair(segment.getName(), endSiteName), new Boolean(false));
        }
        if(scaleViolation < min)min = scaleViolation;
      }
    }
    for (int i = 0; i < segment._children.size(); i++) {
      min = getScaleViolationRecursive((BodySegment)segment._children.get(i), points, min);      
    }
    return min;    
  }

  public void reinitScaleBarPos()
  {
    // Skipped when there is no scale bar. The bar's own initPos then ignores the reset during a
    // drag.
    if (null == infoScaleBar) return;
    infoScaleBar.initPos();
	this.repaint();
  }

  public void moveImage(int x, int y) {
    dragImageStateMachine.moveImage(x, y);
  }
  
  public Point getImagePos() {
	return dragImageStateMachine.getPos();
  }

  // 暗号化された文字列を復号する。
  private static String zkmToString(String s) {
    // XORs each character with one of five fixed keys selected by index modulo 5, so applying it
    // twice restores the input.
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 70; break;
        case 1: key = 106; break;
        case 2: key = 115; break;
        case 3: key = 51; break;
        default: key = 41; break;
      }
      cs[i] = (char)(cs[i] ^ key);
    }
    return new String(cs);
  }

  /**
   * 背景画像のドラッグ状態を管理する。
   */
  private class DragImage {
    /**
     * relative is the image's drawn offset and starts at (0,50). During a drag it moves live while
     * offset_x and offset_y add up the total. When the drag ends, the live move is taken back and
     * replayed as a single CommandDragImage, so the whole drag becomes one undo step. For example,
     * drags of +10 and +5 give offset 15, and the command moves the image 15.
     */
    private boolean isDragging = false;
    private int offset_x;
    private int offset_y;
    private Point relative = new Point();

    DragImage() {
      offset_x = 0;
      offset_y = 0;
      relative.setLocation(0, 50);
    }

    public void startDraggingImage(int x, int y) {
      // Clears the totals for the new drag. The press coordinates are not needed because only the
      // deltas are used.
      offset_x = 0;
      offset_y = 0;
      isDragging = true;
    }

    public void draggingImage(int dx, int dy) {
      if (!isDragging) return;
      offset_x += dx;
      offset_y += dy;
      relative.translate(dx, dy);
    }

    public void finishDraggingImage() {
      if (!isDragging) return;
      relative.translate(-offset_x, -offset_y);
      try {
        // A command is recorded only when an image exists and the drag moved it. The dragging flag
        // is cleared even if the command fails.
        if (backgroundImage != null && (offset_x != 0 || offset_y != 0)) {
          execute(new CommandDragImage(offset_x, offset_y));
        }
      } catch (EventStackException ex) {
      } finally {
        isDragging = false;
      }
    }

    public boolean isDraggingImage() {
      return isDragging;
    }

    public void moveImage(int x, int y) {
      // Moves the image without touching the drag totals. It is used both by CommandDragImage and
      // by outside callers.
      relative.translate(x, y);
    }

    public Point getPos() {
      // Returns a copy, so callers cannot move the image through it.
      return new Point(relative);
    }

    public void reinit() {
      relative.setLocation(0, 50);
      offset_x = 0;
      offset_y = 0;
      isDragging = false;
    }

    public void reset() {
      // The totals still hold the last finished drag, so this reverses that drag through an
      // undoable command before clearing them.
      try {
        execute(new CommandDragImage(-offset_x, -offset_y));
      } catch (EventStackException ex) {}
      offset_x = 0;
      offset_y = 0;
    }
  }

  class CommandSetBody2D implements Command {
	/**
	 * Swaps the whole 2D body for a new one. It keeps getClone copies of the previous and next
	 * bodies so that undo and redo can apply them again.
	 */
	private Body2D o_prevBody2d;
	private Body2D o_nextBody2d;
    private double d_prevScale;
    private double d_nextScale;

    private boolean autoSaved=false;
    private boolean overwrote=false;

	public CommandSetBody2D(Body2D body2d) {
	 	//この段階で現在のBody2Dの状態を取得する
	  	Body2D o_prevBodyClickPointDataD = body2DManager.getBody2D();
	  	// The previous state is taken from the manager when the command is built, not when it
	  	// runs.
	  	o_nextBody2d = body2d.getClone();
		o_prevBody2d = o_prevBodyClickPointDataD.getClone();

        d_prevScale = currentScale;
        d_nextScale = o_nextBody2d.getScale();
        // 自動Key Frame作成のチェック
        if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
	}  

    /**
     * 変更前と変更後のBody2Dを直接与える。
     */
  	public CommandSetBody2D(Body2D initBody2D, Body2D nextBody2d) {
        // The previous state is passed in by the caller. Manual tracking uses this with the body
        // saved at the start of tracking, because by then the manager's body has already changed.
        Body2D o_prevBodyClickPointDataD = initBody2D;
        o_nextBody2d = nextBody2d.getClone();
		o_prevBody2d = o_prevBodyClickPointDataD.getClone();

        d_prevScale = currentScale;
        d_nextScale = o_nextBody2d.getScale();
        // 自動Key Frame作成のチェック
        if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
    }  
  
	public synchronized boolean execute() throws ExecuteCommandException {
	    // Installs the stored next body and, when auto save was on at construction, inserts a
	    // keyframe and records whether it overwrote one.
	    body2DManager.setBody2D(o_nextBody2d);
		//自動作成オプションが選択されていればここでautosaveする。
        if(autoSaved) overwrote = _insertKeyframe();
	    return true;
	}  
  
	public synchronized boolean cancel() throws CancelCommandException {
	  body2DManager.setBody2D(o_prevBody2d);
      autosaveRollback(autoSaved, overwrote);
      return true;
  	}  
  }
	
    
  class CommandChangeZoom implements Command {
  	/**
  	 * execute scales the stored markers by current/last zoom and cancel by last/current. For
  	 * example, 1.0 to 2.0 doubles the coordinates and cancel halves them. The zoom, zoomed image
  	 * size, slider enlarge scale and status label are updated each way.
  	 */
  	float f_lastZoom;
	float f_currentZoom;
	Hashtable v_markerPoints;
	boolean autoSaved=false;
	boolean overwrote=false;
	
	public CommandChangeZoom(float currentZoom, float lastZoom, Hashtable markerPoints){
	  f_currentZoom = currentZoom;
	  f_lastZoom = lastZoom;
	  v_markerPoints = markerPoints;
	  if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
	}
  
	public synchronized boolean execute() throws ExecuteCommandException {
        CoordinationManipulation.scaleAll(v_markerPoints.elements(), f_currentZoom/f_lastZoom);
        body2DManager.setCurrentZoom(f_currentZoom);
		currentZoom = f_currentZoom;
        calculateRelativeOriginalPoint();
        bodySizeAdjustmentSlider.setEnlargeScale(currentZoom);

        statusPanel.setScaleLabel(currentScale, currentZoom);

        if(autoSaved) overwrote = _insertKeyframe();
		return true;
	}
  
	public synchronized boolean cancel() throws CancelCommandException {
        CoordinationManipulation.scaleAll(v_markerPoints.elements(), f_lastZoom/f_currentZoom);
        body2DManager.setCurrentZoom(f_lastZoom);
		currentZoom = f_lastZoom;
        calculateRelativeOriginalPoint();
        bodySizeAdjustmentSlider.setEnlargeScale(currentZoom);

        statusPanel.setScaleLabel(currentScale, currentZoom);
        autosaveRollback(autoSaved, overwrote);
		return true;
  	}
  }
  
  
  class CommandMoveAllMarker implements Command {
	/**
	 * Translates every stored marker by the difference between the two points. cancel applies the
	 * opposite difference.
	 */
	private Point o_prevPoint;
	private Point o_nextPoint;
	private Hashtable v_markerPoints;
    boolean autoSaved=false;
    boolean overwrote=false;
	
	public CommandMoveAllMarker(Point prevPoint, Point nextPoint, Hashtable markerPoints){
	  o_prevPoint = prevPoint;
	  o_nextPoint = nextPoint;
	  v_markerPoints = markerPoints;
	  if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
	}
  
	public synchronized boolean execute() throws ExecuteCommandException {
	  CoordinationManipulation.translateAll(v_markerPoints.elements(), o_nextPoint.x-o_prevPoint.x, o_nextPoint.y-o_prevPoint.y);
      if(autoSaved) overwrote = _insertKeyframe();
	  return true;
	}
  
	public synchronized boolean cancel() throws CancelCommandException {
	  CoordinationManipulation.translateAll(v_markerPoints.elements(), o_prevPoint.x-o_nextPoint.x, o_prevPoint.y-o_nextPoint.y);
      autosaveRollback(autoSaved, overwrote);
	  return true;
  	}
  }
  
  
  class CommandMoveSpecificMarker implements Command {
	/**
	 * Places one marker at an absolute position: the next point on execute and the previous point
	 * on cancel. One particular marker name also moves a second marker to the same place.
	 */
	private Point o_prevPoint;
	private Point o_nextPoint;
    private String s_marker;
	private Hashtable v_markerPoints;
    boolean autoSaved=false;
    boolean overwrote=false;

    public CommandMoveSpecificMarker(Point prevPoint, Point nextPoint, String marker, Hashtable markerPoints) {
	  o_prevPoint = prevPoint;
	  o_nextPoint = nextPoint;
      s_marker = marker;
	  v_markerPoints = markerPoints;
	  if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
    }
  
    public synchronized boolean execute() throws ExecuteCommandException {
      CoordinationManipulation.moveOne(v_markerPoints.get(s_marker), o_nextPoint.x, o_nextPoint.y);
      if(s_marker.equals(zkmToString(""))){
        CoordinationManipulation.moveOne(v_markerPoints.get(zkmToString("")), o_nextPoint.x, o_nextPoint.y);
      } 
      if(autoSaved) overwrote = _insertKeyframe();
      return true;
    }
  
    public synchronized boolean cancel() throws CancelCommandException {
      CoordinationManipulation.moveOne(v_markerPoints.get(s_marker), o_prevPoint.x, o_prevPoint.y);
      if(s_marker.equals(zkmToString(""))){
        CoordinationManipulation.moveOne(v_markerPoints.get(zkmToString("")), o_prevPoint.x, o_prevPoint.y);
      }
      autosaveRollback(autoSaved, overwrote);
      return true;
    }

    // 暗号化された文字列を復号する。
    private static String zkmToString(String s) {
      // Same XOR scheme as the others, with its own five keys cycling by index.
      char[] cs = s.toCharArray();
      for (int i = 0; i < cs.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 39; break;
          case 1: key = 1; break;
          case 2: key = 84; break;
          case 3: key = 32; break;
          default: key = 22; break;
        }
        cs[i] = (char)(cs[i] ^ key);
      }
      return new String(cs);
    }
  }

  
  class CommandChangeNearOrFar implements Command {
	/**
	 * The previous flag is read when execute runs, not at construction, so a redo captures
	 * whatever value is current at that time.
	 */
	private boolean i_nextNearOrFar;
	private boolean i_prevNearOrFar;
    private String s_marker;
	private Hashtable v_nearArray;
    boolean autoSaved=false;
    boolean overwrote=false;

	public  CommandChangeNearOrFar(boolean nextNearOrFar, String marker, Hashtable nearArray){
      i_nextNearOrFar = nextNearOrFar;
      s_marker = marker;
	  v_nearArray = nearArray;
	  if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
	}  
  
	public synchronized boolean execute() throws ExecuteCommandException {
      i_prevNearOrFar = ((Boolean)v_nearArray.get(s_marker)).booleanValue();
      v_nearArray.put(s_marker, new Boolean(i_nextNearOrFar));
      if(autoSaved) overwrote = _insertKeyframe();
	  return true;
	}  
  
	public synchronized boolean cancel() throws CancelCommandException {
	  v_nearArray.put(s_marker, new Boolean(i_prevNearOrFar));
      autosaveRollback(autoSaved, overwrote);
	  return true;
  	}  
  }

  class CommandChangeRootFit implements Command {
    /**
     * execute and cancel both work on the same clone made at construction: they set its root fit
     * to the next or previous value and install it in the manager.
     */
    private String s_prevRoot;
    private String s_nextRoot;
    private Body2D o_body2d;
    boolean autoSaved=false;
    boolean overwrote=false;
  
  	public CommandChangeRootFit(String prevRoot, String nextRoot, Body2D body2D){
	    s_prevRoot = prevRoot;
	    s_nextRoot = nextRoot;
	    o_body2d = body2D.getClone();
	    if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
    }  
  
  	public synchronized boolean execute() throws ExecuteCommandException {
  	  o_body2d.setRootFit(s_nextRoot);
  	  body2DManager.setBody2D(o_body2d);
      if(autoSaved) overwrote = _insertKeyframe();
	  return true;
    }  
  
  	public synchronized boolean cancel() throws CancelCommandException {
  	  o_body2d.setRootFit(s_prevRoot);
  	  body2DManager.setBody2D(o_body2d);
      autosaveRollback(autoSaved, overwrote);
      return true;
  	}  
  }

  class CommandDragImage implements Command {
    /**
     * execute moves the background image by the stored offset, and cancel moves it back by the
     * negated offset.
     */
    private int offset_x, offset_y;
    CommandDragImage(int offset_x, int offset_y) {
      this.offset_x = offset_x;
      this.offset_y = offset_y;
    }
  
    public synchronized boolean execute() throws ExecuteCommandException {
	  dragImageStateMachine.moveImage(offset_x, offset_y);
	  return true;
    }  
    public synchronized boolean cancel()  throws CancelCommandException {
	  dragImageStateMachine.moveImage(-offset_x, -offset_y);
	  return true;
    }
  }

  /**
   * 体パーツを拡大縮小するためのクラス。
   */
  class CommandEnlargeBody implements Command {
    /**
     * Scales every stored marker by the ratio and multiplies currentEnlargeScale by it. cancel
     * applies the inverse. For example, 1.2 on execute becomes 1/1.2 on cancel.
     */
    private double _ratio;
	private Hashtable _points;
    boolean autoSaved=false;
    boolean overwrote=false;

	CommandEnlargeBody(double ratio, Hashtable points) {
	  _points = points;
	  _ratio = ratio;
	  if (getOptionParameters().isAutoKeyFrameSave()) autoSaved = true;
	}

    public synchronized boolean execute() throws ExecuteCommandException {
	  CoordinationManipulation.scaleAll(_points.elements(), (float)_ratio);
	  currentEnlargeScale *= _ratio;
	  if(autoSaved) overwrote = _insertKeyframe();
	  return true;
	}
    public synchronized boolean cancel() throws CancelCommandException {
	  CoordinationManipulation.scaleAll(_points.elements(), (float)(1/_ratio));
	  currentEnlargeScale *= (1/_ratio);
      autosaveRollback(autoSaved, overwrote);
      return true;
	}
  }

  /**
   * MyMouseInputAdapter
   */
  public static class MyMouseInputAdapter extends MouseInputAdapter{ 
	/**
	 * Static nested class, so it reaches the panel only through owner. The button pressed decides
	 * dragState, and later drag and release events follow that state. The same press also drives
	 * the manual tracking, zoom and enlarge state kept here.
	 */
	Point2f initialMarkerPoint;
	Point mousePressedPoint;
	Point initialOriginalPoint;
	Point prevMousePoint;
	Point distMarkerMouse;

	Cursor initialCursor;

	/**あらかじめprepareManualTrackingが呼ばれたかどうか*/
	boolean isPrepareManualTracking = false;

	private MouseEvent prevMouseEvent=null;
    
	/**ＭＴ中にMarkerが見える範囲の外にでたかどうか*/
	private boolean isMarkerOutOfWindow=false;
	/**currently is manual tracking mode or not. */
	private boolean isManualTrackMode=false;

	/**手動追従開始時のBody2D*/
	private Body2D tmpBody2D;

	/**
	 * Raised while the marker set is being moved together.
	 */
	boolean isMovingAll = false;
	
	/**moved specific point*/
	boolean isMovingSpecificMarker = false;

	boolean isZooming = false;
	boolean needUpdateGsport = false;
	String movedMarker = null;

	/**ドラッグ開始時のDrag対象表示のzoom*/
	private float zoomWhenPressed;
	/**
	 * During a zoom drag, a mouse move shorter than this many pixels from the last handled point
	 * is ignored.
	 */
	private static final int IGNORE_DISTANCE = 1;
	private float MTinterval=0.1F;

	/**
	 * Horizontal pixels per zoom or enlarge step.
	 */
	private static final int ZOOM_UNIT = 5;

	private boolean isEnlargingBody = false;
	private Point enlargeStartPoint;
	private double enlargeWhenPressed = 1.0;
	/**
	 * Each ZOOM_UNIT pixels of drag changes the enlarge scale by this step, clamped between the
	 * minimum and maximum. For example, a 100 px drag from 1.0 gives 20 steps, so the scale
	 * becomes 1.8.
	 */
	private static final double enlargeStep = 0.04;
	private static final double ENLARGE_MAX = 4.0;
	private static final double ENLARGE_MIN = 0.1;
    
    private final int DRAG_STATE_NONE = 0;
    private final int DRAG_STATE_SCALE_BAR = 1;
    private final int DRAG_STATE_POINT = 2;

    /**
     * Chosen in mousePressed and cleared on release, so drag and release events go to whatever the
     * press selected.
     */
    private int dragState = DRAG_STATE_NONE;

	/**
	 * Frame where the current manual tracking run started. MTNewestFrame starts at the same value.
	 */
	float MTbeginFrame;
    float MTNewestFrame;

    public boolean moved = false;

    private final BodyClickPanel owner;

    public void setMTinterval(float interval){
		this.MTinterval = interval;
	}

	public float getMTinterval(){
		return MTinterval;
	}

	public void updateMarkerPos(){
        // Clears the mouse-to-marker offset. In manual tracking it reloads the moved marker's
        // position and, unless the marker has left the window, replays the last saved mouse event
        // as a drag.
        distMarkerMouse = new Point();
        if(!isManualTrackMode)return;
        initialMarkerPoint.set((Point2f)owner.body2DManager.getCurrentPoints().get(movedMarker));

        prevMousePoint = new Point((int)(initialMarkerPoint.x), (int)(initialMarkerPoint.y));
        if(isMarkerOutOfWindow)return;
        mouseDragged(prevMouseEvent);
    }

	public void updateMarkerPos2(){
	    // Writes the tracking start position into the manager's own Point2f for the moved marker,
	    // then paints right away instead of queueing a repaint.
	    distMarkerMouse = new Point();
		if(!isManualTrackMode) return;
		Point2f p = (Point2f)owner.body2DManager.getCurrentPoints().get(movedMarker);
		p.x = initialMarkerPoint.x;
        p.y = initialMarkerPoint.y;
		owner.paintImmediately(0, 0, owner.getWidth(), owner.getHeight());
	}
	
	public boolean getIsManualTrackMode(){
	    return isManualTrackMode;
	}
  
	public boolean getIsMarkerOutOfWindow(){
	  return isMarkerOutOfWindow;
	}

	public void reinit(){
	  enlargeWhenPressed = 1.0;
	  owner.currentEnlargeScale = 1.0;
	}
  
  private boolean isMouseButton2(MouseEvent me){
    // True for the middle button, or for Alt and the right button pressed together.
    int masked = me.getModifiers() & MouseEvent.BUTTON2_MASK;
    if(masked != MouseEvent.BUTTON2_MASK){      
      masked = me.getModifiers() & (MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON3_MASK);
      if(masked != (MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON3_MASK))return false;
    }
    return true;
  }
	public String getMovedMarker(){
	  return movedMarker;
	}
	/** Marker pointを囲むRectangleを得る。*/
	private Rectangle2D.Float getBoundedRectangle(){
	  // Box around all current marker points.
	  return CoordinationManipulation.calculateBoundedRectangle2D(owner.body2DManager.getCurrentPoints().values());
	}

  	public MyMouseInputAdapter(BodyClickPanel panel){
        owner = panel;
  	  	initialMarkerPoint = new Point2f();
  	  	mousePressedPoint = new Point();
  	  	initialOriginalPoint = new Point();
  	  	prevMousePoint = new Point();
    	distMarkerMouse = new Point();
	}
	
  private void saveMouseEvent(MouseEvent me){
    // Keeps a copy of the event's fields so that updateMarkerPos can replay it later.
    prevMouseEvent = new MouseEvent((java.awt.Component)me.getSource(), me.getID(), me.getWhen(), me.getModifiers(), me.getX(), me.getY(),
                                    me.getClickCount(), me.isPopupTrigger(), me.getButton());
  }

    public void mousePressed(MouseEvent me) {
        // A left press on the scale bar takes priority. Otherwise the press goes to the overlay
        // when one exists.
        if (owner.infoScaleBar.isSelected(me)) {
            dragState = DRAG_STATE_SCALE_BAR;
            owner.infoScaleBar.beginMove(me.getPoint());
            return;
        }

        if (null != owner.topPoint) {
            dragState = DRAG_STATE_POINT;
            owner.topPoint._mousePressed(me);
        } else {
            dragState = DRAG_STATE_NONE;
        }
    }

    public void mouseReleased(MouseEvent me) {
        // Ends a scale-bar move at the release point. Otherwise the overlay gets the release only
        // if it received the press.
        if (dragState == DRAG_STATE_SCALE_BAR) {
            owner.infoScaleBar.endMove(me.getPoint());
            dragState = DRAG_STATE_NONE;
            owner.repaint();
            return;
        }
        
        if (dragState == DRAG_STATE_POINT) {
            owner.topPoint._mouseReleased(me);
        }
        dragState = DRAG_STATE_NONE;
        owner.repaint();
    }

    public void mouseClicked(MouseEvent me) {
        // Clicks go straight to the overlay whenever it exists, whatever dragState is.
        if (null != owner.topPoint) owner.topPoint._mouseClicked(me);
    }

    public void prepareManualTracking() {
        // Enters the preparation state, in which lines are drawn in inverted colours, and clears
        // any tracking state left over.
        isPrepareManualTracking = true;
        isManualTrackMode = false;
        isMovingSpecificMarker = false;
	movedMarker = null;
        owner.prevNearFar = null;
        owner.prevRootFit = null;
        tmpBody2D = null;
        owner.repaint();
    }

    public boolean checkManualTrackAvailable(){
      // Without a movie frame, a warning dialog is shown and tracking is refused.
      if(owner.keyframeHistoryPanel.getMovieFrame() == null){
        JOptionPane.showMessageDialog(null, Resources.textBundle.getString(zkmToString("")), Resources.textBundle.getString(zkmToString("")), JOptionPane.WARNING_MESSAGE);
        return false;
      }
      return true;
    }

    public float getMTbeginFrame(){
        return this.MTbeginFrame;
    }

	public float getMTNewestFrame(){
        return this.MTNewestFrame;
    }    
    
    public void setMTbeginFrame(float f){
        MTbeginFrame = f;
    }    

    public boolean beginManualTracking(String markerName, Point p) {
        // Records the start frame, the marker, a copy of its near flag, the starting body and the
        // marker's start position. The offset between the click and the marker is also recorded.
        // For example, a click at (105,203) on a marker at (100.6,200.2) gives an offset of (5,3).
        // The control frame is then told that tracking has begun.
        if(!checkManualTrackAvailable()) return false;
        MTbeginFrame = owner.keyframeHistoryPanel.getCurrentFrame();
        MTNewestFrame = MTbeginFrame;

        isManualTrackMode = true;
        isMovingSpecificMarker = true;
	movedMarker = new String(markerName);
        owner.prevNearFar = new Boolean(((Boolean)owner.nearArray.get(movedMarker)).booleanValue());
        tmpBody2D = owner.body2DManager.getBody2D();
        
        initialMarkerPoint.set((Point2f)owner.body2DManager.getCurrentPoints().get(movedMarker));
        distMarkerMouse.x = p.x-(int)(initialMarkerPoint.x);
        distMarkerMouse.y = p.y-(int)(initialMarkerPoint.y);
		
            String prf = owner.body2DManager.getBody2D().getRootFit();
            String mm = (String)owner.segmentName.get(movedMarker);
            owner.prevRootFit = prf;

        	owner.refMTControlFrame.OnMTBegin();
        //Panel内にどのマーカーを操作しているかのメッセージを表示
		String markerLabel = (String)owner.segmentName.get(markerName);
		owner.refMTControlFrame.setMarkerLabel(markerLabel);
        	
	owner.repaint();
        return true;
    }
  
    public void finishManualTracking(){
	  // If tracking was active, the keyframe at the current frame is selected when one exists.
	  // Otherwise the previous keyframe is selected, first with false and then with true. After
	  // that, all tracking state is cleared and the control frame and button are reset.
	  if(isPrepareManualTracking){
		isPrepareManualTracking = false;
	  } 
	  if(isManualTrackMode){
	    Body2D keytmp = (Body2D)owner.keyframeHistoryPanel.bodyTraj.getBody2Ds().get(new Float(owner.keyframeHistoryPanel.getCurrentFrame()));
	    if(keytmp != null){
		owner.keyframeHistoryPanel.currentKeyframes.selectKeyframeExclusively(owner.keyframeHistoryPanel.currentKeyframes.getCurrentKeyframe());
	    }else{
	      owner.keyframeHistoryPanel.selectPrevKeyframe(false);
	    	owner.keyframeHistoryPanel.selectPrevKeyframe(true);
	    }
	  }
	  
	  isManualTrackMode = false;
	  isMovingSpecificMarker = false;
	movedMarker = null;
	  owner.prevNearFar = null;
	  owner.prevRootFit = null;
	  tmpBody2D = null;
      
		owner.refMainFrame.hideManualTrackingControlFrame();
      	owner.refMTControlFrame.OnMTFinish();
	  	owner.refMainPanel.setManualTrackingButton(false);
    	owner.repaint();
    }
	
    public void updateMTNearFar(boolean isKnee){
	  	// Writes the marker's start position, converted to data coordinates, into the moved
	  	// marker. When isKnee is true, the position is written only if the marker was moved. The
	  	// pending near flag and root fit are applied, and the result runs as a CommandSetBody2D
	  	// based on the body saved at the start of tracking, so one undo returns to that body. Any
	  	// exception is swallowed.
	  	try{
	    			Body2D body2d = owner.body2DManager.getBody2D();
	    			Hashtable parts = body2d.getBody2DPartPositions();
	    			LorvovikPoint kp = (LorvovikPoint)parts.get(movedMarker);
	    			Tuple2f destPosition = owner.body2DManager.viewToData(initialMarkerPoint.x, initialMarkerPoint.y);
	    			if(isKnee){
						if(moved){
		      					kp.x = destPosition.x;
		      					kp.y = destPosition.y;
						}
	    				}else{
		  				kp.x = destPosition.x;
		  				kp.y = destPosition.y;
	    			}
					kp.near = owner.prevNearFar.booleanValue();
	    				parts.put(movedMarker, kp);
												
					if(movedMarker.equals(zkmToString(""))){
		  				kp = (LorvovikPoint)parts.get(zkmToString(""));
		  				kp.x = destPosition.x;
		  				kp.y = destPosition.y;
		  				kp.near = owner.prevNearFar.booleanValue();
		  				parts.put(zkmToString(""), kp);
					}
	    				
	    			body2d.setBody2DPartPositions(parts);
	    			body2d.setRootFit(owner.prevRootFit);
				//現在のView状態をBodyClickPointPanelにセットする。
	    			owner.execute(owner.new CommandSetBody2D(tmpBody2D, body2d));
	    	}catch(Exception e){            }
	  }
        
	public void mouseDragged(MouseEvent me) {
        
        // A scale-bar drag only moves the bar. An overlay drag is forwarded to the overlay. A
        // repaint follows in every case.
        if (dragState == DRAG_STATE_SCALE_BAR) {
            owner.infoScaleBar.inMove(me.getPoint());
            owner.repaint();
            return;
        }
        
        if (dragState == DRAG_STATE_POINT) owner.topPoint._mouseDragged(me);
        owner.repaint();
	}
	public void mouseMoved(MouseEvent me){}
	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
    
    private void processEnterEnlargeBody(Point p) {
      // Remembers the enlarge scale at the press, so the drag changes it relative to that value.
      enlargeWhenPressed = owner.currentEnlargeScale;
      enlargeStartPoint = p;
      isEnlargingBody = true;
    }
    
    private void processInEnlargeBody(Point p) {
      if(!isEnlargingBody)return;
      double prevScale = owner.currentEnlargeScale;
      
      Hashtable currentPoints = owner.body2DManager.getCurrentPoints();
      int dx = (p.x - enlargeStartPoint.x)/ZOOM_UNIT;
      
      // The scale is computed from the press value plus the steps dragged. Points are scaled by
      // new/previous so that the live factors multiply up to current/pressed.
      owner.currentEnlargeScale = enlargeWhenPressed + dx*enlargeStep;
      if (owner.currentEnlargeScale > ENLARGE_MAX) {
        owner.currentEnlargeScale = ENLARGE_MAX;
      } else if (owner.currentEnlargeScale < ENLARGE_MIN) {
        owner.currentEnlargeScale = ENLARGE_MIN;
      }

      CoordinationManipulation.scaleAll(currentPoints.elements(), (float)(owner.currentEnlargeScale/prevScale));
    }

    private void  processFinishEnlargeBody(Point p) {
      // The live scaling is taken back and the same total is reapplied through CommandEnlargeBody,
      // so the whole drag is one undo step. For example, pressed at 1.0 and released at 1.2 gives
      // s=1.2: the points are scaled by 1/1.2, then scaled by 1.2 again by the command.
      double s = (owner.currentEnlargeScale/enlargeWhenPressed);
      Hashtable currentPoints = owner.body2DManager.getCurrentPoints();
      try{
	      cancelEnlargeScale(s, currentPoints);
	      owner.execute(owner.new CommandEnlargeBody(s, currentPoints));
      }catch (EventStackException ex) {}
      owner.updatePolygonBody();
      if(log.isInfoEnabled())log.info(zkmToString("")+owner.currentEnlargeScale);
      isEnlargingBody = false;
    }

    /**body2dの更新を保留にして一時的に各ポイントを動かすメソッド*/
    private void cancelEnlargeScale(double ratio, Hashtable points) {
      // Also divides the running enlarge scale by the ratio, so the command can multiply it back
      // without applying it twice.
      CoordinationManipulation.scaleAll(points.elements(), (float)(1/ratio));
      owner.currentEnlargeScale *= (1/ratio);
    }

    private void processEnterZoom(Point p) {
      // Stores the zoom at the press and the press point. Zoom steps are measured from that point
      // and mouse moves from prevMousePoint.
      isZooming = true;
      zoomWhenPressed = owner.currentZoom;
      owner.zoomClickedPoint.setLocation(p.x, p.y);
      prevMousePoint.setLocation(p);
    }

    private void processZooming(Point p) {
      if(!isZooming || p.distance(prevMousePoint) < IGNORE_DISTANCE)return;
      
      float prevZoom = owner.currentZoom;
      // The zoom is the pressed zoom plus one step per ZOOM_UNIT pixels, capped at maxZoom and
      // raised to minZoom when below it. Points are scaled by new/previous zoom, so their total
      // scaling matches the zoom change.
      int zoom = (p.x-owner.zoomClickedPoint.x) / ZOOM_UNIT;
      owner.currentZoom = (zoomWhenPressed + (owner.zoomStep * zoom) <= owner.maxZoom) ?
	zoomWhenPressed + (owner.zoomStep * zoom) : owner.maxZoom;

      owner.currentZoom = (owner.currentZoom > owner.minZoom) ? owner.currentZoom : owner.minZoom;

      CoordinationManipulation.scaleAll(owner.body2DManager.getCurrentPoints().elements(), owner.currentZoom/prevZoom);

      owner.calculateRelativeOriginalPoint();
      prevMousePoint.setLocation(p);

      owner.statusPanel.setScaleLabel(owner.currentScale, owner.currentZoom);
    
    }

    private void processFinishZoom(MouseEvent me) {
      try{
	Hashtable currentPoints = owner.body2DManager.getCurrentPoints();
	// Scales the points back to the pressed zoom before running the command, which applies the
	// whole change once so that it can be undone as one step.
	cancelZoom(zoomWhenPressed/owner.currentZoom, currentPoints);
	owner.execute(owner.new CommandChangeZoom(owner.currentZoom, zoomWhenPressed, currentPoints));
      }catch(EventStackException ex) {}
        
      owner.zoomClickedPoint.setLocation(0,0);
      me.getComponent().repaint();
      
      owner.updatePolygonBody();
      isZooming = false;
    }

    private void cancelZoom(double ratio, Hashtable points) {
      // Scales by zoomWhenPressed/currentZoom. For example, a press at 1.0 and release at 1.4
      // gives about 0.714.
      CoordinationManipulation.scaleAll(points.elements(), zoomWhenPressed/owner.currentZoom);
    }

    private boolean isMouseZoomingMode(MouseEvent me) {
      // True only for the right button while a zoom drag is already active.
      int masked = me.getModifiers() & InputEvent.BUTTON3_MASK;
      if(masked == InputEvent.BUTTON3_MASK){
	if (isZooming) return true;
      }
      return false;
    }

    // 暗号化された文字列を復号する。
    private static String zkmToString(String s) {
      // XOR decoding with five keys cycling by character index, the same pattern as the other
      // zkmToString methods but with different keys.
      char[] cs = s.toCharArray();
      for (int i = 0; i < cs.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 42; break;
          case 1: key = 95; break;
          case 2: key = 8; break;
          case 3: key = 41; break;
          default: key = 21; break;
        }
        cs[i] = (char)(cs[i] ^ key);
      }
      return new String(cs);
    }
  }
}
