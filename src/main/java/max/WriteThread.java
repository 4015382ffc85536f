/*
 * Sends one length-prefixed message on a background thread: the constructor builds a frame of a
 * four-byte big-endian length followed by the payload and starts the thread, and run writes that
 * frame to the given stream and then to a file.
 */
package max;

import java.io.FileOutputStream;
import java.io.OutputStream;

import util.Logger;

   public class WriteThread extends Thread{
    OutputStream out = null;
    byte []  buff;
    int nbuff,size;
	
    public WriteThread(OutputStream out, byte[] s, int nbuff) {
		super ();
		// Four extra bytes hold the length prefix; nbuff must be at least s.length or the copy
		// below throws.
		this.buff = new byte[nbuff+4];
		this.out = out;
		size = s.length;
		Logger.log( decodeString("") + size);
		
		// Big-endian length: a 300-byte payload gives prefix bytes 0, 0, 1, 44.
		buff [0] = (byte) ((size >> 24) & 0xFF);
		buff [1] = (byte) ((size >> 16) & 0xFF);
		buff [2] = (byte) ((size >> 8) & 0xFF);
		buff [3] = (byte) ((size ) & 0xFF);
		
		Logger.log( "" + buff[0]);
		Logger.log( "" + buff[1]);
		Logger.log( "" + buff[2]);
		Logger.log(""+ buff[3]+ "\n");
		
		System.arraycopy(s,0,buff,4,s.length);
		Logger.log( "" + buff[0]);
		Logger.log( "" + buff[1]);
		Logger.log( "" + buff[2]);
		Logger.log(""+ buff[3]+ "\n");
	
		
		this.start();
	}
    	    	    	

	public void run(){
    	Logger.log( decodeString("") + buff.length);
    	Logger.log( decodeString("")+ new String(buff) );
		try
		{
			// The whole buffer is written, so when nbuff exceeds s.length the extra trailing bytes
			// go out as zeros; failures are only printed.
			out.write(buff);
			FileOutputStream out1=new FileOutputStream(decodeString(""));
			out1.write(buff);
		}
		catch(Exception e)
		{
			System.err.println(e );
		}
    	
		
		
	}

    // Decodes an obfuscated string by XOR with a repeating 5-value key
    private static String decodeString( String source )
    {
    	char[] charArray = source.toCharArray();
    	for ( int i = 0; i < charArray.length; i++ )
    	{
    		int key;
    		switch ( i % 5 )
    		{
    			case 0: key = 28; break;
    			case 1: key = 30; break;
    			case 2: key = 118; break;
    			case 3: key = 47; break;
    			default: key = 95; break;
    		}
    		charArray[i] = (char) (charArray[i] ^ key);
    	}
    	return new String(charArray);
    }


}
