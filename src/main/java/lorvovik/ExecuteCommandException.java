package lorvovik;

/**
 * Thrown when a command fails to execute
 *
 */

public class ExecuteCommandException extends Exception {

    public ExecuteCommandException() {
        super();
    }
    
    public ExecuteCommandException(String str) {
        super(str);
    }
    
}
