/*
 * Wraps native routines that produce a hardware hash for a product ID, or a trial hash for a
 * number of months, turning a null native result into a HardwareException.
 */
package util;

public class HardwareHash
{
    static {
	// Runs once when the class loads, before any native method can be called; the library name
	// comes from decodeString.
	System.loadLibrary(decodeString(""));
    }

    private native static String _getHardwareHash(String productID);

    public static String getHardwareHash(String productID)
	throws HardwareException
    {
	String ret = _getHardwareHash(productID);
	if (ret == null)
	    throw new HardwareException();
	return ret;
    }

    private native static String _getTrialHardwareHash(String productID,
						       int months);

    public static String getTrialHardwareHash(String productID,
					      int months)
	throws HardwareException
    {
	String ret = _getTrialHardwareHash(productID, months);
	if (ret == null)
	    throw new HardwareException();
	return ret;
    }
    
    /**
     * XORs each character with one of five keys picked by its index modulo 5; applying it twice
     * returns the input.
     */
    private static String decodeString(String input) {
        char stringBytes[] = input.toCharArray();
        for(int i = 0; i < stringBytes.length; i++) {
            int j = 0;
            switch(i % 5) {
	    case 0: // '\0'
		j = 57; // '9'
                break;
                

	    case 1:
		j = 62; // '>'
                break;
                

	    case 2:
		j = 99; // 'c'
                break;
                

	    case 3:
		j = 88; // 'X'
                break;
                

	    default:
		j = 23; // '\027'
                break;
            }
            stringBytes[i] = (char)(stringBytes[i] ^ j);
        }
        return new String(stringBytes);
    }
}
