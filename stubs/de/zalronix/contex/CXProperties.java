package de.zalronix.contex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the contex framework's properties, which no registry serves: reads
 * {@code contex.properties} from the folder named by the system property {@code ityx.conf}, else
 * from the user's home.
 */
public final class CXProperties {

	private CXProperties() {
	}

	public static Properties getProperties() {
		File file = new File(System.getProperty("ityx.conf", System.getProperty("user.home")), "contex.properties");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
		return properties;
	}
}
