/*
 * Parses command-line options with commons-cli, loads a contex-style properties file and
 * configures one ContexDBUpdate from them. If no locations are given but modules are, each module
 * is migrated in turn with the same init and target versions; otherwise a single migrate runs
 * against the locations or the base path. The static option table is shared by parsing and the
 * help screen.
 */
package de.zalronix.dao.update;

import de.zalronix.contex.CXLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line client for database update. This client may be used to execute an update with the command line.
 * <p/>
 * Example:<br>
 * <p/>
 * <code>
 * java -cp &lt;path_to_contex_dao&gt; de.zalronix.dao.update.DBUpdateCLI
 * -m doc core -p /path/to/contex.properties -t 2.3
 * </code>
 */
public class DBUpdateCLI {

	private static final Logger LOGGER = LoggerFactory.getLogger(DBUpdateCLI.class);

	private static final Options options;

	static {
		options = new Options();
		options.addOption("h", "help", false, "Prints this help screen.");
		options.addOption("i", "initial", true, "The initial version for the database update. Database is assumed to be at initial version.");
		options.addOption("t", "target", true, "The target version for the database update. Database will be updated to target version.");
		options.addOption("p", "connection", true, "Path to connection properties file with legacy contex style properties. Default is ityx.conf / user.home");
		options.addOption("b", "basepath", true, "Base path to recursively scan for update scripts. Default is '/dbupdate'. If 'locations' parameter is specified this parameter will be ignored.");
		final Option optModules = new Option("m", "modules", true, "List of modules to be updated. If 'locations' parameter is specified this parameter will be ignored.");
		// Unlimited values let "-m doc core" collect both module names into one array.
		optModules.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(optModules);
		final Option optLocations = new Option("l", "locations", true, "List of locations where to search for database update scripts. If 'locations' parameter is specified 'modules' and 'basepath' parameter will be ignored.");
		optLocations.setArgs(Option.UNLIMITED_VALUES);
		options.addOption(optLocations);
	}

	public static void main(String[] args) throws ParseException, IOException {

		CXLogger.initialize();

		final CommandLineParser parser = new PosixParser();
		final CommandLine commandLine = parser.parse(options, args);

		// Help returns before the properties file is read, so it works without a configuration
		// file.
		if (commandLine.hasOption("h")) {
			help();
			return;
		}

		final String initVersion = commandLine.getOptionValue("i");
		final String targetVersion = commandLine.getOptionValue("t");
		final String basePath = commandLine.getOptionValue("b");
		final String[] moduleNames = commandLine.getOptionValues("m");
		final String[] locations = commandLine.getOptionValues("l");
		// Without -p the directory is the ityx.conf system property, or user.home when that is
		// unset; user.home "/home/x" gives "/home/x/contex.properties".
		final String propertiesPath = commandLine.getOptionValue("p", new File(System.getProperty("ityx.conf", System.getProperty("user.home")), "contex.properties").getAbsolutePath());

		final ContexDBUpdate updater = new ContexDBUpdate();
		// Setting properties clears any data source, so the first migrate builds a pooled one from
		// them and later per-module calls reuse it.
		updater.setConnectionProperties(loadProperties(propertiesPath));
		updater.setLocations(locations);
		updater.setInitVersion(initVersion);
		updater.setTargetVersion(targetVersion);
		// Only overridden when given, so the updater keeps its "/dbupdate" default otherwise.
		if (basePath != null) {
			updater.setBasePath(basePath);
		}
		// Locations win over modules; each module gets its own location and history table inside
		// migrate.
		if (locations == null && moduleNames != null) {
			for (String module : moduleNames) {
				updater.migrate(module, initVersion, targetVersion);
			}
		} else {
			updater.migrate();
		}
	}

	private static Properties loadProperties(final String path) throws IOException {
		LOGGER.info("Loading properties from [{}]", path);
		// The stream is closed by try-with-resources; a missing file propagates an IOException out
		// of main.
		try (final FileInputStream fis = new FileInputStream(new File(path))) {
			final Properties p = new Properties();
			p.load(fis);
			return p;
		}
	}

	private static void help() {
		final HelpFormatter f = new HelpFormatter();
		f.printHelp("DBUpdate", options);
	}
}
