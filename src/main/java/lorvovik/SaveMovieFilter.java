/*
 * A Swing file-chooser filter that shows every directory and accepts a file only when the
 * extension from Utils.getExtension equals one of two strings built by decodeString, while
 * getDescription builds the chooser's label the same way.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class SaveMovieFilter extends FileFilter {

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return(true);
        }

        String extention = Utils.getExtension(f);
        // A file with no extension is rejected here, before the comparison below, which keeps
        // equals from being called on null.
        if (extention == null) {
            return(false);
        }

        if (extention.equals(decodeString("")) || extention.equals(decodeString(""))) {
            return(true);
        }

        return false;
    }

    public String getDescription() {
        return(decodeString(""));
    }

    // Decodes an obfuscated string literal by XOR-ing each char with a cycling 5-value table
    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            // The mask table repeats every five characters, so the char at index 5 is XOR-ed with
            // 77 again. Applying the same XOR twice restores the input.
            switch (i % 5) {
                case 0:  mask = 77;  break;
                case 1:  mask = 89;  break;
                case 2:  mask = 104; break;
                case 3:  mask = 114; break;
                default: mask = 14;  break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs);
    }
}
