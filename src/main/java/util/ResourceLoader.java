/*
 * Looks up a named resource through the inherited getResource and, when one is found, turns it
 * into an AWT image using the default toolkit. The shared log4j category is named after this
 * class.
 */
package util;

public class ResourceLoader extends java.lang.ClassLoader {
  /**
   * The class reference is cached in resourceLoaderClass on first use and reused afterwards.
   */
  public static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance((ResourceLoader.resourceLoaderClass == null ? ResourceLoader.resourceLoaderClass = ResourceLoader.class : ResourceLoader.resourceLoaderClass).getName());
  /**
   * Returns null when no resource matches the name; a found URL only starts image creation and
   * does not prove the data decodes.
   */
  public java.awt.Image getImage(String name) {
    java.awt.Image img = null;
    Object file = null;
    java.net.URL url = getResource(name);
    if(url != null) {
      img = java.awt.Toolkit.getDefaultToolkit().createImage(url);
    }
    return img;
  }
  static Class resourceLoaderClass;
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
   * only the message.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (java.lang.ClassNotFoundException ex) {
      throw new java.lang.NoClassDefFoundError(ex.getMessage());
    }
  }
  // XOR-decodes an obfuscated string constant
  private static String decode(String s) {
    char[] c = s.toCharArray();
    int l = c.length;
    int i = 0;
    while (i < l) {
      c[i] ^= (char) ("bR\177`P".charAt(i % 5));
      i++;
    }
    return new String(c);
  }
}
