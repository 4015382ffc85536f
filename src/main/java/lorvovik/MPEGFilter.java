/*
 * Lets a Swing file chooser list every directory, plus files whose extension from
 * Utils.getExtension exactly matches one of two decoded strings. Files without an extension are
 * rejected.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class MPEGFilter extends FileFilter {
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String extension = Utils.getExtension(f);
		if (extension != null) {
			// The comparison is case-sensitive.
			if (extension.equals(decodeText(""))
					|| extension.equals(decodeText(""))) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public String getDescription() {
		return decodeText("");
	}

	// Decodes an obfuscated string literal.
	private static String decodeText(String text) {
		char[] text1 = text.toCharArray();
		for (int i = 0; i < text1.length; i++)
			text1[i % text1.length] ^= (i % 5 == 0) ? 77 : (i % 5 == 1) ? 118
					: (i % 5 == 2) ? 88 : (i % 5 == 3) ? 101 : 80;
		return new String(text1);
	}
}
