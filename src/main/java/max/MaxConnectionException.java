/*
 * Exception for a lost connection that keeps its text in its own field and prints it after a
 * decoded prefix.
 */
package max;

public class MaxConnectionException extends MaxException {
	String value;
	public MaxConnectionException() { super(); }
    
	public MaxConnectionException(String s) { value=s; }
    
	public String toString()
	{
		return decodeText("").concat(String.valueOf(value));
    }
	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so applying this twice
	 * restores the input.
	 */
	private static String decodeText(String encSource) {
		char[] srcBytes = encSource.toCharArray();
		for(int i=0, encLen = srcBytes.length; i < encLen; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 100; break;
				case 1: key = 100; break;
				case 2: key = 17; break;
				case 3: key = 21; break;
				default: key = 113; break;
			}
			srcBytes[i] ^= key;
		}

		return new String(srcBytes);
	}
}
