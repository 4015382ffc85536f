/*
 * Holds application-wide static settings: mode and feature flags, install and data paths, the last
 * used directory, the current body, polygon, header, keys and movie files, and the open project.
 * Path fields are built by string concatenation in declaration order during class initialization,
 * so each captures the values declared above it at that moment. setCurrentProj writes the window
 * title from Resources.textBundle, getImage loads icons relative to LORVOVIK_ICON through one
 * shared ResourceLoader, and setLorvovikHome repoints the icon path at run time.
 */
package lorvovik;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

import org.apache.log4j.Category;

import util.Logger;
import util.ResourceLoader;
import util.Resources;

public class Environment {

  	public static Category log = Category.getInstance(Environment.class.getName());

  public static boolean trial = false;
  public static boolean enableChart = false;
  public static boolean demo = false;
  public static boolean registered = false;
  public final static boolean isDevelop = false;

  public static String lang =  decode("");
  
  public static int NORMAL_MODE =  1001;
  public static int EXTRA_MODE = 1002;
  /**
   * mode copies NORMAL_MODE's value at class load; both mode constants are non-final, and
   * reassigning NORMAL_MODE later does not move mode.
   */
  public static int mode = NORMAL_MODE;
  
  public static boolean phoenicsON = false;
  public static boolean enableMaxConnection = true;
  public static boolean extraON = false;
  

  public static String VERSION_NUMBER =  decode("");

  public static String LORVOVIK_HOME_DRIVE = "";
  public static String LORVOVIK_HOME = LORVOVIK_HOME_DRIVE +  decode("");
  public static String LORVOVIK_ICON = LORVOVIK_HOME +  decode("");
  public static String LORVOVIK_IMAGES =  decode("");
  public static String lastAccessDir = LORVOVIK_HOME_DRIVE +  decode("");

  public static String defaultBodyFilename =  decode("");
  public static String defaultPolygonFilename =  decode("");
  public static String defaultHeaderFilename =  decode("");
  public static String LORVOVIK_CHAR =  decode("");
  public static String defaultCharDir =  decode("");

  public static String bodyFilename =  decode("");

  public static String logDir = LORVOVIK_HOME +  decode("");

  /**
   * Computed once from the initial lastAccessDir; later setLastAccessDir calls update neither this
   * nor polygonFilename.
   */
  public static String bodyHeaderFilename = lastAccessDir +
                                            defaultHeaderFilename;
  public static String polygonFilename = lastAccessDir +
                                            defaultPolygonFilename;
  public static String keysFilename = "";

  public static String acctFile = decode("");
  public static String ROOT = decode("");
  public static String defaultRoot = decode("");
  public static int SHADING_MODE = 2;


  public static String getBodyFilename() {
    return bodyFilename;
  }

  public static void setBodyFilename(String filename) {
    bodyFilename = filename;
  }


  public static String getLastAccessDir() {
    return lastAccessDir;
  }

  public static void setLastAccessDir(String lastAccessDir) {
    Environment.lastAccessDir = lastAccessDir;
  }

  public static void setLastAccessDir(File file) {
    String s = file.getAbsolutePath();
    // Keeps the directory part of the absolute path, e.g. /data/walk.bvh gives /data; a path with
    // no separator makes lastIndexOf return -1 and substring throw.
    s = s.substring(0, s.lastIndexOf(File.separatorChar));
    Logger.log( decode("") + s);
    lastAccessDir = s;
  }


  public static String getBodyHeaderFilename() {
    return bodyHeaderFilename;
  }

  public static void setBodyHeaderFilename(String headerName) {
    bodyHeaderFilename = headerName;
  }

  public static String getPolygonFilename() {
    return polygonFilename;
  }

  public static void setPolygonFilename(String filename) {
    polygonFilename = filename;
  }
  
  private static String movieFileName = "";
  public static void setMovieFile(File f) {
    // Also records the movie's parent as the last access directory, then keeps the full path for
    // getMovieFileName.
    setLastAccessDir(f);
    movieFileName = f.getAbsolutePath();
  }

  public static String getMovieFileName() {
    return movieFileName;
  }


  public static void setKeysFilename(String filename) {
    keysFilename = filename;
  }

  public static String getKeysFilename() {
    return keysFilename;
  }

  /**
   * BVH のキーフレーム数
   */
  private static int NumOfBVHKeyframe = 100;
  public static void setNumOfBVHKeyframe(int num) {
    NumOfBVHKeyframe = num;
  }
  public static int getNumOfBVHKeyframe() {
    return NumOfBVHKeyframe;
  }

  // 現在開いているprojectファイル名
  private static String currentProject = null;
  public static void setCurrentProj(File file, javax.swing.JFrame jframe) {
    String shortFilename = "";
    String s = Resources.textBundle.getString( decode(""));
    // trial is checked before demo, so with both set only the trial text is appended; the version
    // number appears only when neither is set.
    if (trial) {
      s += Resources.textBundle.getString( decode(""));
    } else if (demo) {
      s += Resources.textBundle.getString( decode(""));
    } else {
      s = new StringBuffer( decode("")).append(s).append( decode("")).append( VERSION_NUMBER).append( decode("")).append( decode("")).toString();
    }
    // A null file closes the project: getCurrentProj then returns null and the title carries no
    // file name.
    if (file == null) {
      currentProject = null;
      s = new StringBuffer(String.valueOf(Resources.textBundle.getString( decode("")))).append(" ").append(s).toString();
    } else {
      currentProject = file.getAbsolutePath();
      shortFilename = file.getName();
      shortFilename = shortFilename.substring(0, shortFilename.lastIndexOf(""));
      s = new StringBuffer(String.valueOf(Resources.textBundle.getString( decode("")))).append(" ").append(s).append(
          decode("")).append(shortFilename).toString();
    }
    jframe.setTitle(s);
  }

  public static java.io.File getCurrentProj() {
    if (currentProject == null) {
      return null;
    } else {
      return new File(currentProject);
    }
  }

  private static ResourceLoader loader = new ResourceLoader();

  /**
   * Returns null when the resource is not found under LORVOVIK_ICON, so callers must handle a
   * missing image.
   */
  public static Image getImage(String filename) {
    Image image = null;
    URL url = loader.getResource(LORVOVIK_ICON + filename);

    if (url != null) {
      image = Toolkit.getDefaultToolkit().createImage(url);
    }
    return image;
  }

  /**
   * LORVOVIK_HOME ディレクトリを設定する．
   * @param lorvovikHome String
   */
  public static void setLorvovikHome(String lorvovikHome) {
    if (lorvovikHome.endsWith("")) {
      LORVOVIK_HOME = lorvovikHome;
    } else {
      LORVOVIK_HOME = lorvovikHome + "";
    }
    // Only LORVOVIK_ICON is rebuilt; logDir, derived from the old home at class load, keeps its
    // old value.
    LORVOVIK_ICON = LORVOVIK_HOME +  decode("");
  }

  /**
   * Private so the class is used only through its static members.
   */
  private Environment() {
  }
  
  static Class classForName(String s) {
      try {
          return Class.forName(s);
      }
      catch (ClassNotFoundException e) {
          // Rethrows as an unchecked Error carrying the same message, so callers need no catch
          // clause.
          throw new NoClassDefFoundError(e.getMessage());
      }
  }



/**
 * Returns a same-length copy of s with each char XORed by a key chosen from its index mod 5; XOR
 * with the same keys undoes it.
 */
private static String decode(String s) {
char[] chars = s.toCharArray();
int length = chars.length;
for (int i = 0, skip = length != 1 ? 1 : 0;;) {
if (skip != 0) {
if (i >= length)
break;
else
skip = 0;
continue;
}
chars[i] = (char) (chars[i] ^ (i % 5 == 3 ? 17 : i % 5 == 1 ? 15 : i % 5 == 0 ? 20 : i % 5 == 2 ? 72 : 6));
i++;
if (length != 0)
skip = 1;
}
return new String(chars);
}
}
