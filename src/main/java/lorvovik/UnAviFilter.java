/*
 * Swing file-chooser filter that accepts files whose extension, taken from Utils.getExtension,
 * equals one fixed value; when MainFrame.a is false, every directory is also accepted.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class UnAviFilter extends FileFilter
{
	public boolean accept(File f) {

		  if(!MainFrame.a) if(f.isDirectory()) return true;

		  String extension = Utils.getExtension(f);
          if( extension == null )
            return false;

		  if( extension.equals(zkmToString("")) )
          {
            	// Both branches yield true, so a matching extension is always accepted, whether
            	// the entry is a directory or not.
            	if(!MainFrame.a)return true;
            	else return MainFrame.a;
          }

          return false;
	}
    //The description of this filter
    public String getDescription() {
		return zkmToString("");
    }
	// Decodes an obfuscated string literal
	private static String zkmToString(String s)
	{char[] chs = s.toCharArray();int i = chs.length;int h=0;for(;h<i;h++)
	chs[h] = (char)(chs[h]^((h%5==0)?15:(h%5==1)?89:(h%5==2)?13:(h%5==3)?81:97));return new String(chs);}
}
