/*
 * An abstract base for the function curve and speed curve panels. It holds the curves on display,
 * the selected control points, the play time cursor and the add-point mode, and it sits inside a
 * JViewport wrapped in a padded panel that getPanel returns. init must run before use: it wires
 * the panel's own mouse listeners and listens to the viewport, so showing or resizing the viewport
 * calls resized and then the subclass's adjustSize. Animation editor events and applyAllCurve both
 * end in resetAllCurve, and subclasses do all drawing and mouse handling.
 */
package function;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * ファンクションカーブ及びスピードカーブ表示パネルの基底クラス
 */
public abstract class GraphPanel extends JPanel
implements MouseListener, MouseMotionListener, ActionListener, AnimationEditorListener, ComponentListener
{
  /**
   * Full size of the scrollable graph, which scrollViewport clamps against; it starts at 600x400.
   */
  protected Dimension panelSize = new Dimension(600,400);
  protected JPanel panel = new JPanel();
  protected JViewport vp = new JViewport();

  /** 新規頂点追加モードか否か */
  protected boolean addMode = false;

  /** 再生時の経過時間を表すカーソル */
  protected float playTime = 0;

  protected ControlPanel ctrlPanel;

  protected TreePanel treePanel;



  /** 表示するカーブ */
  protected List curves = Collections.synchronizedList( new ArrayList() );

  /** 選択されている点の一覧 */
  protected List selectedKeys = Collections.synchronizedList( new ArrayList() );
  /** 選択されているカーブ */
  protected TreeNodeAnimCurve selectedCurve;


  /**
   * パネルとビューポートを初期化する
   */
  void init(ControlPanel ctrlPanel, TreePanel treePanel){
    this.ctrlPanel = ctrlPanel;
    this.treePanel = treePanel;
    addMouseListener(this);
    addMouseMotionListener(this);
    setPreferredSize(panelSize);
    setSize(panelSize);
    // Makes this panel the viewport's view, so the viewport shows only part of it at a time.
    vp.add(this);
    vp.setAutoscrolls(true);
    vp.setIgnoreRepaint(false);
    vp.setPreferredSize(new Dimension(panelSize));
    vp.setExtentSize(new Dimension(panelSize));
    panel.setLayout(new BorderLayout());
    panel.add(vp, BorderLayout.CENTER);
    panel.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );
    // Listens to the viewport rather than to this panel, so the resize hooks fire when the visible
    // area changes.
    vp.addComponentListener(this);
    // Sets the hand cursor from the start.
    setAddMode(false);
  }

  /**
   * カーブを追加する
   */
  public void addCurve( TreeNodeAnimCurve curve ){
    // Duplicates are not checked, so adding the same curve twice lists it twice.
    curves.add(curve);
  }

  /**
   * カーブを削除する
   */
  public void removeCurve( TreeNodeAnimCurve curve ){
    // List.remove(Object) drops only the first matching entry.
    curves.remove(curve);
  }

  /**
   * すべてのカーブをbackupDataに書き戻す
   */
  public void applyAllCurve(){
    // Each curve writes its data to its backup first, and resetAllCurve then runs once after all
    // of them.
    for( int i = 0 ; i < curves.size() ; i++ ){
      getCurve(i).applyData();
    }
    resetAllCurve();
  }

  /**
   * カーブのリストから指定されたカーブを取り出す
   */
  protected TreeNodeAnimCurve getCurve( int id ){
    // The id must lie in 0 to size minus 1.
    return (TreeNodeAnimCurve)curves.get(id);
  }

  /**
   * 指定されたカーブの制御点を選択状態にする
   */
  public void setSelectedCurve( TreeNodeAnimCurve curve ){
    // A null curve only clears the selection and repaints; otherwise every control point becomes
    // selected and updateControlPoints reports the change.
    selectedKeys.clear();
    if( curve != null ){
      BezierPoint[] pnts = curve.data.getCtrlPoints();
      for( int i = 0 ; i < pnts.length ; i++ ){
        selectedKeys.add( pnts[i] );
      }
      updateControlPoints();
    }
    repaint();
  }

  /**
   * 新規頂点追加モードを設定する
   */
  public void setAddMode(boolean b){
    addMode = b;
    if( addMode ) setCursor( Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ) );
    else          setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
  }
  /**
   * 新規頂点追加モードか否かを得る
   */
  public boolean isAddMode(){     return addMode; }

  /**
   * 経過時間を設定する
   */
  public void setPlayTime(float t){
    playTime = t;
    // The time is still stored while hidden, so the next paint uses it.
    if( !this.isShowing() ) return;
    repaint();
  }

  JPanel getPanel(){  return panel; }

  /**
   * ビューポートを指定量スクロールする(パネルの範囲内に収める)
   */
  void scrollViewport(int dx, int dy){
    // Clamps the new view position to the panel. For example, position (100,50), dx 600, a 300x200
    // viewport and a 600x400 panel give vx 700, then 700+300 > 600 sets vx to 300. The lower bound
    // is checked last, so a viewport larger than the panel ends at 0.
    Point p = vp.getViewPosition();
    int vx = p.x + dx;
    int vy = p.y + dy;
    Dimension d = vp.getSize();
    if(vx+d.width > panelSize.width) vx = panelSize.width - d.width;
    if(vy+d.height > panelSize.height) vy = panelSize.height - d.height;
    if(vx<0) vx = 0;
    if(vy<0) vy = 0;
    vp.setViewPosition(new Point(vx, vy));
    // Writes the new position to standard output after a coded prefix.
    System.out.println(new StringBuffer(zkmToString("")).append(vx).append(" ").append(vy));
    repaint();
    vp.repaint();
  }

  /**
   * サイズを調整する
   */
  public void resized(){
    adjustSize();
  }

//
// 定番のメソッド達
//
  public synchronized void animationApplyed(float t){   resetAllCurve();  }
  public synchronized void animationChanged(float t){   resetAllCurve();  }
  /**
   * ALL変わったよ
   */
  public abstract void resetAllCurve();

  /**
   * 選択されている場所を得る
   */
  public abstract BezierPoint[] getSelectedKeys();

  /**
   * コントロールポイントが変形したことをTreeNodeなどに知らせる
   */
  public abstract void updateControlPoints();

  public void componentMoved(ComponentEvent z) { }
  public void componentHidden(ComponentEvent z) { }
  /**
   * Prints a coded line, then fits the panel to the now visible viewport.
   */
  public void componentShown(ComponentEvent e) {
	  System.out.println(zkmToString(""));
	  resized();
  }
  public void componentResized(ComponentEvent e) {
	  resized();
  }


  /**
   * マウス押したったやつ
   */
  public abstract void mousePressed(MouseEvent e);

  /**
   * マウスボタンリリースしたったやつ
   */
  public abstract void mouseReleased(MouseEvent e);

  /**
   * マウスクリックしたったやつ
   */
  public abstract void mouseClicked(MouseEvent e);

  /**
   * マウスWindowの外に出たっけな
   */
  public abstract void mouseExited(MouseEvent e);

  /**
   * マウスWindowの中に来たっけな
   */
  public abstract void mouseEntered(MouseEvent e);

//
// そんなマウスMotionなやつ
//
  /**
   * マウス動かしたったやつ
   */
  public abstract void mouseMoved(MouseEvent e);

  /**
   * マウス引き摺ったったやつ
   */
  public abstract void mouseDragged(MouseEvent e);

  /**
   * actionPerformedってヤツですね
   */
  public abstract void actionPerformed(ActionEvent z);

  /**
   * 大きさを検取する
   */
  public abstract void adjustSize();
  /**
   * Subclasses draw the play time cursor here.
   */
  protected abstract void drawPlayTime(Graphics g);

  /**
   * 選択されている点を削除する。
   */
  public abstract void deleteSelectedPoint();

  /**
   * 難読化された文字列を復号する
   */
  private static String zkmToString(String s){
    // Same XOR scheme as the frame's, but with GraphPanel's own five keys.
    char[] chars = s.toCharArray();
    for( int i = 0 ; i < chars.length ; i++ ){
      int key;
      switch( i % 5 ){
        case 0:  key = 82; break;
        case 1:  key = 67; break;
        case 2:  key = 51; break;
        case 3:  key = 12; break;
        default: key = 90; break;
      }
      chars[i] = (char)( chars[i] ^ key );
    }
    return new String(chars);
  }
}
