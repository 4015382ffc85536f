/*
 * File-chooser filter that lists every directory so the user can browse into it. It rejects files
 * without an extension and keeps only files whose extension exactly equals, case-sensitively, one
 * of two strings built by zkmToString.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class MovieFilter extends FileFilter
{
  public boolean accept(File file)
  {
    if (file.isDirectory()) {
      return true;
    }
    String extension = Utils.getExtension(file);
    if (extension == null) {
      return false;
    }
    return (extension.equals(zkmToString(""))) || (extension.equals(zkmToString("")));
  }

  public String getDescription()
  {
    return zkmToString("");
  }
  /**
   * Same per-index XOR as the frame listener's helper, but with this class's own five keys.
   */
  private static String zkmToString(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    int key;

    while (i < length) {
      switch (i % 5) {
      default:
        key = 70; break;
      case 1:
        key = 97; break;
      case 2:
        key = 94; break;
      case 3:
        key = 55; break;
      case 0:
        key = 34; break;
      }
      chars[i] = ((char)(chars[i] ^ key));
      i++;
    }

    return new String(chars);
  }
}
