/*
 * Declares native checks for platform information, trial days, install keys, hardware hashes,
 * product IDs, random numbers and packed dates, all implemented in a native library loaded when
 * the class initialises. Every method is static and the Java side holds no state, so results and
 * any required call order are decided by the native code.
 */
package util;

public class Checker
{
    public static native int getPlatformInfo();

    public static native int getTrialDays(final String key, final int param1, final int param2);

    public static native boolean validInstallKey(final String id, final String key);

    public static native int validTrialInstallKey(final String id, final String key, final int param1, final int param2);

    public static native boolean checkHardwareHash(final String hash);

    public static native boolean checkTrialHardwareHash(final String hash);

    public static native boolean checkProductID(final String productId);

    public static native boolean validRandomNumber(final String number);

    public static native boolean validPackedDate(final String date);

    static {
        // The library name comes from decodeString; loading runs once during class initialisation,
        // and if it throws UnsatisfiedLinkError the class fails to initialise and later uses of it
        // fail as well.
        System.loadLibrary(decodeString(""));
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decodeString(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int beginIndex = 0;
        while (beginIndex < length) {
            final char c = charArray[beginIndex];
            char c2 = '\0';
            // Key chosen by position modulo 5 and repeating every five characters; for example,
            // index 9 gives 9 % 5 = 4, which falls to the default key 'P'.
            switch (beginIndex % 5) {
                default: {
                    c2 = 'P';
                    break;
                }
                case 0: {
                    c2 = 'H';
                    break;
                }
                case 1: {
                    c2 = '\n';
                    break;
                }
                case 2: {
                    c2 = 'u';
                    break;
                }
                case 3: {
                    c2 = 'X';
                    break;
                }
            }
            charArray[beginIndex] = (char)(c ^ c2);
            ++beginIndex;
        }
        return new String(charArray);
    }
}
