/*
 * A Swing toolbar for editing keyframes on a GraphPanel: it builds the buttons and the time and
 * value fields, and routes each click or Enter to an edit of the currently selected BezierPoint
 * keys. Most edits follow the same pattern. Each selected key is removed from its BezierCurve,
 * changed, added back, and the curve is recomputed. After the edit the panel repaints the
 * GraphPanel and notifies the registered AnimationEditorListener objects. updateField does the
 * reverse and copies the selection's state into the fields and toggles. init must run before any
 * event arrives, because the buttons, gp and tp stay null until then.
 */
package function;

import core.SegmentPoint;
import core.SegmentPointTop;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import lorvovik.Environment;

import util.Resources;
import util.Utils;

public class ControlPanel extends JPanel implements ActionListener {
	
	/**
	 * Raw synchronized list of listeners; both notify methods cast every element to
	 * AnimationEditorListener, so only such objects may be added.
	 */
	private List animationListensers = Collections.synchronizedList(new ArrayList());
	
	/**
	 * Duplicates are allowed, so a listener added twice is called twice per notification.
	 */
	boolean addAnimationListner(AnimationEditorListener listener) {
		return animationListensers.add(listener);
	}
	/**
	 * Removes only the first matching entry and returns whether one was found.
	 */
	boolean removeAnimationListner(AnimationEditorListener listener) {
		return animationListensers.remove(listener);
	}
	
	/**
	 * First refreshes the 2D coordinates of every top segment from its 3D values while holding the
	 * array's monitor, then passes time to each listener; the apply button always passes 0.
	 */
	private void notifyAnimationApplyed(float time) {
		// 2次元座標値を更新
		SegmentPointTop[] tops = SegmentPoint.getTopSegments();
		synchronized (tops) {
			for (int i = 0; i < tops.length; i++) {
				tops[i].updateAll2DFrom3D();
			}
		}
		Iterator it = animationListensers.iterator();
		while (it.hasNext()) {
			AnimationEditorListener listner = (AnimationEditorListener)it.next();
			listner.animationApplyed(time);
		}
	}
	
	private void notifyAnimationChanged(BezierPoint[] points) {
		// セグメントの更新中であれば終わるまで待つ
		synchronized (SegmentPoint.getTopSegments()) {}
		float t;
		// Listeners receive -1 when nothing is selected, otherwise the knot of the first key; for
		// keys at knots 12 and 30 that is 12, although updateField shows the last key.
		if (points.length == 0) {
			t = -1;	// XXX 選択中のキーがなかったとき
		} else {
			t = (float)points[0].knot;
		}
		Iterator it = animationListensers.iterator();
		while (it.hasNext()) {
			AnimationEditorListener listner = (AnimationEditorListener)it.next();
			listner.animationChanged(t);
		}
	}
	
	JTextField valueField = new JTextField();
	JTextField timeField = new JTextField();
	JToggleButton addKeyframeButton;
	JToggleButton moveButton;
	JButton deleteButton;
	JButton resetButton;
	JButton applyButton;
	JToggleButton breakButton;	// タンジェントスプリット
	JButton flatButton;			// フラット
	JToggleButton weightedButton;	// 移動量タンジェント
	JToggleButton lockWeightButton;	// ウェイトロック
	
	/**
	 * Only the add and move toggles are put in this group (below), making those two modes mutually
	 * exclusive.
	 */
	ButtonGroup bg = new ButtonGroup();
	JButton linearButton;		// タンジェントをリニアに
	JButton splineButton;		// タンジェントをスプラインに
	
	GraphPanel gp;
	TreePanel tp;
	
	// アイコン画像を取得
	ImageIcon i_move_off = new ImageIcon(Environment.LORVOVIK_ICON + transformText(""));
	ImageIcon i_move_on = new ImageIcon(Environment.LORVOVIK_ICON + transformText(""));
	ImageIcon i_keyframe_off = new ImageIcon(Environment.LORVOVIK_ICON + transformText(""));
	ImageIcon i_keyframe_on = new ImageIcon(Environment.LORVOVIK_ICON + transformText(""));
	ImageIcon i_keyframe_del_off = new ImageIcon(Environment.LORVOVIK_ICON + transformText(""));
	ImageIcon i_keyframe_del_on = new ImageIcon(Environment.LORVOVIK_ICON + transformText(""));
	
	/**
	 * Layout depends on the graph type: for a FunctionCurvePanel the tangent buttons are added and
	 * reset/apply go on a second row; otherwise reset/apply are appended to the single row.
	 */
	void init(GraphPanel gp, TreePanel tp) {
		this.gp = gp;
		this.tp = tp;
		addKeyframeButton = new JToggleButton();
		moveButton = new JToggleButton();
		deleteButton = new JButton();
		resetButton = new JButton(Resources.textBundle.getString(transformText("")));	// キーフレームアニメーションをすべて削除
		applyButton = new JButton(Resources.textBundle.getString(transformText("")));	// 実際の入力パラメータにアニメーションを適用
		splineButton = new JButton(transformText(""));		// スプライン
		linearButton = new JButton(transformText(""));			// 線形補間
		flatButton = new JButton(transformText(""));			// タンジェントをフラットに
		breakButton = new JToggleButton(transformText(""));	// タンジェントスプリット
		weightedButton = new JToggleButton(transformText(""));	// 移動量タンジェント
		lockWeightButton = new JToggleButton(transformText(""));	// タンジェントのウェイトをロック
		
		// These three buttons carry only icons, so they get a fixed square size.
		moveButton.setPreferredSize(new Dimension(32,32));
		addKeyframeButton.setPreferredSize(new Dimension(32,32));
		deleteButton.setPreferredSize(new Dimension(32,32));
		
		moveButton.setSelectedIcon(i_move_on);
		moveButton.setIcon(i_move_off);
		addKeyframeButton.setSelectedIcon(i_keyframe_on);
		addKeyframeButton.setIcon(i_keyframe_off);
		deleteButton.setPressedIcon(i_keyframe_del_on);
		deleteButton.setIcon(i_keyframe_del_off);
		
		// Both fields stay disabled until updateField receives a non-empty selection.
		timeField.setEnabled(false);
		valueField.setEnabled(false);
		
		// Listener登録
		linearButton.addActionListener(this);
		splineButton.addActionListener(this);
		breakButton.addActionListener(this);
		flatButton.addActionListener(this);
		weightedButton.addActionListener(this);
		lockWeightButton.addActionListener(this);
		JLabel valueLabel = new JLabel(transformText(""));
		JLabel timeLabel = new JLabel(transformText(""));
    	// PAGE_AXIS stacks the top row above the optional bottom row.
    	this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    	
    	valueField.setPreferredSize(new java.awt.Dimension(60, 25));
		timeField.setPreferredSize(new java.awt.Dimension(60, 25));
		
		JPanel topPanel = new JPanel();
    	topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	topPanel.setPreferredSize(new Dimension(700, 37));
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	bottomPanel.setPreferredSize(new Dimension(700, 27));
    	
		topPanel.add(moveButton);
		topPanel.add(addKeyframeButton);
		topPanel.add(Box.createHorizontalStrut(10));
		topPanel.add(deleteButton);
		topPanel.add(Box.createHorizontalStrut(5));
		if (gp instanceof FunctionCurvePanel) {
			topPanel.add(splineButton);
			topPanel.add(linearButton);
			topPanel.add(flatButton);
			topPanel.add(breakButton);
			topPanel.add(weightedButton);
			topPanel.add(lockWeightButton);
			topPanel.add(Box.createHorizontalStrut(5));
		}
		topPanel.add(timeLabel);
		topPanel.add(Box.createHorizontalStrut(1));
		topPanel.add(timeField);
		topPanel.add(Box.createHorizontalStrut(1));
		topPanel.add(valueLabel);
		topPanel.add(Box.createHorizontalStrut(1));
		topPanel.add(valueField);
		topPanel.add(Box.createHorizontalGlue());
		
		if (gp instanceof FunctionCurvePanel) {
			// Excelカーブグラフの時
			bottomPanel.add(Box.createHorizontalStrut(134));
			
			// リセットボタンを追加
			bottomPanel.add(resetButton);
			bottomPanel.add(Box.createHorizontalStrut(3));
			// 適用ボタンを追加
			bottomPanel.add(applyButton);
			
			bottomPanel.add(Box.createHorizontalGlue());
			
		} else {
			// Excelカーブグラフ以外（つまりタイムライン画面）の時
			topPanel.add(resetButton);
			topPanel.add(Box.createHorizontalStrut(1));
			topPanel.add(applyButton);
		}
		
		this.add(topPanel);
		
		if (gp instanceof FunctionCurvePanel) {
			this.add(bottomPanel);
		}
		
		bg.add(addKeyframeButton);
		bg.add(moveButton);
		
		// Listener登録
		timeField.addActionListener(this);
		valueField.addActionListener(this);
		addKeyframeButton.addActionListener(this);
		resetButton.addActionListener(this);
		applyButton.addActionListener(this);
		moveButton.addActionListener(this);
		deleteButton.addActionListener(this);
		
		// 初期化
		timeField.setText("");
		valueField.setText("");
		addKeyframeButton.setSelected(false);
		moveButton.setSelected(true);
	}
	
	/**
	 * Each source is tested in turn; a component matches at most one branch.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timeField || e.getSource() == valueField) {
			try {
				// Enter in either field parses both; if either text is not a number, the exception
				// is printed and no key changes.
				setActivePointTimeVal(Float.parseFloat(timeField.getText()), Float.parseFloat(valueField.getText()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (e.getSource() == addKeyframeButton) {
			// キーフレーム追加ボタン
			gp.setAddMode(addKeyframeButton.isSelected());
		}
		if (e.getSource() == moveButton) {
			// ただの移動ボタン
			gp.setAddMode(!moveButton.isSelected());
		}
		if (e.getSource() == resetButton) {
			// リセットボタン
			tp.resetAll();
			updateField(gp.getSelectedKeys());
		}
		if (e.getSource() == applyButton) {
			// 適用ボタン
			gp.applyAllCurve();
			gp.resetAllCurve();
			
			notifyAnimationApplyed(0f);
		}
		if (e.getSource() == linearButton) {
			// 直線
			setActivePointLinear(1);
		}
		if (e.getSource() == splineButton) {
			// スプライン
			setActivePointLinear(0);
		}
		if (e.getSource() == deleteButton) {
			// 削除
			gp.deleteSelectedPoint();
		}
		if (e.getSource() == breakButton) {
			// タンジェントスプリット
			setActivePointBreakTangent(breakButton.isSelected());
		}
		if (e.getSource() == flatButton) {
			// フラット
			setActivePointLinear(2);
		}
		if (e.getSource() == weightedButton) {
			// 移動量タンジェント
			setActivePointWeightedTangent(weightedButton.isSelected());
		}
		if (e.getSource() == lockWeightButton) {
			// タンジェントのウェイトをロック
			setActivePointLockWeight(lockWeightButton.isSelected());
		}
	}
	
	/**
	 * Empty selection disables both fields and notifies with -1. One key makes both fields
	 * editable. With several keys only the value is editable, because setActivePointTimeVal
	 * changes the time of a single key only.
	 */
	public void updateField(BezierPoint[] points) {
		if (points.length == 0) {
			// XXX 毎回disableにする
			setFieldEnabled(false);
			timeField.setEnabled(false);
			notifyAnimationChanged(points);
			return;
		}
		if (points.length == 1) {
			setFieldEnabled(true);
			timeField.setEnabled(true);
		} else {
			setFieldEnabled(true);
			timeField.setEnabled(false);
		}
		
		// Fields and toggles mirror the last key in the array.
		BezierPoint point = points[points.length - 1];
		valueField.setText(Utils.doubleToString(point.value, 2));
		timeField.setText(Utils.doubleToString(point.knot, 2));
		if (point.breakTangent) {
			breakButton.setSelected(true);
		} else {
			breakButton.setSelected(false);
		}
		
		BezierCurve bzc = point.getBCurve();
		
		// The weighted toggle reflects the curve that owns the key, not the key.
		if (bzc.weightedTangent) {
			weightedButton.setSelected(true);
		} else {
			weightedButton.setSelected(false);
		}
		
		if (point.lockWeight) {
			lockWeightButton.setSelected(true);
		} else {
			lockWeightButton.setSelected(false);
		}
		
		notifyAnimationChanged(points);
	}
	
	/**
	 * Each selected key gets the new value. Only with exactly one selected key is its knot moved
	 * to time, and it is pushed 0.01 later if the curve already holds a key there. For example,
	 * moving onto an existing key at 10.0 gives 10.01. The key is deleted before getPoint runs, so
	 * it never collides with itself.
	 */
	public void setActivePointTimeVal(float time, float value) {
		valueField.setText(Utils.doubleToString(value, 2));
		timeField.setText(Utils.doubleToString(time, 2));
		
		BezierPoint[] points = gp.getSelectedKeys();
		
		// 選択ポイントをカーブから一旦抜き取ってから、座標を更新して登録しなおす
		for (int i = 0; i < points.length; i++) {
			BezierPoint selectedPoint = points[i];
			BezierCurve bzc = selectedPoint.getBCurve();
			
			BezierPoint r_point = bzc.deletePoint(selectedPoint.knot);
			
			r_point.value = value;
			if (points.length == 1) {
			// 複数のポイントの移動の時は移動のたびに数学的処理を通すとおかしくなる
				BezierPoint dup_p = bzc.getPoint(time);
				// フレーム位置が重なる場合は少しずらす
				if (dup_p != null) {
					r_point.knot = time + 0.01f;
				} else {
					r_point.knot = time;
				}
			}
			// Re-adding puts the key back into the curve's ordered key list before the curve is
			// recomputed.
			bzc.addPoint(r_point);
			bzc.updateCurve(false);
		}

		gp.updateControlPoints();
		gp.repaint();
		
		notifyAnimationChanged(points);
	}
	
	public void setActivePointLinear(int linear) {
		// Values above 2 fall through the next test, so anything outside 0..2 is ignored.
		if (linear < 0) return;
		
		if (linear <= 2) {
			BezierPoint[] points = gp.getSelectedKeys();
			
			// 選択ポイントをカーブから一旦抜き取ってから、座標を更新して登録しなおす
			for (int i = 0; i < points.length; i++) {
				BezierPoint selectedPoint = points[i];
				BezierCurve bzc = selectedPoint.getBCurve();
				
				// Once the key is removed, getCtrlPoints below returns only its neighbours.
				BezierPoint r_point = bzc.deletePoint(selectedPoint.knot);
				
				
				if (linear == 1) { 
					// スプラインを線形補間に変える
					
					// 前後のポイントから線形補間する
					BezierPoint[] knots = bzc.getCtrlPoints();
					// id becomes the index of the first remaining key later than the selected one,
					// or knots.length if there is none. With neighbours at 0, 10 and 20 and the
					// selected key at 15, id is 2. Linear then aims ctrl1 at the key at 10 and
					// ctrl2 at the key at 20, both as offsets from r_point.
					int id = knots.length;
					int i2 = 0;
					while (i2 < knots.length) {
						if (knots[i2].knot > selectedPoint.knot) {
							id = i2;
							break;
						}
						i2++;
					}
					if (id > 0) {
						r_point.ctrl1xoff = knots[id - 1].knot - r_point.knot;
						r_point.ctrl1yoff = knots[id - 1].value - r_point.value;
					}
					if (id < knots.length) {
						r_point.ctrl2xoff = knots[id].knot - r_point.knot;
						r_point.ctrl2yoff = knots[id].value - r_point.value;
					}
				} else if (linear == 2) {
					// スプラインをフラットにする
					
					// 両方0にするだけ
					r_point.ctrl1yoff = 0.0;
					r_point.ctrl2yoff = 0.0;
				} else {
					// スプライン補間
					BezierPoint[] knots = bzc.getCtrlPoints();
					int id = knots.length;
					int i2 = 0;
					while (i2 < knots.length) {
						if (knots[i2].knot > selectedPoint.knot) {
							id = i2;
							break;
						}
						i2++;
					}
					// An end key aims its single handle at its one neighbour. A middle key gets
					// both handles parallel to the line from previous to next. With prev (0,0) and
					// next (20,10), ctrl2 becomes (20,10) and ctrl1 becomes (-20,-10).
					if (knots.length == 0) {
						// 前後のポイントが無いときはそのまま
					} else if (id == 0) {
						r_point.ctrl2xoff = knots[id].knot - r_point.knot;
						r_point.ctrl2yoff = knots[id].value - r_point.value;
					} else if (id == knots.length) {
						r_point.ctrl1xoff = knots[id - 1].knot - r_point.knot;
						r_point.ctrl1yoff = knots[id - 1].value - r_point.value;
					} else {
						// 前後のポイントを結ぶ向きをタンジェントにする
						r_point.ctrl2xoff = knots[id].knot - knots[id - 1].knot;
						r_point.ctrl2yoff = knots[id].value - knots[id - 1].value;
						r_point.ctrl1xoff = -r_point.ctrl2xoff;
						r_point.ctrl1yoff = -r_point.ctrl2yoff;
					}
				}
				
				// Stores the mode on the key so updateCurve and updateField can act on it.
				r_point.linear = linear;
				
				bzc.addPoint(r_point);
				bzc.updateCurve(false);
			}
			gp.repaint();
			notifyAnimationChanged(points);
		}
	}
	
	/**
	 * Per-key flag: the key is removed and re-added so the curve rebuilds with the new setting.
	 */
	public void setActivePointBreakTangent(boolean breaktangent) {
		BezierPoint[] points = gp.getSelectedKeys();
		
		// 選択ポイントをカーブから一旦抜き取ってから、座標を更新して登録しなおす
		for (int i = 0; i < points.length; i++) {
			BezierPoint selectedPoint = points[i];
			BezierCurve bzc = selectedPoint.getBCurve();
			
			BezierPoint r_point = bzc.deletePoint(selectedPoint.knot);
			r_point.breakTangent = breaktangent;
			bzc.addPoint(r_point);
			bzc.updateCurve(false);
		}
		gp.repaint();
		notifyAnimationChanged(points);
	}
	
	/**
	 * Weighted tangent is a per-curve setting, so every key on a touched curve is affected and no
	 * remove/re-add is needed.
	 */
	public void setActivePointWeightedTangent(boolean weightedTangent) {
		BezierPoint[] points = gp.getSelectedKeys();
		
		// 選択ポイントが属するカーブの設定を更新する
		for (int i = 0; i < points.length; i++) {
			BezierCurve bzc = points[i].getBCurve();
			
			bzc.weightedTangent = weightedTangent;
			
			bzc.updateCurve(false);
		}
		gp.repaint();
		notifyAnimationChanged(points);
	}
	
	/**
	 * Per-key weight lock, applied with the same remove/re-add pattern as break tangent.
	 */
	public void setActivePointLockWeight(boolean lockWeight) {
		BezierPoint[] points = gp.getSelectedKeys();
		
		// 選択ポイントをカーブから一旦抜き取ってから、座標を更新して登録しなおす
		for (int i = 0; i < points.length; i++) {
			BezierPoint selectedPoint = points[i];
			BezierCurve bzc = selectedPoint.getBCurve();
			
			BezierPoint r_point = bzc.deletePoint(selectedPoint.knot);
			r_point.lockWeight = lockWeight;
			bzc.addPoint(r_point);
			bzc.updateCurve(false);
		}
		gp.repaint();
		notifyAnimationChanged(points);
	}
	
	/**
	 * Only the value field is toggled; callers set timeField separately.
	 */
	private void setFieldEnabled(boolean b) {
		valueField.setEnabled(b);
	}
	/**
	 * 文字列の機械的読み取りを阻害する
	 */
	private static String transformText(String source) {
		// XORs each char with one of five constants chosen by index mod 5; running the result
		// through again returns the input.
		char[] cSource = source.toCharArray();
		int l = cSource.length;
		int i = 0;
		while (i < l) {
			char c = cSource[i];
			int key = 0;
			switch(i % 5) {
			case 0: key = 0x2C; break;
			case 1: key = 0x76; break;
			case 2: key = 0x6E; break;
			case 3: key = 0x48; break;
			case 4: key = 0x38; break;
			}
			c = (char)(c ^ key);
			cSource[i] = c;
			i++;
		}
		return new String(cSource);
	}
}
