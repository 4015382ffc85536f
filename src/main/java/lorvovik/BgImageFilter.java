/*
 * Lets directories through so the chooser can browse, and accepts a file only when its extension
 * equals one of five image extensions.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/** Background images for the body manager: the formats that javax.imageio reads. */
class BgImageFilter extends FileFilter {

    private static final String[] EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp"};

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String extension = Utils.getExtension(f);
        for (int i = 0; i < EXTENSIONS.length; i++) {
            // equals is case-sensitive, so upper-case names match only if Utils.getExtension folds
            // the case; a null extension matches nothing.
            if (EXTENSIONS[i].equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return "jpg, jpeg, png, gif, bmp";
    }
}
