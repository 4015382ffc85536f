/*
 * Swing file-chooser filter with two modes set by MainFrame.a: when true it accepts only
 * directories; when false it accepts directories and files whose extension equals a decoded
 * constant.
 */
package lorvovik;

import java.io.File;

import util.Utils;

class ExeFileFilter extends javax.swing.filechooser.FileFilter {
	
	@Override
	public boolean accept(File f) {
		boolean flag = MainFrame.a;
		final String ext = Utils.getExtension(f);
		if (!flag) {
			if (f.isDirectory())
				return true;
		}
		if (!flag) {
			if (ext == null)
				return false;
		}
		// In the false mode ext is known to be non-null here, since a file with no extension was
		// already rejected.
		return flag ? f.isDirectory() : ext.equals(decode(""));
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
		// XORs each char of a copy of s with a key picked by its index mod 5.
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
			chars[i] = (char) (chars[i] ^ (i % 5 == 3 ? 94 : i % 5 == 1 ? 33 : i % 5 == 0 ? 55 : i % 5 == 2 ? 104 : 120));
			i++;
			if (length != 0)
				skip = 1;
		}
		return new String(chars);
	}

}
