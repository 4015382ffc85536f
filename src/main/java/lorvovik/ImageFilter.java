/*
 * Filters a Swing file chooser. It accepts every directory, so the user can still browse, and
 * accepts a file only when its extension from Utils.getExtension equals one of four unscrambled
 * strings. The description is unscrambled too.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class ImageFilter extends FileFilter {

    public boolean accept(File f) {

        if (f.isDirectory()) {
            return true;
        }

        String extension = Utils.getExtension(f);
        // A file with no extension is rejected.
        if (extension == null) return false;
        return extension.equals(unscramble("")) ||
                extension.equals(unscramble("")) ||
                extension.equals(unscramble("")) ||
                extension.equals(unscramble(""));
    }

    //The description of this filter
    public String getDescription() {
        return unscramble("");
    }

    // XORs each character with a key cycling over five values
    private static String unscramble(String str) {
        char[] cs = str.toCharArray();
        int len = cs.length;
        for (int i = 0, x; i < len; ) {
            do {
                x = cs[i];
                // Positions 3 and 4 of each five-character cycle use different keys here.
                x ^= ((i % 5) == 0 ? 'h' : ((i % 5) == 1 ? 'n' : ((i % 5) == 2 ? 'j' : ((i % 5) == 3 ? 0x09 : 0x42))));
                cs[i] = (char) x;
                i++;
                if (len != 0) break;
                else i = len;
            } while (true);
        }
        return new String(cs);
    }
}
