/*
 * Wraps native Windows registry calls in an object that remembers one parent key handle and one
 * subkey path. The static initializer loads the native library before any native method can run.
 * Each public method passes the stored handle and path to its native counterpart and turns a
 * nonzero status into a RegistryException. The setters can repoint the same instance at another
 * key between calls.
 */
package util;

public class RegistryManager {

  static {
    System.loadLibrary(decode(""));
  }
    
  /**
   * These constants are the predefined root key handle values, for use as the parent handle passed
   * to the native calls.
   */
  public static final int HKEY_CLASSES_ROOT = 0x80000000;
  public static final int HKEY_CURRENT_USER = 0x80000001;
  public static final int HKEY_LOCAL_MACHINE = 0x80000002;
  public static final int HKEY_USERS = 0x80000003;
  public static final int HKEY_PERFORMANCE_DATA = 0x80000004;
  public static final int HKEY_CURRENT_CONFIG = 0x80000005;
  public static final int HKEY_DYN_DATA = 0x80000006;
  
  private RegistryManager() {};
  
  /**
   * The subkey is not checked here; the native calls receive it exactly as given, null included.
   */
  public RegistryManager(int HKey,String subKey) {
    parentHKey_ = HKey;
    subKey_ = subKey;
  }
  private int parentHKey_;
  private String subKey_ = null;
  
  private native int    createKey(int parentHKey, String subKey);
  private native int    createAllAccessibleKey(int parentHKey, String subKey);
  private native String getStringValue(int HKey,String subKey, String valueName);
  private native int    setStringValue(int HKey,String subKey, String valueName, String value);
  private native boolean existKey(int HKey,String subKey);
  private native boolean existValue(int HKey,String subKey, String valueName);
  private native int    deleteValue(int HKey,String subKey, String valueName);

  /**
   * A status of zero means success; any other value raises the exception, and the numeric code is
   * not kept.
   */
  public void createKey() throws RegistryException {
    if(createKey(parentHKey_, subKey_) != 0) {
      throw new RegistryException();
    }
  }
  public void createAllAccessibleKey() throws RegistryException {
    if(createAllAccessibleKey(parentHKey_, subKey_) != 0) {
      throw new RegistryException();
    }
  }
  /**
   * A null from the native lookup counts as failure unless Resources.flag is set, in which case
   * the null is returned to the caller.
   */
  public String getStringValue(String valueName) throws RegistryException {
    String ret = getStringValue(parentHKey_,subKey_,valueName);
    if(!Resources.flag && ret == null) {
      throw new RegistryException();
    } 
    return ret;
  }
  public void setStringValue(String valueName, String value) throws RegistryException {
    if(setStringValue(parentHKey_,subKey_,valueName, value) != 0) {
      throw new RegistryException();
    }
  }
  /**
   * These two checks return the native answer directly and report false rather than throwing.
   */
  public boolean existKey() {
    return existKey(parentHKey_, subKey_);
  }
  public boolean existValue(String valueName) {
    return existValue(parentHKey_, subKey_, valueName);
  }
  public void deleteValue(String valueName) throws RegistryException {
    if(deleteValue(parentHKey_, subKey_, valueName) != 0) {
      throw new RegistryException();
    } 
  }
  
  public void setParentHKey(int parentHKey) {
    parentHKey_ = parentHKey;
  }
   
  public void setSubKey(String subKey) {
    subKey_ = subKey;
  }
  // XOR-decodes an obfuscated string constant
  private static String decode(String s) {
    char[] c = s.toCharArray();
    int l = c.length;
    int i = 0;
    while (i < l) {
      c[i] ^= (char) (")(Jb\026".charAt(i % 5));
      i++;
    }
    return new String(c);
  }
}
