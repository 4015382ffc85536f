/*
 * Static helpers for the application: reading a file's extension, a set of extension constants,
 * number formatting, writing JPEG files, reading a four-character code from the start of an AVI
 * file, and an error dialog. startMemoryCheck starts a background task that probes the heap on a
 * timer. On each run it also reads a settings file that can ask it to allocate more memory. Those
 * allocations are kept in the single Utils instance held in self, so they stay reachable and add
 * up across runs.
 */
package util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import lorvovik.Environment;

public class Utils {

    /**
     * Running total, in bytes, of every buffer the memory check has kept; it only grows.
     */
    private int dummyMemorySize;
    /**
     * Holds the kept buffers so the garbage collector cannot free them.
     */
    private Vector dummyBuffers = new Vector();
    /**
     * The one instance used by the memory check; non-null once startMemoryCheck has run.
     */
    private static Utils self = null;

    /**
     * ファイルの拡張子を取得する。
     */
    public static String getExtension( File f ) {
      // Stays null unless a dot has at least one character on each side of it.
      String ext = null;
      String s = f.getName();
      // The last dot is used, so "clip.final.AVI" yields "avi".
      int i = s.lastIndexOf( '.' );
      // i > 0 rejects names that start with a dot, such as ".profile", and the upper bound rejects
      // "a.", so both return null.
      if ( i > 0 && i < s.length()-1 )
          ext = s.substring(i+1).toLowerCase();
      return ext;
    }

    /**
     * Each constant is built once at class load by passing its literal through zkmToString.
     */
    public final static String jpeg = zkmToString("");
    public final static String jpg = zkmToString("");
    public final static String gif = zkmToString("");
    public final static String avi = zkmToString("");
    public final static String mov = zkmToString("");
    public final static String mpeg = zkmToString("");
    public final static String mpg = zkmToString("");
    public final static String png = zkmToString("");
    public final static String bmp = zkmToString("");
    public final static String trj = zkmToString("");
    public final static String bvh = zkmToString("");
    public final static String TRJ = zkmToString("");
    public final static String BVH = zkmToString("");
    public final static String lws = zkmToString("");
    public final static String poly = zkmToString("");
    public final static String POLY = zkmToString("");
    public final static String exe = zkmToString("");
    public final static String EXE = zkmToString("");
    public final static String ma = zkmToString("");
    public final static String kvh = zkmToString("");
    public final static String KVH = zkmToString("");
    public final static String ik = zkmToString("");
    public final static String dat = zkmToString("");
    public final static String mof = zkmToString("");
    public final static String keys = zkmToString("");
    public final static String KEYS = zkmToString("");
    public final static String dxf = zkmToString("");
    
    public static void kassert(boolean flag) {
    }

    public static void showMoreThan2frameDialog() {
        // Both the message and the title are looked up by key in Resources.textBundle.
        JOptionPane.showMessageDialog(null, Resources.textBundle.getString(zkmToString("")),
                Resources.textBundle.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Memory Check を開始する。
     */
    public static void startMemoryCheck() {
        // Later calls return at once, so only one timer and one instance are ever created.
        if ( self != null ) return;
        self = new Utils();
        // A daemon timer, so the check never keeps the JVM running by itself.
        Timer checkTimer = new Timer( true );
        // First run is immediate, then it repeats 30000 ms after each run starts, with fixed-delay
        // timing.
        checkTimer.schedule( new MemoryCheckTask(self), 0, 30000 );
    }

    static class MemoryCheckTask extends TimerTask {
        private final Utils utils;
        MemoryCheckTask(Utils u) { utils = u; }

        public void run() {
            BufferedReader br = null;
            int need;
            int max;

            // ここから dummy memory allocation
            try {
                // 4 * 1024 * 1024 = 4194304 bytes, a trial allocation that tests whether that much
                // heap is still free.
                final int N = 1024 * 1024 * 4;
                byte[] dummy = new byte[ N ];
                // Dropping the only reference before System.gc() lets the trial block be collected
                // at once.
                dummy = null;
                System.gc();
            } catch( OutOfMemoryError e ) {
                Logger.log( zkmToString("") + e.toString() );
                JOptionPane.showMessageDialog(null, Resources.textBundle.getString(zkmToString("")),
                        Resources.textBundle.getString(zkmToString("")), JOptionPane.ERROR_MESSAGE);
            } catch( Throwable e ) {
                e.printStackTrace();
                System.err.println( zkmToString("") );
            }

            // ここから memory allocation 量の監視
            try {
                File f = new File(Environment.LORVOVIK_HOME + zkmToString(""));
                // Only the first line is read, and the reader is closed before any parsing.
                br = new BufferedReader( new FileReader( f ) );
                String line = br.readLine();
                br.close();
                StringTokenizer st = new StringTokenizer( line );
                // The first token is the number of bytes to allocate on this run; zero or a
                // negative value allocates nothing.
                need = Integer.parseInt( st.nextToken() );
                if ( need > 0 ) {
                    byte[] dummyBuf = new byte[ need ];
                    // Keeping the buffer in utils makes the allocation permanent, so each run with
                    // need = 1000 adds another 1000 bytes.
                    utils.dummyBuffers.add( dummyBuf );
                    utils.dummyMemorySize += need;
                } else {
                    need = 0;
                }
                // The second token only acts as a switch: 0 ends the run without printing
                // anything.
                max = Integer.parseInt( st.nextToken() );
                if ( max == 0 ) {
                    return;
                }
                System.err.println( zkmToString("") + need +
                        zkmToString("") + utils.dummyMemorySize );
                Runtime r = Runtime.getRuntime();
                System.out.println( zkmToString("") + r.freeMemory()
                        + zkmToString("") + r.maxMemory()
                        + zkmToString("") + r.totalMemory() );
            } catch (FileNotFoundException| NoSuchElementException ignore ) {
                // no settings file or too few values: nothing to do
            } catch( Throwable e ) {
                e.printStackTrace();
                System.err.println( zkmToString("") );
            }
        }

        /** Decodes an obfuscated string literal. */
        private static String zkmToString(String s) {
            // XORs each character with a key that repeats every five positions; running it twice
            // restores the input. This nested copy uses its own key cycle, separate from the outer
            // method.
            char[] cs = s.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                cs[i] = (char) (cs[i] ^ (i % 5 == 0 ? 81 : i % 5 == 1 ? 105 : i % 5 == 2 ? 38 : i % 5 == 3 ? 31 : 94));
            }
            return new String(cs);
        }
    }

    /**
     * min and max fraction digits are both prec, so exactly prec decimals appear; the default
     * locale sets grouping and separators, so (1234.5, 2) gives "1,234.50" under a US locale.
     */
    public static String doubleToString( double x, int prec ) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits( prec );
        nf.setMinimumFractionDigits( prec );
        return nf.format( x );
    }

    public static void outputJPEG( String fn, BufferedImage src ) {
        File f = new File( fn );
        try {
            FileOutputStream out = new FileOutputStream( f );
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder( out );
            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam( src );
            // Quality 1.0 is the highest setting; false leaves baseline-only encoding unforced.
            param.setQuality( 1.0f, false );
            encoder.encode( src, param );
            out.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public static String checkAviFormat(File file_) {
    	// The value returned when no marker is found or reading fails.
    	String i_ = zkmToString("");
    	int offset_ = 0;
        try {
        	// FileReader turns bytes into chars using the default charset.
        	InputStreamReader isr = new FileReader ( file_ );
        	int c = 0;
        	while ((c = isr.read()) != -1) {
        	  int d = (char)c;
        	  offset_ += 1;
        	  // Only characters read by this outer loop are counted, so at most 200 are checked as
        	  // marker starts.
        	  if (offset_ > 200)
        	  {
        		  break;
        	  }
        	  if (d == 115) {
             	 // These three reads are taken from the stream even when they fail to match, so a
             	 // marker can't begin inside them.
             	 char t = (char)isr.read();
             	 char r = (char)isr.read();
             	 char h = (char)isr.read();

                	 if (t == 116 && r == 114 && h == 104) {
                		 /* skip chunk size and stream type */
                       	 d = (char)isr.read();
                       	 // Eight characters are skipped in total, four for the chunk size and four
                       	 // for the stream type.
                       	 d = (char)isr.read();
                       	 d = (char)isr.read();
                       	 d = (char)isr.read();
                       	 d = (char)isr.read();
                       	 d = (char)isr.read();
                       	 d = (char)isr.read();
                       	 d = (char)isr.read();
                       	 char c1 = (char)isr.read();
                       	 char c2 = (char)isr.read();
                       	 char c3 = (char)isr.read();
                       	 char c4 = (char)isr.read();
                       	 // The four characters after the skipped eight make up the result, and the
                       	 // scan stops.
                       	 i_= Character.toString(c1)+Character.toString(c2)+Character.toString(c3)+Character.toString(c4);
        	        	 break;
                	 } 

        	  }
           }
        	isr.close();	
        	return i_;			 
        } catch( IOException e) {
           e.printStackTrace();
        }
        return i_;      
      }

    /** Decodes an obfuscated string literal. */
    private static String zkmToString(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // Same reversible XOR scheme as the nested copy, but with a different five-value key
            // cycle. It is used for every literal outside MemoryCheckTask.
            cs[i] = (char) (cs[i] ^ (i % 5 == 0 ? 'T' : i % 5 == 1 ? 'y' : i % 5 == 2 ? 'C' : i % 5 == 3 ? 'e' : 'l'));
        }
        return new String(cs);
    }
}
