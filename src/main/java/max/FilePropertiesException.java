package max;

/**
 * An exception that is thrown when a property file can not be interpreted.
 */
public class FilePropertiesException  extends Exception {
	
	public FilePropertiesException() {
		super();
	}

	public FilePropertiesException(String msg) {
		super(msg);
	}

}
