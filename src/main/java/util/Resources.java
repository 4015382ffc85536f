/*
 * Holds the text ResourceBundle shared by the UI classes, and a public flag that other classes in
 * this package read to change their behaviour. textBundle stays null until setTextResource has
 * run.
 */
package util;

public class Resources {
    static public java.util.ResourceBundle textBundle = null;
    /**
     * When flag is false, a first match loads the Japanese bundle and the name is then compared
     * again, so a second match replaces it with English. When flag is true, only the first
     * comparison counts and it loads English. A non-matching name leaves textBundle as it was.
     */
    public static void setTextResource(String lan) {
	boolean match = lan.equals(decode(""));
	if(!flag) {
	    if(match) {
		textBundle = java.util.ResourceBundle.
		    getBundle(decode(""), java.util.Locale.JAPANESE);
	    }
	    match = lan.equals(decode(""));
	}
	if(match) {
	    textBundle = java.util.ResourceBundle.getBundle(decode(""), java.util.Locale.ENGLISH);
	}
    }
    public static boolean flag;
    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
	char[] c = s.toCharArray();
	int l = c.length;
	int i = 0;
	while (i < l) {
	    c[i] ^= (char) ("M-?X\f".charAt(i % 5));
	    i++;
	}
	return new String(c);
    }
}
