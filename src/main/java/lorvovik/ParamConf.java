/*
 * Holds application-wide defaults as public static fields and builds an OptionParameters from them
 * on request. OptionParameters falls back to that object when its saved options cannot be read.
 * The fields are not final, so any assignment to them changes what later calls return.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

public class ParamConf {
  public static int POINT_RADIUS = 5;

  public static int LINE_WIDTH = 4;

  public static Color BACK_POINT_COLOR = Color.red;

  public static Color FORE_POINT_COLOR = Color.blue;

  public static Color LINE_COLOR = Color.cyan;

  public static float MAX_SCALE = 4.0f;

  public static float MIN_SCALE = 0.01f;

  public static Dimension LOW_WINDOW_DIMENSION = new Dimension(700, 300);

  public static int DEFAULT_TIME_BETWEEN_KEY_FRAME = 100;

  public static int DEFAULT_AVI_FRAME_RATE = 30;

  public static int DEFAULT_ANIMATION_SPEED = 30;

  public static boolean ANIMATION_LOOP = true;

  public static boolean AUTO_KEYFRAME_SAVE = true;

  public static int MOTION_FILTER = 1;

  /**
   * The family name is decoded once at class load; the style is plain and the size is 12.
   */
  public static Font DEFAULT_FONT = new Font(decodeString(""),
      Font.PLAIN, 12);

  public static String BASE_CHAR = decodeString("");

  /**
   * Builds a new instance on each call through the full constructor, which skips the file. The int
   * 100 is widened to 100.0f for the key-frame time.
   */
  public static OptionParameters getDefaultOptionParameters() {
    OptionParameters p = new OptionParameters(BACK_POINT_COLOR,
        FORE_POINT_COLOR, LINE_COLOR, POINT_RADIUS, LINE_WIDTH,
        DEFAULT_TIME_BETWEEN_KEY_FRAME, DEFAULT_AVI_FRAME_RATE,
        DEFAULT_ANIMATION_SPEED, ANIMATION_LOOP, AUTO_KEYFRAME_SAVE,
        MOTION_FILTER, BASE_CHAR, DEFAULT_FONT, OptionParameters.KI_ROTATION_SLERP);
    return p;
  }

  // Decodes a string constant masked by XOR with a five-value key
  private static String decodeString(String z) {
    // This XOR routine uses a different five-value key from the one in OptionParameters.
    char[] cs = z.toCharArray();
    final int n = cs.length;
    int i = 0;
    while (i < n) {
      int c;
      switch (i % 5) {
      case 0:
        c = 'B';
        break;
      case 1:
        c = '}';
        break;
      case 2:
        c = 0033;
        break;
      case 3:
        c = 'x';
        break;
      default:
        c = 'y';
      }
      cs[i] ^= c;
      i++;
    }
    return new String(cs);
  }
}
