package lorvovik;

import javax.swing.JFrame;


/**
 * ファイルをオープンするときのフレーム
 */
public abstract class FileOpenFrame extends JFrame {
}
