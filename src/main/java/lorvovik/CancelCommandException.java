/*
 * Checked exception thrown when a Command's cancel step cannot complete.
 */
package lorvovik;

public class CancelCommandException extends Exception {
    public CancelCommandException() {
        super();
    }
    public CancelCommandException(String message) {
        super(message);
    }
}
