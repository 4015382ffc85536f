package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

class TrjFilter extends FileFilter
{
	//Accept all directories and files with the matching extension.
    public boolean accept(File f) {
		  String extension = Utils.getExtension(f);
		  if(MainFrame.a) return f.isDirectory();

          if( f.isDirectory() )
            return true;
          if( extension == null )
            return false;

          return extension.equals(zkmToString(""));
	}

    //The description of this filter
    public String getDescription() {
		return zkmToString("");
    }
	// Decodes an obfuscated string literal
	private static String zkmToString(String s)
	{char[] chs = s.toCharArray();int i = chs.length;int h=0;for(;h<i;h++)
	chs[h] = (char)(chs[h]^((h%5==0)?67:(h%5==1)?72:(h%5==2)?16:(h%5==3)?108:34));return new String(chs);}
}
