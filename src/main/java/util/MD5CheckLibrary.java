/*
 * Checks at construction that the digest algorithm named by a constant is available, by creating a
 * MessageDigestChecksum and discarding it. If the algorithm is missing, it shows an error dialog
 * with a localized message and title, then ends the program with status 1. Only
 * NoSuchAlgorithmException is caught, so any other failure from the constructor propagates.
 */
package util;

import digest.MessageDigestChecksum;

import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;

public class MD5CheckLibrary
{
    public MD5CheckLibrary()
    {
        try
        {
            new MessageDigestChecksum(decode(""), decode(""));
        }
        catch (NoSuchAlgorithmException e)
        {
            JOptionPane.showMessageDialog(null,
                    Resources.textBundle.getString(decode("")), Resources.textBundle
                            .getString(decode(""))
                            + decode(""),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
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
                case 0: key = 108; break;
                case 1: key = 72; break;
                case 2: key = 12; break;
                case 3: key = 54; break;
                default: key = 84; break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}
