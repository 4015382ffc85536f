/*
 * Swing file-chooser filter that accepts files whose extension, taken from Utils.getExtension,
 * equals a decoded constant, plus directories while MainFrame.a is false.
 */
package lorvovik;

import java.io.File;

import util.Utils;

class DxfFilter extends javax.swing.filechooser.FileFilter {
	
	@Override
	public boolean accept(File f) {
		// When MainFrame.a is true, directories get no free pass and must match the extension like
		// files.
		if (!MainFrame.a) {
			if (f.isDirectory())
				return true;
		}
		final String ext = Utils.getExtension(f);
		if (ext == null)
			return false;
		return ext.equals(decode(""));
	}

	@Override
	public String getDescription() {
		return decode("");
	}

	/**
	 * Decode an obfuscated string
	 *
	 * @param        s String to decode
	 * @return        Decoded string
	 */
	private static String decode(String s) {
		// Returns a same-length copy of s with each char XORed by a key picked from its index mod
		// 5.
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
			chars[i] = (char) (chars[i] ^ (i % 5 == 3 ? 107 : i % 5 == 1 ? 7 : i % 5 == 2 ? 21 : 30));
			i++;
			if (length != 0)
				skip = 1;
		}
		return new String(chars);
	}

}
