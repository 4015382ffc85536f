package lorvovik;

/**
 * Thrown when an event stack operation fails
 *
 */

public class EventStackException extends Exception {
    
    public EventStackException() {
        super();
    }
    
    public EventStackException(String str) {
        super(str);
    }
    
}
