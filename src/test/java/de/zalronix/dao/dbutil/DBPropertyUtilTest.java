/*
 * Checks how connection settings are derived from contex-style properties (host, login,
 * dbappendix, database, optionally port and password). It covers the Hibernate properties
 * DBPropertyUtil builds, the URLs DBInitBuilder composes, system properties under
 * de.zalronix.dbinit. overriding the builder's values, and three adapters that pass the same
 * settings to Spring and to contex property sets. The @After hook clears those system properties,
 * because they are JVM-wide and would otherwise leak into later tests.
 */
package de.zalronix.dao.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.dao.TestDatabase;

import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.env.StandardEnvironment;

public class DBPropertyUtilTest {

	/**
	 * Expected URL for contex(): appendix mysql gives the jdbc:mysql scheme, and with no port
	 * given the default 3306 is filled in.
	 */
	private static final String URL = "jdbc:mysql://dbhost:3306/cxdb";

	/**
	 * Returns a new Properties on every call, so a test may change its copy without affecting
	 * others.
	 */
	private static Properties contex() {
		Properties properties = new Properties();
		properties.setProperty("host", "dbhost");
		properties.setProperty("login", "cx");
		properties.setProperty("dbappendix", "mysql");
		properties.setProperty("database", "cxdb");
		return properties;
	}

	@After
	public void clearOverrides() {
		TestDatabase.clearOverrides();
	}

	@Test
	public void createsConnectionSettingsFromContexProperties() {
		Properties settings = DBPropertyUtil.createHibernateProperties(contex());
		assertEquals(URL, settings.getProperty("hibernate.connection.url"));
		assertEquals("com.mysql.jdbc.Driver", settings.getProperty("hibernate.connection.driver_class"));
		assertEquals("cx", settings.getProperty("hibernate.connection.username"));
		// A missing password yields an empty string rather than an absent key.
		assertEquals("", settings.getProperty("hibernate.connection.password"));
		assertEquals("org.hibernate.dialect.MySQL5InnoDBDialect", settings.getProperty("hibernate.dialect"));

		Properties contex = contex();
		// With port 3307 the URL carries that port in place of 3306, and the given password
		// replaces the empty one.
		contex.setProperty("port", "3307");
		contex.setProperty("password", "secret");
		settings = DBPropertyUtil.createHibernateProperties(contex);
		assertEquals("jdbc:mysql://dbhost:3307/cxdb", settings.getProperty("hibernate.connection.url"));
		assertEquals("secret", settings.getProperty("hibernate.connection.password"));

		// Without a database name the result is empty, not partly filled.
		contex.remove("database");
		assertTrue(DBPropertyUtil.createHibernateProperties(contex).isEmpty());
	}

	@Test
	public void composesUrls() throws IOException {
		DBInitBuilder mysql = new DBInitBuilder("mysql");
		// A null port leaves the ":port" part out of the URL entirely.
		assertEquals("jdbc:mysql://dbhost/cxdb", mysql.getDatabaseURL("dbhost", null, "cxdb"));
		// a call without a port leaves the next call's port in place
		assertEquals("jdbc:mysql://dbhost:3307/cxdb", mysql.getDatabaseURL("dbhost", "3307", "cxdb"));
		// A blank port is not taken literally: the URL gets the default 3306, unlike the null case
		// above.
		assertEquals(URL, mysql.getDatabaseURL("dbhost", " ", "cxdb"));

		// a backslash is kept and escapes the next character
		System.setProperty("de.zalronix.dbinit.urlcomposite", "\"jdbc:x\\\"q\"|SERVER|\"/\"|DATABASE|ADDITIONAL");
		// A new builder is made after the property is set; the test expects it to use the
		// composite instead of the mysql pattern.
		DBInitBuilder builder = new DBInitBuilder("mysql");
		// The fourth argument's text ends the URL, and port 1 appears nowhere because the
		// composite contains no port.
		assertEquals("jdbc:x\\\"qdbhost/cxdb?a=1", builder.getDatabaseURL("dbhost", "1", "cxdb", "?a=1"));
		// Without a fourth argument nothing follows the database name.
		assertEquals("jdbc:x\\\"qdbhost/cxdb", builder.getDatabaseURL("dbhost", "1", "cxdb"));

		System.setProperty("de.zalronix.dbinit.urlcomposite", "jdbc:h2:mem:whole");
		// A composite with no placeholders is returned unchanged, whatever server, port and
		// database are passed.
		assertEquals("jdbc:h2:mem:whole", new DBInitBuilder("mysql").getDatabaseURL("dbhost", "1", "cxdb"));
	}

	@Test
	public void systemPropertiesOverrideDbinitProperties() throws IOException {
		System.setProperty("de.zalronix.dbinit.driver", "org.h2.Driver");
		DBInitBuilder builder = new DBInitBuilder("mysql");
		// Only the overridden key changes: the driver comes from the system property, while the
		// port is still the dbinit default 3306.
		assertEquals("org.h2.Driver", builder.getDriver());
		assertEquals("3306", builder.getPort());
	}

	@Test
	public void handsSettingsOnToSpringAndContex() throws Exception {
		CXPropertiesLoader loader = new CXPropertiesLoader();
		loader.setProperties(contex());
		// afterPropertiesSet must run before getObject, which then returns the derived Hibernate
		// properties.
		loader.afterPropertiesSet();
		assertEquals(URL, loader.getObject().getProperty("hibernate.connection.url"));

		StandardEnvironment environment = new StandardEnvironment();
		// addFirst gives this source precedence over the environment's system and OS sources.
		environment.getPropertySources().addFirst(new CXPropertiesSource(contex()));
		assertEquals(URL, environment.getProperty("hibernate.connection.url"));

		Properties contex = contex();
		// processProperties adds the Hibernate keys into the Properties object it is given, in
		// place.
		new HibernatePropertyPostProcessor().processProperties(contex);
		assertEquals(URL, contex.getProperty("hibernate.connection.url"));
	}
}
