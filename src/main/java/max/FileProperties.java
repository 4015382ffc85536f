package max;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Read out the contents of a 'properties' file
 */
public final class FileProperties {

	public static Hashtable getProperties(String filename) throws FilePropertiesException {
		// try to read file
		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream(new File(filename)));
		} catch (Exception e) {
			// oops - wrong format
			throw new FilePropertiesException(e.getMessage());
		}
		
		// return list with parameters
		return properties;
	}



}
