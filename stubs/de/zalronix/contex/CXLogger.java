package de.zalronix.contex;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the contex framework's logger set-up, which no registry serves: sends log4j output
 * to the console at level INFO.
 */
public final class CXLogger {

	private CXLogger() {
	}

	public static void initialize() {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
	}
}
