/*
 * Builds a Swing window with a graph panel in the center, a tree of curves on the left and a
 * control panel at the bottom, and wires the three together in init. Curves from addCurve go into
 * the tree panel. Reset, clear and play-time calls are routed to the tree and graph panels. After
 * each bulk change the control fields are refreshed from the graph's selected keys. init must run
 * before any other method, because the graph panel field stays null until then; a main method
 * fills two editor windows with sample curves.
 */
package function;

import core.SegmentJoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import lorvovik.Environment;

import util.Resources;

/**
 * 最上位フレームクラス. AnimationEditor 
 */
public class AnimationEditorFrame extends JFrame implements ComponentListener{
	/**
	 * The control and tree panels exist from construction, but the graph panel is only supplied
	 * later through init.
	 */
	ControlPanel ctrlPanel = new ControlPanel();
	TreePanel treePanel = new TreePanel();
	GraphPanel graphPanel;
	JPanel mainPanel = new JPanel();
	/**
	 * While false, closing the window only hides it; main sets it to true for the function curve
	 * window.
	 */
	boolean isExitOnClosing = false;

	/**
	 * インスタンスを生成します。FunctionCurveFrame を生成してください。
	 */
	protected AnimationEditorFrame(){
	}
	
	/**
	 * インスタンスを初期化します。
	 */
	void init(GraphPanel graphPanel){
		this.graphPanel = graphPanel;
		setTitle(this.graphPanel.getName());
		{
			try{
		        	// ImageIO.read returns null when no installed reader understands the file,
		        	// hence the null check; any exception is swallowed, so a missing icon leaves
		        	// the default one.
		        	BufferedImage img = ImageIO.read(new File(Environment.LORVOVIK_ICON + decryptString("")));
		        	if(img != null) setIconImage(img);
		        }catch(Exception e){}
		}
		// The panels are linked in this order: the tree first gets the graph, then the graph gets
		// the control and tree panels, then the control panel gets both, so each holds references
		// to the others.
		treePanel.init(this.graphPanel);
		treePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		this.graphPanel.init(ctrlPanel, treePanel);
		ctrlPanel.init(this.graphPanel, treePanel);
		this.getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(this.graphPanel.getPanel(), BorderLayout.CENTER);
		mainPanel.add(treePanel, BorderLayout.WEST);
		mainPanel.add(ctrlPanel, BorderLayout.SOUTH);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The selection is cleared before hiding or exiting, so a closed window keeps no
				// selected curve.
				graphPanel.setSelectedCurve(null);
				if(isExitOnClosing){
					System.exit(0);
					return;
				}
				// The frame is hidden rather than disposed, so the same instance can be shown
				// again and componentShown refreshes it.
				AnimationEditorFrame.this.setVisible(false);
			}
		});
		this.addComponentListener(this);
		// Sizes the frame to the preferred sizes of the three panels laid out above.
		this.pack();
	}
	/**
	 * 曲線を追加します。
	 * @param name 追加する曲線の名前
	 * @param groupName 追加する曲線の属するJointの名前
	 */
	public void addCurve(String name, String groupName, BezierCurve curve, Color color){
		// Same as the joint overload, with no joint attached to the curve.
		treePanel.addDataSeries(null, name, groupName, curve, color);
	}
	public void addCurve(SegmentJoint joint, String name, String groupName, BezierCurve curve, Color color){
		treePanel.addDataSeries(joint, name, groupName, curve, color);
	}
	/**
	 * 全てのカーブをリセットします。
	 */
	public void resetAllCurve(){
		treePanel.resetAll();
		graphPanel.repaint();
		// Resetting may change which keys exist, so the control fields are reloaded from the
		// graph's current selection.
		ctrlPanel.updateField(graphPanel.getSelectedKeys());
	}
	/**
	 * 全てのカーブを消去します。
	 */
	public void removeAllCurve(){
		treePanel.removeAll();
		graphPanel.repaint();
		ctrlPanel.updateField(graphPanel.getSelectedKeys());
	}
	
	/**
	 * アニメーションリスナーを追加します。
	 */
	public boolean addAnimationListner(AnimationEditorListener animationEditorListener){
		// Listeners are kept by the control panel, and its boolean result is passed back
		// unchanged.
		return ctrlPanel.addAnimationListner(animationEditorListener);
	}
	/**
	 * アニメーションリスナーを削除します。
	 */
	public boolean removeAnimationListner(AnimationEditorListener animationEditorListener){
		return ctrlPanel.removeAnimationListner(animationEditorListener);
	}
	/**
	 * 再生中のアニメーションの現在の時間をセットします。 
	 */
	public void setPlayTime(float time){
		graphPanel.setPlayTime(time);
	}
	
	public void componentMoved(ComponentEvent e) {}
	public void componentHidden(ComponentEvent e) {}
	/**
	 * Control points and layout are recomputed each time the frame becomes visible, since curves
	 * may have changed while it was hidden.
	 */
	public void componentShown(ComponentEvent e) {
		graphPanel.updateControlPoints();
		graphPanel.resized();
	}
	public void componentResized(ComponentEvent e) {}

	/**
	 * テストコード
	 */
	public static void main(String[] args) {
		// Both arrays are reused for all six curves and refilled before each new BezierCurve is
		// built.
		BezierPoint[] points1 = new BezierPoint[6];
		BezierPoint[] points2 = new BezierPoint[6];
		//LaF
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(Exception e){}
		
		//TextFile
		Resources.setTextResource(Environment.lang);
		//Curves
		points1[0] = new BezierPoint(0,0);
		points1[1] = new BezierPoint(0.5,1);
		points1[2] = new BezierPoint(1,20);
		points1[3] = new BezierPoint(1.5,10);
		points1[4] = new BezierPoint(2,-15);
		points1[5] = new BezierPoint(2.5,0);
		BezierCurve curve1 = new BezierCurve(points1);
		points2[0] = new BezierPoint(0,-10);
		points2[1] = new BezierPoint(0.5,-30);
		points2[2] = new BezierPoint(1,-10);
		points2[3] = new BezierPoint(1.5,-30);
		points2[4] = new BezierPoint(2,-10);
		points2[5] = new BezierPoint(2.5,-30);
		BezierCurve curve2 = new BezierCurve(points2);
		points1[0] = new BezierPoint(0,10);
		points1[1] = new BezierPoint(0.5,12);
		points1[2] = new BezierPoint(1,20);
		points1[3] = new BezierPoint(1.5,13);
		points1[4] = new BezierPoint(2,-11);
		points1[5] = new BezierPoint(2.5,0);
		BezierCurve curve3 = new BezierCurve(points1);
		points2[0] = new BezierPoint(0,20);
		points2[1] = new BezierPoint(0.5,-20);
		points2[2] = new BezierPoint(1,-10);
		points2[3] = new BezierPoint(1.5,-40);
		points2[4] = new BezierPoint(2,-40);
		points2[5] = new BezierPoint(2.5,20);
		BezierCurve curve4 = new BezierCurve(points2);
		points1[0] = new BezierPoint(0,30);
		points1[1] = new BezierPoint(0.5,12);
		points1[2] = new BezierPoint(1,2);
		points1[3] = new BezierPoint(1.5,13);
		points1[4] = new BezierPoint(2,-18);
		points1[5] = new BezierPoint(2.5,9);
		BezierCurve curve5 = new BezierCurve(points1);
		points2[0] = new BezierPoint(0,-12);
		points2[1] = new BezierPoint(0.5,-35);
		points2[2] = new BezierPoint(1,-13);
		points2[3] = new BezierPoint(1.5,-3);
		points2[4] = new BezierPoint(2,-40);
		// This last key sits at time 3.5, so curve6 reaches past the other curves, which end at
		// 2.5.
		points2[5] = new BezierPoint(3.5,-120);
		BezierCurve curve6 = new BezierCurve(points2);
		
		FunctionCurveFrame functionCurveFrame = FunctionCurveFrame.getInstance();
		DopeSheetFrame dopeSheetFrame = DopeSheetFrame.getInstance();
		
		functionCurveFrame.show();
		dopeSheetFrame.show();

		functionCurveFrame.addCurve(decryptString(""), decryptString(""), curve1, Color.BLUE);
		functionCurveFrame.addCurve(decryptString(""), decryptString(""), curve2, Color.CYAN);
		functionCurveFrame.addCurve(decryptString(""), decryptString(""), curve3, Color.PINK);
		functionCurveFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		functionCurveFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		functionCurveFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);
		// A play time of 1.2 places the playhead between the keys at 1 and 1.5.
		functionCurveFrame.graphPanel.setPlayTime(1.2f);
		
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve1, Color.BLUE);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve2, Color.CYAN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve3, Color.PINK);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);
		
		// Curves 4 to 6 are added five more times, so the dope sheet gets fifteen entries beyond
		// the first six.
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);
		
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);
		
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);
		
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);

		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve4, Color.RED);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve5, Color.GREEN);
		dopeSheetFrame.addCurve(decryptString(""), decryptString(""), curve6, Color.ORANGE);
		
		dopeSheetFrame.graphPanel.setPlayTime(1.2f);

		// This is set last and only on the function curve window, so only closing that window ends
		// the process; the dope sheet window just hides.
		functionCurveFrame.isExitOnClosing = true;
	}

	/**
	 * 埋め込まれた文字列を復号します。
	 */
	private static String decryptString(String s) {
		// Each character of a copy of the input is XORed once with one of five fixed keys, and the
		// changed copy is returned. Tracing length 3: done starts at 1, index 0 is below 3 so done
		// is reset to 0, then one character is XORed and index rises, repeating until index
		// reaches 3. A single-character input skips that first pass and goes straight to the XOR.
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		int done;
		if (length == 1) {
			done = 0;
		} else {
			done = 1;
		}
		while (true) {
			if (done != 0) {
				if (index >= length) {
					return new String(chars);
				}
				done = 0;
				continue;
			}
			char[] target = chars;
			int position = index;
			while (true) {
				char c = target[position];
				int key;
				// The key is picked by index mod 5, so the pattern repeats every five characters;
				// applying the same key twice gives back the original character.
				switch (index % 5) {
					case 0:
						key = 124;
						break;
					case 1:
						key = 21;
						break;
					case 2:
						key = 102;
						break;
					case 3:
						key = 117;
						break;
					default:
						key = 14;
						break;
				}
				target[position] = (char) (c ^ key);
				index++;
				// This point is reached only while index is below length, so length is nonzero and
				// the inner loop always exits after one character.
				if (length != 0) {
					done = 1;
					break;
				}
				target = chars;
				position = length;
			}
		}
	}
}
