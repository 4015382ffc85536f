/*
 * File-chooser filter that shows directories plus files whose extension matches one fixed string.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class DVAviFilter extends FileFilter {
  public boolean accept(File f) {
    // Directories always pass so the user can navigate into them.
    if (f.isDirectory()) {
      return true;
    }

    String extension = Utils.getExtension(f);
    // The comparison is exact and case-sensitive; a file with no extension yields null and is
    // rejected.
    if (extension != null && extension.equals(zkmToString(""))) {
      return true;
    } else {
      return false;
    }
  }

  public String getDescription() {
    return zkmToString("");
  }

  // Decodes a string constant stored XOR-scrambled.
  private static String zkmToString(String s) {
    // Position modulo five picks the XOR key for each char.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 51; break;
        case 1: key = 61; break;
        case 2: key = 54; break;
        case 3: key = 81; break;
        default: key = 60; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
