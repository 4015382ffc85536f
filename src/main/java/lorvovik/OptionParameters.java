/*
 * Holds the editor's display and animation settings as one shared instance, which getInstance
 * creates lazily or setSelf installs. The no-argument constructor first calls loadOptions, which
 * parses a single whitespace-separated line from optionFileName. If any step of that parse fails,
 * the constructor falls back to the defaults from ParamConf.getDefaultOptionParameters.
 * saveOptions writes the same fields in the exact order loadOptions reads them, so the two methods
 * must change together. The onion, depend-point, angle and small-scale colours, the background
 * colour, the onion and Z-fix flags, the BVH frame rate and the motion speed are never saved.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import util.Logger;

public class OptionParameters {

  private Color backPointColor;

  private Color forePointColor;

  /**
   * The colours from here on keep their initialisers on every new instance, because neither the
   * file nor the defaults copy assigns them.
   */
  private Color dependPointColor = new Color(64, 64, 64);

  private Color lineColor;

  private Color scaleViolationLineColor = new Color(192, 0, 255);

  private Color scaleSmallLineColor = new Color(255, 0, 0);

  private Color angleViolationLineColor = new Color(0, 0, 0);

  private Color backGroundColor = new Color(0, 0, 0);

  public Color getBackGroundColor() {
    return backGroundColor;
  }

  /**
   * Saved and loaded before pointRadius, but the full constructor takes pointRadius before
   * lineWidth.
   */
  private int lineWidth;

  private int pointRadius;

  /**
   * Stored in the file as a float's string form, such as 100.0, and read back with
   * Float.parseFloat.
   */
  private float timeBetweenKeyFrame;

  private int aviFrameRate;

  /**
   * Backs the preview frame rate accessors and is the first token of the saved line.
   */
  private int animationSpeed;

  private boolean animationLoop;

  private boolean autoKeyFrameSave;

  private int motionFilter;

  /**
   * Saved as one token, so it must hold no whitespace; otherwise the reload splits it and shifts
   * every later field.
   */
  private String baseCharacter;

  /**
   * Built once per instance from the home prefix plus a decoded suffix, and shared by saveOptions
   * and loadOptions.
   */
  String optionFileName = Environment.LORVOVIK_HOME + decodeString("");

  /**
   * Set only by the full constructor or the defaults copy; loadOptions never assigns it.
   */
  Font defaultFont;

  /**
   * The defaults use KI_ROTATION_SLERP, while the setter accepts any int.
   */
  private int keyframeInterpolation;

  static OptionParameters s_self;
  public static void setSelf(OptionParameters o) {
    s_self = o;
  }
  /**
   * While MainFrame.a is true, this returns s_self unchanged, which stays null until setSelf is
   * called. Otherwise the first call constructs the instance, and that construction reads the
   * options file.
   */
  public static OptionParameters getInstance() {
    if (MainFrame.a) {
      return s_self;
    }
    if (s_self == null) {
      s_self = new OptionParameters();
    }
    return s_self;
  }

  /**
   * loadOptions assigns fields as it parses, so a file that fails midway leaves some fields set
   * before the defaults overwrite the ones listed here.
   */
  public OptionParameters() {
    if (loadOptions() == false) {
      OptionParameters p = ParamConf.getDefaultOptionParameters();
      this.backPointColor = p.backPointColor;
      this.forePointColor = p.forePointColor;
      this.lineColor = p.lineColor;
      this.lineWidth = p.lineWidth;
      this.pointRadius = p.pointRadius;
      this.timeBetweenKeyFrame = p.timeBetweenKeyFrame;
      this.autoKeyFrameSave = p.autoKeyFrameSave;
      this.animationLoop = p.animationLoop;
      this.animationSpeed = p.animationSpeed;
      this.aviFrameRate = p.aviFrameRate;
      this.motionFilter = p.motionFilter;
      this.baseCharacter = p.baseCharacter;
      this.defaultFont = p.defaultFont;
      this.keyframeInterpolation = p.keyframeInterpolation;
    }
  }

  /**
   * Stores previewFrameRate into animationSpeed and never touches the file. That lets
   * getDefaultOptionParameters call it from inside the no-argument constructor without recursing.
   */
  public OptionParameters(Color backPointColor, Color forePointColor,
      Color lineColor, int pointRadius, int lineWidth,
      float timeBetweenKeyFrame, int aviFrameRate, int previewFrameRate,
      boolean animationLoop, boolean autoKeyFrameSave, int motionFilter,
      String baseCharacter, Font defaultFont, int keyframeInterpolation) {
    this.backPointColor = backPointColor;
    this.forePointColor = forePointColor;
    this.lineColor = lineColor;
    this.lineWidth = lineWidth;
    this.pointRadius = pointRadius;

    this.timeBetweenKeyFrame = timeBetweenKeyFrame;
    this.aviFrameRate = aviFrameRate;
    this.animationSpeed = previewFrameRate;
    this.animationLoop = animationLoop;
    this.autoKeyFrameSave = autoKeyFrameSave;
    this.motionFilter = motionFilter;
    this.baseCharacter = baseCharacter;
    this.defaultFont = defaultFont;
    this.keyframeInterpolation = keyframeInterpolation;
  }

  public Color getBackPointColor() {
    return backPointColor;
  }

  public Color getForePointColor() {
    return forePointColor;
  }

  public Color getDependPointColor() {
    return dependPointColor;
  }

  public Color getLineColor() {
    return lineColor;
  }

  public Color getScaleViolationLineColor() {
    return scaleViolationLineColor;
  }

  public Color getScaleSmallLineColor() {
    return scaleSmallLineColor;
  }

  public Color getAngleViolationLineColor() {
    return angleViolationLineColor;
  }

  public int getPointRadius() {
    return pointRadius;
  }

  public int getLineWidth() {
    return lineWidth;
  }

  public void setPointRadius(int pointRadius) {
    this.pointRadius = pointRadius;
  }

  public void setLineWidth(int lineWidth) {
    this.lineWidth = lineWidth;
  }

  public void setLineColor(Color lineColor) {
    this.lineColor = lineColor;
  }

  public void setScaleViolationLineColor(Color color) {
    this.scaleViolationLineColor = color;
  }

  public void setForePointColor(Color color) {
    this.forePointColor = color;
  }

  public void setBackPointColor(Color color) {
    this.backPointColor = color;
  }

  public float getTimeBetweenKeyFrame() {
    return timeBetweenKeyFrame;
  }

  public void setTimeBetweenKeyFrame(float timeBetweenKeyframe) {
    this.timeBetweenKeyFrame = timeBetweenKeyframe;
  }

  public int getAviFrameRate() {
    return aviFrameRate;
  }

  /**
   * Returns animationSpeed; preview frame rate and animation speed are one value.
   */
  public int getPreviewFramerate() {
    return animationSpeed;
  }

  public void setPreviewFramerate(int previewFrameRate) {
    this.animationSpeed = previewFrameRate;
  }

  public void setAviFrameRate(int aviFrameRate) {
    this.aviFrameRate = aviFrameRate;
  }

  public boolean isAnimationLoop() {
    return animationLoop;
  }

  public void setAnimationLoop(boolean animationLoop) {
    this.animationLoop = animationLoop;
  }

  public void setAutoKeyFrameSave(boolean mode) {
    this.autoKeyFrameSave = mode;
  }

  public boolean isAutoKeyFrameSave() {
    return this.autoKeyFrameSave;
  }

  public void setMotionFilter(int mode) {
    this.motionFilter = mode;
  }

  public int getMotionFilter() {
    return this.motionFilter;
  }

  public void setBaseCharacter(String targetCharacter) {
    this.baseCharacter = targetCharacter;
  }

  public String getBaseCharacter() {
    return this.baseCharacter;
  }

  public Font getDefaultFont() {
    return defaultFont;
  }

  public void setKeyframeInterpolation(int interpolation) {
    keyframeInterpolation = interpolation;
  }

  public int getKeyframeInterpolation() {
    return keyframeInterpolation;
  }

  /**
   * Values for keyframeInterpolation, also written to the file as plain ints.
   */
  public static final int KI_POSITION = 0;
  public static final int KI_ROTATION_SLERP = 1;
  public void setIsDrawOnion(boolean doDraw) {
    isDrawOnion = doDraw;
  }
  public boolean isDrawOnion() {
    return isDrawOnion;
  }
  private boolean isDrawOnion = true;
  
  public void setIsZFix(boolean doDraw) {
    isZFix = doDraw;
  }
  public boolean isZFix() {
    return isZFix;
  }
  private boolean isZFix = false;
  
  /**
   * These have no setters, so every instance uses the same onion colours.
   */
  Color previousOnionColor = new Color(0.7f,0.7f,0.0f);
  Color nextOnionColor = new Color(1f,1f,1f);
  public Color getPreviousOnionColor() {
    return previousOnionColor;
  }
  public Color getNextOnionColor() {
    return nextOnionColor;
  }

  /**
   * Fixed at 30 with no setter, and not saved.
   */
  private int bvhFrameRate = 30;
  public int getBvhFrameRate() {
    return bvhFrameRate;
  }
  
  /**
   * Writes one line in this order: animationSpeed, aviFrameRate, the back, fore and line RGB
   * triples, lineWidth, pointRadius, timeBetweenKeyFrame, loop, auto-save, motionFilter,
   * baseCharacter, interpolation. With the ParamConf defaults the line begins "30 30 255 0 0 0 0
   * 255 0 255 255 4 5 100.0 true true 1", followed by baseCharacter and 1. Alpha is not written,
   * so colours reload opaque.
   */
  void saveOptions() {
    PrintWriter writer = null;

    try {
      writer = new PrintWriter(new BufferedWriter(new FileWriter(
          optionFileName)));

      String parameters = "";
      parameters += animationSpeed + " " + aviFrameRate + " ";

      // Only red, green and blue are taken, each 0 to 255.
      String colors[] = null;
      colors = new String[3];
      colors[0] = String.valueOf(backPointColor.getRed());
      colors[1] = String.valueOf(backPointColor.getGreen());
      colors[2] = String.valueOf(backPointColor.getBlue());

      for (int i = 0; i < 3; i++) {
        parameters += colors[i] + " ";
      }
      writer.print(parameters);

      parameters = "";
      colors = new String[3];
      colors[0] = String.valueOf(forePointColor.getRed());
      colors[1] = String.valueOf(forePointColor.getGreen());
      colors[2] = String.valueOf(forePointColor.getBlue());
      for (int i = 0; i < 3; i++) {
        parameters += colors[i] + " ";
      }
      writer.print(parameters);

      parameters = "";
      colors = new String[3];
      colors[0] = String.valueOf(lineColor.getRed());
      colors[1] = String.valueOf(lineColor.getGreen());
      colors[2] = String.valueOf(lineColor.getBlue());
      for (int i = 0; i < 3; i++) {
        parameters += colors[i] + " ";
      }
      writer.print(parameters);

      parameters = "";
      parameters += lineWidth + " ";
      parameters += pointRadius + " ";
      writer.print(parameters);

      parameters = "";
      parameters += timeBetweenKeyFrame + " ";
      parameters += animationLoop + " ";
      parameters += autoKeyFrameSave + " ";
      parameters += motionFilter + " ";
      parameters += baseCharacter + " ";
      parameters += keyframeInterpolation;
      writer.print(parameters);

      // The trailing newline ends the one line that loadOptions reads.
      writer.print("\n");

      writer.close();
    } catch (Exception e) {
      // Any failure is only logged, so the caller cannot tell whether the file was written.
      Logger.log(decodeString(""));
    }

  }

  /**
   * Returns true only after all nineteen tokens parse, and returns false on any exception. A
   * missing file fails, and so does an empty file, because the null line makes StringTokenizer
   * throw. Too few tokens, a non-numeric value, or a colour component outside 0 to 255 also fail.
   * Tokens past the nineteenth are ignored.
   */
  boolean loadOptions() {
    try {
      BufferedReader reader = null;

      reader = new BufferedReader(new FileReader(optionFileName));
      String line = reader.readLine();
      StringTokenizer st = new StringTokenizer(line);

      animationSpeed = Integer.parseInt(st.nextToken());
      aviFrameRate = Integer.parseInt(st.nextToken());

      String red = st.nextToken();
      String green = st.nextToken();
      String blue = st.nextToken();
      int rInt = Integer.parseInt(red);
      int gInt = Integer.parseInt(green);
      int bInt = Integer.parseInt(blue);
      backPointColor = new Color(rInt, gInt, bInt);

      red = st.nextToken();
      green = st.nextToken();
      blue = st.nextToken();
      rInt = Integer.parseInt(red);
      gInt = Integer.parseInt(green);
      bInt = Integer.parseInt(blue);
      forePointColor = new Color(rInt, gInt, bInt);

      red = st.nextToken();
      green = st.nextToken();
      blue = st.nextToken();
      rInt = Integer.parseInt(red);
      gInt = Integer.parseInt(green);
      bInt = Integer.parseInt(blue);
      lineColor = new Color(rInt, gInt, bInt);

      String lineW = st.nextToken();
      String pointRad = st.nextToken();
      lineWidth = Integer.parseInt(lineW);
      pointRadius = Integer.parseInt(pointRad);

      String timeBetweenKeyFrame = st.nextToken();
      this.timeBetweenKeyFrame = Float.parseFloat(timeBetweenKeyFrame);

      String animationLoop = st.nextToken();
      // new Boolean yields true only for "true" in any letter case; any other token silently
      // becomes false rather than failing.
      this.animationLoop = new Boolean(animationLoop).booleanValue();

      String autoKeyFrameSave = st.nextToken();
      this.autoKeyFrameSave = new Boolean(autoKeyFrameSave).booleanValue();

      String motionFilter = st.nextToken();
      this.motionFilter = Integer.parseInt(motionFilter);

      String baseCharacter = st.nextToken();
      this.baseCharacter = baseCharacter;

      String keyframeInterpolation = st.nextToken();
      this.keyframeInterpolation = Integer.parseInt(keyframeInterpolation);

      reader.close();
      return true;
    } catch (Exception e) {
      Logger.log(decodeString(""));
      return false;
    }
  }

  /**
   * Starts at 1.0 on every instance, because it is not saved.
   */
  double motionSpeed = 1.0;

  public void setAnimationMotionSpeed(double speed) {
    motionSpeed = speed;
  }
  
  public double getAnimationMotionSpeed() { return motionSpeed; }
  
  // Decodes a string constant masked by XOR with a five-value key
  private static String decodeString(String z) {
    // Each char is XORed with a key char picked by its index mod 5, so the key repeats every five
    // chars. XOR undoes itself, so the same routine both masks and unmasks.
    char[] cs = z.toCharArray();
    final int n = cs.length;
    int i = 0;
    while (i < n) {
      int c;
      // For example, index 7 gives 7 % 5 = 2 and uses the third key value.
      switch (i % 5) {
      case 0:
        c = '~';
        break;
      case 1:
        c = 'N';
        break;
      case 2:
        c = '|';
        break;
      case 3:
        c = '\036';
        break;
      default:
        c = '\005';
      }
      cs[i] ^= c;
      i++;
    }
    return new String(cs);
  }

}
