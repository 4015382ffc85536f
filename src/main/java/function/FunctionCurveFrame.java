/*
 * Provides one shared window for editing function curves: it hosts a FunctionCurvePanel, sizes and
 * places the window from the screen size, and binds the a, f and Delete keys to panel operations.
 * getInstance builds the frame only on the first call, then maps each keystroke to a name through
 * an InputMap and each name to one of three inner actions through the ActionMap. Each action
 * reaches the panel through the static instance, so the actions work only after getInstance has
 * run. The outer class and each action class have their own zkmToString, which turns a coded
 * literal into the string used as a name.
 */
package function;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * ファンクションカーブを編集するウィンドウ
 */
public class FunctionCurveFrame extends AnimationEditorFrame{
  /** メインフレーム */
  private static FunctionCurveFrame instance = null;

  /**
   * The two character strokes are key-typed strokes, while Delete is a key-pressed stroke with no
   * modifiers.
   */
  private static KeyStroke accel_showall = KeyStroke.getKeyStroke('a');
  private static KeyStroke accel_focuspart = KeyStroke.getKeyStroke('f');
  private static KeyStroke accel_del = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

  /**
   * These actions are made for every frame object, but only the shared instance's actions are
   * registered in getInstance.
   */
  private AbstractAction showAllAction = new ShowAllAction();
  private AbstractAction focusPartAction = new FocusPartAction();
  private AbstractAction deleteAction = new DeleteAction();

  /**
   * The class lock keeps two threads from creating and wiring two frames at once.
   */
  public static synchronized FunctionCurveFrame getInstance(){
    if(instance == null){
      instance = new FunctionCurveFrame();
      instance.init(new FunctionCurvePanel());
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // The window takes three fifths of the screen width and half its height, placed at the left
      // edge and raised 30 pixels above the middle. For example, a 1920x1080 screen gives a
      // 1152x540 frame at (0, 510).
      instance.setSize(new Dimension( screenSize.width * 3 / 5, screenSize.height / 2 ));
      instance.setLocation( 0, screenSize.height / 2 - 30 );
      // Called after setSize so the graph is fitted to the frame's final size.
      instance.graphPanel.adjustSize();

      // A fresh InputMap replaces mainPanel's existing ancestor map, so only these three strokes
      // are bound there, and they fire while focus is anywhere inside mainPanel.
      InputMap inputMap = new InputMap();
      inputMap.put(accel_showall, zkmToString(""));
      inputMap.put(accel_focuspart, zkmToString(""));
      inputMap.put(accel_del, zkmToString(""));
      instance.mainPanel.setInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);

      // Each name put here must equal the name put in the input map for its stroke; a stroke whose
      // name has no entry here does nothing.
      ActionMap actionMap = instance.mainPanel.getActionMap();
      actionMap.put( zkmToString(""), instance.showAllAction);
      actionMap.put( zkmToString(""), instance.focusPartAction);
      actionMap.put( zkmToString(""), instance.deleteAction);
      instance.mainPanel.setActionMap(actionMap);
    }
    return instance;
  }

  /**
   * 難読化された文字列を復号する
   */
  private static String zkmToString(String s){
    // XORs each character with one of five keys picked by its position mod 5, so index 7 uses the
    // key at case 2. XOR undoes itself, so the same routine both codes and decodes.
    char[] chars = s.toCharArray();
    for( int i = 0 ; i < chars.length ; i++ ){
      int key;
      switch( i % 5 ){
        case 0:  key = 102; break;
        case 1:  key = 96;  break;
        case 2:  key = 79;  break;
        case 3:  key = 31;  break;
        default: key = 36;  break;
      }
      chars[i] = (char)( chars[i] ^ key );
    }
    return new String(chars);
  }

  /**
   * An inner class, so it needs an enclosing frame; it is built by the frame's field initializer.
   */
  public class ShowAllAction extends AbstractAction {
    public static final String actionName;
    static {
      actionName = zkmToString("");
    }
    ShowAllAction() {
      // The string given to super becomes the action's NAME property.
      super(zkmToString(""));
    }

    /**
     * Goes through the static instance, not the enclosing frame, and casts its graphPanel; a
     * different panel type there would throw ClassCastException.
     */
    public void actionPerformed(ActionEvent e) {
      ( (FunctionCurvePanel)FunctionCurveFrame.instance.graphPanel ).showAll();
    }

    /**
     * 難読化された文字列を復号する
     */
    private static String zkmToString(String s){
      // Same scheme as the outer method but with its own five keys, so a literal coded for one
      // method does not decode in another.
      char[] chars = s.toCharArray();
      for( int i = 0 ; i < chars.length ; i++ ){
        int key;
        switch( i % 5 ){
          case 0:  key = 55; break;
          case 1:  key = 68; break;
          case 2:  key = 60; break;
          case 3:  key = 9;  break;
          default: key = 53; break;
        }
        chars[i] = (char)( chars[i] ^ key );
      }
      return new String(chars);
    }
  }
  /**
   * Mirrors ShowAllAction, but centres the view on the selection.
   */
  public class FocusPartAction extends AbstractAction {
    public static final String actionName;
    static {
      actionName = zkmToString("");
    }
    FocusPartAction() {
      super(zkmToString(""));
    }

    public void actionPerformed(ActionEvent e) {
      ( (FunctionCurvePanel)FunctionCurveFrame.instance.graphPanel ).focusSelected();
    }

    /**
     * 難読化された文字列を復号する
     */
    private static String zkmToString(String s){
      char[] chars = s.toCharArray();
      for( int i = 0 ; i < chars.length ; i++ ){
        int key;
        switch( i % 5 ){
          case 0:  key = 76; break;
          case 1:  key = 80; break;
          case 2:  key = 97; break;
          case 3:  key = 17; break;
          default: key = 85; break;
        }
        chars[i] = (char)( chars[i] ^ key );
      }
      return new String(chars);
    }
  }
  /**
   * Mirrors ShowAllAction, but removes the selected points.
   */
  public class DeleteAction extends AbstractAction {
	    public static final String actionName;
	    static {
	      actionName = zkmToString("");
	    }
	    DeleteAction() {
	      super(zkmToString(""));
	    }

	    public void actionPerformed(ActionEvent e) {
	      ( (FunctionCurvePanel)FunctionCurveFrame.instance.graphPanel ).deleteSelectedPoint();
	    }

	    /**
	     * 難読化された文字列を復号する
	     */
	    private static String zkmToString(String s){
	      char[] chars = s.toCharArray();
	      for( int i = 0 ; i < chars.length ; i++ ){
	        int key;
	        switch( i % 5 ){
	          case 0:  key = 85;  break;
	          case 1:  key = 88;  break;
	          case 2:  key = 73;  break;
	          case 3:  key = 57;  break;
	          default: key = 111; break;
	        }
	        chars[i] = (char)( chars[i] ^ key );
	      }
	      return new String(chars);
	    }
	  }
}
