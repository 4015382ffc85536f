/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsLookAndFeel, which only Windows JDKs
 * have: a plain look and feel (Metal) under that name, so that util.LoginDialog runs here.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
}
