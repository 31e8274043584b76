package de.zalronix.contex.properties;

import java.util.Properties;

/**
 * Stand-in for the contex framework's hook, which no registry serves: the framework hands its
 * loaded properties to each post processor, which may change them in place.
 */
public interface PropertyPostProcessor {

	void processProperties(Properties properties);
}
