/*
 * Reads the install path from the Windows Registry. It uses a RegistryManager for the given subkey
 * under HKEY_LOCAL_MACHINE, created once in the constructor. getHomeDir returns null when the key
 * or the value is missing or any registry call fails, so callers must handle null.
 */
package util;

public class RegistryHome
{
    private RegistryManager rm_;
    private final String InstallHomeKey = decode("");
    
    /** Windows Registry の中にある Lorvovik の情報を保持します．
     * @param lorvovikRoot Windows Registry のどこに Lorvovik の情報を保存するかを指定します． */
    public RegistryHome(String lorvovikRoot)
    {
        rm_ = new RegistryManager(RegistryManager.HKEY_LOCAL_MACHINE,
                lorvovikRoot);
    }

    /**
     * インストールパスを取り出す．
     */
    public String getHomeDir()
    {
        String ret = null;

        try
        {
            // The key and the value are checked first so that a missing entry gives null instead
            // of an exception.
            if (rm_.existKey())
            {
                if (rm_.existValue(decode("")))
                {
                    ret = rm_.getStringValue(decode(""));
                }
            }
        }
        catch (Exception ex)
        {
            return ret;
        }
        
        return ret;
    }

    /** Decodes a scrambled string constant. */
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5)
            {
                case 0: key = 20; break;
                case 1: key = 124; break;
                case 2: key = 120; break;
                case 3: key = 116; break;
                default: key = 113; break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
