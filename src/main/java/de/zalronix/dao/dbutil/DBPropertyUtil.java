/*
 * Translates legacy connection keys (host, login, dbappendix and database, plus an optional port
 * and password) into hibernate.connection settings, with DBInitBuilder supplying the driver,
 * dialect, default port and URL template. createHibernateProperties returns a new Properties
 * object, which stays empty unless all four required keys are present and dbinit.properties can be
 * read. addHibernateProperties copies that result into the caller's object and returns it.
 */
package de.zalronix.dao.dbutil;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DBPropertyUtil {

	private static final Logger logger = LoggerFactory.getLogger(DBPropertyUtil.class);

	public static Properties createHibernateProperties(Properties properties) {
		Properties connectionProperties = new Properties();
		String host = properties.getProperty("host");
		String user = properties.getProperty("login");
		String appendix = properties.getProperty("dbappendix");
		String dbname = properties.getProperty("database");
		if (host != null && user != null && appendix != null && dbname != null) {
			logger.info("Found legacy connection properties");
			try {
				DBInitBuilder dbinit = new DBInitBuilder(appendix);
				// A port key in the input overrides the appendix's configured port. If both are
				// missing, null is passed and the PORT segment is removed from the template.
				String port = properties.getProperty("port", dbinit.getPort());
				connectionProperties.put("hibernate.connection.url", dbinit.getDatabaseURL(host, port, dbname));
				connectionProperties.put("hibernate.connection.driver_class", dbinit.getDriver());
				connectionProperties.put("hibernate.connection.username", user);
				String password = properties.getProperty("password", "");
				connectionProperties.put("hibernate.connection.password", password);
				String dialect = dbinit.getDialect();
				if (dialect != null) {
					connectionProperties.put("hibernate.dialect", dialect);
				}
				connectionProperties.put("hibernate.c3p0.usage", true);
				logger.info("Hibernate is forced to use C3P0!");
			} catch (IOException e) {
				logger.warn("Cannot build database connection properties for appendix [{}]!", appendix, e);
			}
		} else {
			logger.info("No legacy connection parameters found in properties");
		}
		return connectionProperties;
	}

	public static Properties addHibernateProperties(Properties properties) {
		Properties hibernateProperties = createHibernateProperties(properties);
		// Derived values overwrite existing keys of the same name.
		properties.putAll(hibernateProperties);
		return properties;
	}

}
