/*
 * Exception carrying a message string that toString returns in place of the default text.
 */
package max;

public class MaxUpdateException extends MaxException{

    String value;

    public MaxUpdateException()
    { 
    }

	
	public MaxUpdateException(String message)
	{
    	value=message;
	}
    
	
	public String toString()
	{
	    return value ;
	}
    
	
	
}
