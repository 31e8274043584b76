package de.zalronix.dao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * H2 in memory for the tests, also as the database that contex properties name.
 */
public final class TestDatabase {

	/**
	 * These are the keys that contexProperties sets. Keep this list in step with it, or
	 * clearOverrides leaves settings behind.
	 */
	private static final String[] OVERRIDES = { "driver", "urlcomposite", "dialect" };

	private TestDatabase() {
	}

	public static String url(String name) {
		// DB_CLOSE_DELAY=-1 keeps an H2 in-memory database until the JVM ends, so one name is one
		// database for all connections. For example, "cli" gives
		// jdbc:h2:mem:cli;DB_CLOSE_DELAY=-1.
		return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
	}

	public static JdbcDataSource dataSource(String name) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(url(name));
		dataSource.setUser("sa");
		return dataSource;
	}

	/**
	 * Lower-case names of the tables in the database.
	 */
	public static Set<String> tables(DataSource dataSource) throws SQLException {
		Set<String> tables = new TreeSet<String>();
		// H2 keeps unquoted names in upper case. They are lowered here so tests can compare
		// against names like "doc_a".
		try (Connection connection = dataSource.getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT LOWER(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		}
		return tables;
	}

	/**
	 * Writes contex.properties into the folder with an appendix that dbinit.properties lacks, and
	 * points the dbinit overrides at the H2 database of that name.
	 */
	public static File contexProperties(File folder, String name) throws IOException {
		// System properties are process-wide. Callers must run clearOverrides afterwards, or later
		// tests still resolve to H2.
		System.setProperty("de.zalronix.dbinit.driver", "org.h2.Driver");
		System.setProperty("de.zalronix.dbinit.urlcomposite", url(name));
		System.setProperty("de.zalronix.dbinit.dialect", "org.hibernate.dialect.H2Dialect");
		Properties properties = new Properties();
		properties.setProperty("host", "localhost");
		properties.setProperty("login", "sa");
		properties.setProperty("dbappendix", "h2");
		properties.setProperty("database", name);
		File file = new File(folder, "contex.properties");
		try (Writer writer = new FileWriter(file)) {
			properties.store(writer, null);
		}
		return file;
	}

	public static void clearOverrides() {
		for (String key : OVERRIDES) {
			System.clearProperty("de.zalronix.dbinit." + key);
		}
	}
}
