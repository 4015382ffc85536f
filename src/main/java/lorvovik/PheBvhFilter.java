/*
 * Swing file-chooser filter that accepts files whose extension, as given by Utils.getExtension,
 * equals one decoded constant, and describes itself with another. Directories pass only while
 * MainFrame.a is false, so the chooser can still browse folders then.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class PheBvhFilter extends FileFilter {

  public boolean accept(File file) {
    // When MainFrame.a is true, directories fall through to the same extension test as files.
    if (!MainFrame.a && file.isDirectory())
      return true;

    String extension = Utils.getExtension(file);
    if (extension == null)
      return false;
    // String.equals is case-sensitive.
    return extension.equals(decodeString(""));
  }

  public String getDescription() {
    return decodeString("");
  }

  // Decodes a string constant masked by XOR with a five-value key
  private static String decodeString(String z) {
    char[] cs = z.toCharArray();
    final int n = cs.length;
    int i = 0;
    while (i < n) {
      int c;
      switch (i % 5) {
      case 0:
        c = '\035';
        break;
      case 1:
        c = '\r';
        break;
      case 2:
        c = '\036';
        break;
      case 3:
        c = 'g';
        break;
      default:
        c = '\023';
      }
      cs[i] ^= c;
      i++;
    }
    return new String(cs);
  }
}
