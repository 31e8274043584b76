/*
 * Checks which migration scripts ContexDBUpdate runs on fresh H2 databases by comparing the tables
 * present afterwards. The scripts come from folders on the test class path. Tables doc_a, doc_b,
 * doc_c, core_a and the typ tables each show that one script ran, and the history table shows
 * where versions were recorded. Each test uses its own database names, because the in-memory
 * databases outlive their connections.
 */
package de.zalronix.dao.update;

import static org.junit.Assert.assertEquals;

import de.zalronix.dao.TestDatabase;
import de.zalronix.dao.dbutil.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.junit.Test;

public class ContexDBUpdateTest {

	/**
	 * A sorted set, so equality with TestDatabase.tables ignores order.
	 */
	private static Set<String> tables(String... names) {
		return new TreeSet<String>(Arrays.asList(names));
	}

	/**
	 * Only a data source is set, without connection properties, so the type must come from the
	 * data source or a setter.
	 */
	private static ContexDBUpdate updater(DataSource dataSource) {
		ContexDBUpdate update = new ContexDBUpdate();
		update.setDataSource(dataSource);
		return update;
	}

	@Test
	public void migratesModuleOnGivenDataSource() throws SQLException {
		DataSource dataSource = TestDatabase.dataSource("given");
		ContexDBUpdate update = updater(dataSource);
		// Here the module is set with a setter and migrate runs without arguments; module Doc gets
		// the history table cxver_doc_version.
		update.setModuleName("Doc");
		update.migrate();

		assertEquals(tables("cxver_doc_version", "doc_a", "doc_b"), TestDatabase.tables(dataSource));
	}

	@Test
	public void explicitLocationsWinOverModuleAndBasePath() throws SQLException {
		DataSource dataSource = TestDatabase.dataSource("locations");
		ContexDBUpdate update = updater(dataSource);
		// An explicit location takes precedence: module doc and the base path are ignored, only
		// core_a is created, and history goes to schema_version instead of a cxver table.
		update.setLocations("classpath:dbupdate/core/ansi");
		update.setBasePath("/elsewhere");
		update.migrate("doc", null, null);

		assertEquals(tables("core_a", "schema_version"), TestDatabase.tables(dataSource));
	}

	@Test
	public void typeOrderPicksScriptFolder() throws SQLException {
		// the set type wins over the data source's URL, which wins over the appendix
		DataSource mysqlUrl = TestDatabase.dataSource("settype_mysql");
		ContexDBUpdate update = updater(mysqlUrl);
		// The type set here, ORACLE, beats the mysql in the data source's URL.
		update.setDatabaseType(DatabaseType.ORACLE);
		update.migrate("typ", null, null);
		assertEquals(tables("cxver_typ_version", "typ_oracle"), TestDatabase.tables(mysqlUrl));

		mysqlUrl = TestDatabase.dataSource("urltype_mysql");
		Properties db2 = new Properties();
		db2.setProperty("dbappendix", "db2");
		update = new ContexDBUpdate();
		// The appendix says db2, but the URL's mysql wins.
		update.setConnectionProperties(db2);
		update.setDataSource(mysqlUrl);
		update.migrate("typ", null, null);
		assertEquals(tables("cxver_typ_version", "typ_mysql"), TestDatabase.tables(mysqlUrl));

		DataSource plainUrl = TestDatabase.dataSource("appendixtype");
		// The same updater on a URL without a type name falls back to the appendix, db2.
		update.setDataSource(plainUrl);
		update.migrate("typ", null, null);
		assertEquals(tables("cxver_typ_version", "typ_db2"), TestDatabase.tables(plainUrl));
	}

	@Test
	public void initVersionTargetVersionAndSuffixSelectScripts() throws SQLException {
		// a database with tables but no history is taken to be at the initial version
		DataSource nonEmpty = TestDatabase.dataSource("nonempty");
		try (Connection connection = nonEmpty.getConnection()) {
			connection.createStatement().execute("CREATE TABLE other (id INT)");
		}
		// With initial version 1 the version 1 script is taken as already applied, so only doc_b
		// is created and the existing table stays.
		updater(nonEmpty).migrate("doc", "1", null);
		assertEquals(tables("cxver_doc_version", "doc_b", "other"), TestDatabase.tables(nonEmpty));

		DataSource target = TestDatabase.dataSource("target");
		// Target version 1 stops after the first script, so doc_b is not created.
		updater(target).migrate("doc", null, "1");
		assertEquals(tables("cxver_doc_version", "doc_a"), TestDatabase.tables(target));

		DataSource suffix = TestDatabase.dataSource("suffix");
		ContexDBUpdate update = updater(suffix);
		// Suffix .ddl selects only scripts with that ending; here that script creates doc_c.
		update.setSuffix(".ddl");
		update.migrate("doc", null, null);
		assertEquals(tables("cxver_doc_version", "doc_c"), TestDatabase.tables(suffix));
	}
}
