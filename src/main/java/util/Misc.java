/*
 * Loads a native library once, when this class is first used, and declares five static methods
 * that the library implements. If the library cannot be found, loadLibrary throws
 * UnsatisfiedLinkError and the class cannot be initialized.
 */
package util;

public class Misc
{
    static {
          System.loadLibrary(decode(""));
    }
    
    public static native String setRand();
    public static native int getRand(String str);
    public static native String setDate();
    public static native int getDate(String str);
    public static native int getPackedDate();

    /** Decodes a scrambled string constant. */
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5)
            {
                case 0: key = 30; break;
                case 1: key = 114; break;
                case 2: key = 96; break;
                case 3: key = 71; break;
                default: key = 111; break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
