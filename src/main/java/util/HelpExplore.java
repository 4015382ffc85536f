/*
 * Opens a help page by starting a CallExternal thread with a launcher command, the page location
 * and Environment.LORVOVIK_HOME. The page location htmDir is static, so setURL or the two-argument
 * constructor on any instance changes it for all.
 */
package util;

import java.awt.Component;

import lorvovik.Environment;

public class HelpExplore {

    public static String defIexplore =
	decodeString("");
    private static String defHtmDir = decodeString("");
    public static String iexplore;
    protected static String htmDir = decodeString("");
    protected static String top;
    protected Component parentComponent;
    protected String htmName;

    public HelpExplore(Component parentComponent) {
	this.parentComponent=parentComponent;
    }

    public HelpExplore(Component parentComponent, String name) {
	super();
	this.htmName = name;
	// Builds the location from the home directory, a decoded separator string and the given name.
	HelpExplore.htmDir = Environment.LORVOVIK_HOME
	    + decodeString("")
	    + this.htmName;;
	this.parentComponent = parentComponent;
    }

    public void setURL(String url) {
	HelpExplore.htmDir = url;
    }

    public void show() {
	Thread runner = 
	    new CallExternal(defIexplore,
			     htmDir,
			     Environment.LORVOVIK_HOME);
	Thread.yield();
	runner.start();
    }

    /**
     * Same five-key XOR scheme as the other decodeString methods, with its own keys.
     */
    private static String decodeString(String input) {
	char stringBytes[] = input.toCharArray();
	for (int i = 0; i < stringBytes.length; i++) {
	    int j = 0;
	    switch (i % 5) {
	    case 0:
		j = 23;
		break;
	    case 1:
		j = 21;
		break;
	    case 2:
		j = 98; // 'b'
		break;
	    case 3:
		j = 86; // 'V'
		break;
	    default:
		j = 29; break;
	    }
	    stringBytes[i] = (char)(stringBytes[i] ^ j);
	}
	return new String(stringBytes);
    }
}
