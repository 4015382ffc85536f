/*
 * A tree node that ties a curve to its segment, name, colour, visibility and checkbox. It keeps
 * the working data and a backup copy, which is taken when the node is built and again on
 * applyData. It also caches its TreePath and gives its row's bounds in the tree.
 */
package function;

import core.SegmentJoint;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * カーブ情報を保持するツリーノード。ツリーノードなので
 * ツリー選択ステータス、ツリーパス及びカーブの色、可視状態などを保持する。
 */
class TreeNodeAnimCurve extends DefaultMutableTreeNode {
  /** セグメント */
  SegmentJoint segment;
  /** 名前 */
  String name;
  /** 可視 */
  boolean visible;
  /** カーブの色 */
  Color color;
  /** カーブデータ */
  BezierCurve data;
  /** カーブデータのバックアップ */
  BezierCurve backupData;
  /** チェックボックス */
  JCheckBox check = new JCheckBox();
  /** ツリー */
  JTree tree = null;
  /** ツリーパス */
  TreePath treePath = null;

  /**
   * Cached drawing path with its scale factors, starting null at scale 1.0.
   */
  GeneralPath path = null;
  double pathScaleX = 1.0;
  double pathScaleY = 1.0;

  /**
   * コンストラクタ
   */
  TreeNodeAnimCurve( SegmentJoint part, String name, BezierCurve data, Color color, JTree tree ){
    this.segment = part;
    this.name = name;
    this.visible = true;
    this.color = color;
    this.data = data;
    // The backup is a copy, so edits to data leave it unchanged until applyData.
    backupData = data.getCopy();
    check.setName(name);
    check.setSelected(true);
    check.setBackground(Color.WHITE);
    this.tree = tree;
    path = null;
  }

  /**
   * データをbackupDataに書き戻す
   */
  void applyData(){
    // Marks the top segment as updated in 3D before the new backup is taken; a node without a
    // segment skips this.
    if( segment != null ) segment.getTop().set3DUpdated();
    backupData = data.getCopy();
  }

  /**
   * ツリーパスを取得する
   */
  TreePath getTreePath(){
    // Built from getPath on the first call and reused afterwards.
    if( treePath == null )  treePath = new TreePath( getPath() );
    return treePath;
  }
  /**
   * ツリーの描画範囲を得る
   */
  Rectangle getBounds(){
    // getRowForPath is negative when the row is not shown, for example under a collapsed parent,
    // and the method then returns null. Otherwise row 3 with height 20 gives a zero-width
    // rectangle at y 60.
    if( tree.getRowForPath( getTreePath() ) < 0 ) return null;
    return new Rectangle( 0, tree.getRowHeight() * tree.getRowForPath( getTreePath() ), 0, tree.getRowHeight() );
  }
}
