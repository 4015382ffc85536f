/*
 * A file-chooser filter that accepts directories and any file whose extension exactly equals the
 * string given to the constructor. Its description is a prefix built by decodeString followed by
 * that extension.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class SingleTypeFileFilter extends FileFilter {

    /**
     * Matched with String.compareTo equality, which is case-sensitive, so "bvh" and "BVH" count as
     * different.
     */
    String extension;

    public SingleTypeFileFilter(String extension) {
        this.extension = extension;
    }

    public boolean accept(File f) {
        boolean accept = false;
        if (f.isDirectory()) {
            return(true);
        }

        String s = Utils.getExtension(f);
        // Files without an extension are rejected before the comparison, so compareTo is never
        // called on null.
        if (s == null) {
            return(false);
        }

        if (s.compareTo(extension) == 0) {
            accept = true;
        }

        return( accept );
    }

    public String getDescription() {
        return(decodeString("") + extension);
    }

    // Decodes an obfuscated string literal by XOR-ing each char with a cycling 5-value table
    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            // The five masks cycle by index, so the char at index 6 uses 40, just like index 1.
            switch (i % 5) {
                case 0:  mask = 54; break;
                case 1:  mask = 40; break;
                case 2:  mask = 20; break;
                case 3:  mask = 94; break;
                default: mask = 98; break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs);
    }
}
