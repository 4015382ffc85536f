/*
 * Checked exception raised when a native hardware hash call returns null.
 */
package util;

public class HardwareException
    extends Exception
{
    public HardwareException() {
	super();
    }
    
    public HardwareException(String message) {
	super(message);
    }
}
