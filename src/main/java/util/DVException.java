/*
 * Checked exception, carrying only a message, that the native DV calls declared in DVControl may
 * throw.
 */
package util;

public class DVException extends Exception
{
    public DVException(final String message) {
        super(message);
    }
}
