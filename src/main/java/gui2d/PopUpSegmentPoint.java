/*
 * Builds one right-click menu for segment points and reuses it. getInstansce creates the menu on
 * the first call, binds it to the given top and refreshes which items are enabled. The item
 * handlers read top when clicked, so they act on the top from the latest getInstansce call.
 */
package gui2d;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Resources;

public class PopUpSegmentPoint {

	/**
	 * Created once, under the class lock that the static synchronized accessor holds for creation
	 * and for each rebinding.
	 */
	static PopUpSegmentPoint self;

	// 右クリックメニュー
	JPopupMenu rightMenu = new JPopupMenu();
	JMenuItem near = new JMenuItem(zkmToString(""));
	JMenuItem far;
	JMenuItem fix;
	JMenuItem cancelFix;
	JMenuItem animEditor;

	SegmentPointTop2D top;

	// ---
	public synchronized static JPopupMenu getInstansce(SegmentPointTop2D top) {

		if(self == null)
			self = new PopUpSegmentPoint();

		self.top = top;
		self.update();

		return self.rightMenu;

	}

	private PopUpSegmentPoint() {

		// 右クリックで出てくるメニュー
		rightMenu.add(near);
		near.addActionListener(new NearAction(this));
		far = new JMenuItem(zkmToString(""));
		rightMenu.add(far);
		far.addActionListener(new FarAction(this));

		fix = new JMenuItem(Resources.textBundle.getString(zkmToString("")));
		rightMenu.add(fix);
		fix.addActionListener(new fixAction(this));

		cancelFix = new JMenuItem(Resources.textBundle.getString(zkmToString("")));
		rightMenu.add(cancelFix);
		cancelFix.addActionListener(new cancelFixAction(this));

		animEditor = new JMenuItem(Resources.textBundle.getString(zkmToString("")));
		rightMenu.add(animEditor);
		animEditor.addActionListener(new AnimEditorAction(this));

	}

	// ---
	private void update(){
		// Near,Far
		SegmentPoint2D current;
		// With zero or several points, Near and Far both stay enabled. With exactly one point,
		// only the state it is not in at the top's time is enabled.
		if(SegmentPoint2D.selectedPoints.size() != 1) {
			near.setEnabled(true);
			far.setEnabled(true);
		} else {
			current = (SegmentPoint2D) SegmentPoint2D.selectedPoints.toArray()[0];
			double activeTime = top.getTime();

			if(current.isNear(activeTime)) {
				near.setEnabled(false);
				far.setEnabled(true);
			} else {
				near.setEnabled(true);
				far.setEnabled(false);
			}
		}

		// fix
		if(SegmentPoint2D.selectedPoints.size() != 1) {
			fix.setEnabled(false);
			cancelFix.setEnabled(false);
		} else {
			current = (SegmentPoint2D) SegmentPoint2D.selectedPoints.toArray()[0];
			double activeTime = top.getTime();

			if(current.isFixed(activeTime)) {
				fix.setEnabled(false);
				cancelFix.setEnabled(true);
			} else {
				fix.setEnabled(true);
				cancelFix.setEnabled(false);
			}
		}

		// ---anim editor-----------------------
		animEditor.setEnabled(true);

	}

	/**
	 * Uses the same position-based XOR as KeyframeViewHead but with its own five values, so
	 * strings made for one class do not decode in the other.
	 */
	private static String zkmToString(String s){
	        char[] chars = s.toCharArray();//文字列を文字配列とする
	        int pos = 0;//文字配列の文字の位置に対応する変数。
	        int len = chars.length;//文字配列の長さ

	        while (pos < len) {
	            chars[pos] = (char) (chars[pos] ^ calc(pos));
	            pos++;
	        }

	        return new String(chars);
	    }


	    //復号する際に使う値を計算する。
	    private static int calc(int pos){
	        int r = 0;

	        switch(pos % 5){
	            case 0:
	                r = 11;
	                break;
	            case 1:
	                r = 35;
	                break;
	            case 2:
	                r = 44;
	                break;
	            case 3:
	                r = 73;
	                break;
	            default:
	                r = 96;
	                break;
	        }

	        return r;
	    }


}
