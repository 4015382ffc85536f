package display;

/** Token Manager Error. */
public class TokenMgrError extends Error {
    static final int LEXICAL_ERROR = 0;
    static final int STATIC_LEXER_ERROR = 1;
    static final int INVALID_LEXICAL_STATE = 2;
    static final int LOOP_DETECTED = 3;

    /**
     * Indicates the reason why the exception is thrown.
     * It will have one of the above 4 values.
     */
    int errorCode;

    protected static final String addEscapes(String str) {

	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < str.length(); i++)
	    switch (str.charAt(i)) {
		case '\b':
		    buffer.append(zkmToString(""));
		    break;
		case '\t':

		    buffer.append(zkmToString(""));
		    break;
		case '\n':
		    buffer.append(zkmToString(""));
		    break;
		case '\f':
		    buffer.append(zkmToString(""));
		    break;
		case '\r':
		    buffer.append(zkmToString(""));
		    break;
		case '"':
		    buffer.append(zkmToString(""));
		    break;
		case '\'':
		    buffer.append(zkmToString(""));
		    break;
		case '\\':
		    buffer.append(zkmToString(""));
		    break;
		case '\u0000':
		    // null characters are dropped
		    break;
		default:
		    char ch1 = str.charAt(i);
		    if ((ch1 < 32) || (ch1 > 126)) {
			String s1 = zkmToString("").concat(String.valueOf(String.valueOf(Integer.toString(ch1, 16))));
			s1 = s1.substring(s1.length() - 4, s1.length());
			buffer.append(zkmToString("").concat(s1));
		    } else {

			buffer.append(ch1);
		    }
		    break;


	    }



	return buffer.toString();
    }

    // builds the message for a lexical error at the given line and column
    private static final String LexicalError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar) {

	StringBuffer buffer = new StringBuffer(zkmToString("")).append(errorLine);
	buffer.append(zkmToString("")).append(errorColumn);
	buffer.append(zkmToString(""));
	String s = !EOFSeen ? String.valueOf(new StringBuffer("").append(addEscapes(String.valueOf(curChar))).append("").append(zkmToString("")).append((int) curChar).append(zkmToString(""))) : zkmToString("");

	buffer.append(s);
	buffer.append(zkmToString(""));
	buffer.append(addEscapes(errorAfter)).append("");
	return String.valueOf(buffer);
    }

    public String getMessage() {
        return super.getMessage();

    }

    /* Constructors of various flavors follow. */

    public TokenMgrError() {
    }

    public TokenMgrError(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter, int curChar, int reason) {
	this(LexicalError(EOFSeen, lexState, errorLine, errorColumn, errorAfter, (char) curChar), reason);
    }

    // decodes a string by XOR with a repeating five-value key
    private static String zkmToString(String str) {
	char[] chars = str.toCharArray();
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 19;
		    break;
		case 1:
		    key = 86;
		    break;
		case 2:
		    key = 42;
		    break;
		case 3:
		    key = 92;
		    break;
		default:
		    key = 99;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	}
	return new String(chars);
    }
}
