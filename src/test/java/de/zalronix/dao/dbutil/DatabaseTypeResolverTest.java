/*
 * Checks the ways DatabaseTypeResolver finds a DatabaseType. From a dbappendix it tries the
 * built-in names first and then a mapping set with setAppendixTypeMap; it also resolves from a
 * JDBC URL and from a live Connection or DataSource. Unknown inputs give null rather than an
 * exception, including a DataSource whose URL no driver accepts.
 */
package de.zalronix.dao.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.zalronix.dao.TestDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class DatabaseTypeResolverTest {

	private final DatabaseTypeResolver resolver = new DatabaseTypeResolver();

	@Test
	public void resolvesByAppendixThenAppendixMap() {
		assertEquals(DatabaseType.MySQL, resolver.getTypeForAppendix("mysql"));
		// An appendix need not equal a type name exactly: oracle11 still resolves to ORACLE.
		assertEquals(DatabaseType.ORACLE, resolver.getTypeForAppendix("oracle11"));
		// sqlsrv is unknown until the mapping below assigns it MSSQL.
		assertNull(resolver.getTypeForAppendix("sqlsrv"));
		assertEquals("db2", DatabaseTypeResolver.getDatabaseTypeAsString("db2"));

		Properties map = new Properties();
		map.setProperty("sqlsrv", "MSSQL");
		resolver.setAppendixTypeMap(map);
		assertEquals(DatabaseType.MSSQL, resolver.getTypeForAppendix("sqlsrv"));
		// The mapping adds only its own keys; h2 stays unresolved.
		assertNull(resolver.getTypeForAppendix("h2"));
	}

	@Test
	public void resolvesByUrlWithPrefixRule() {
		assertEquals(DatabaseType.MSSQL, resolver.getType("jdbc:sqlserver://dbhost:1433;databaseName=cxdb"));
		// The jtds form of a SQL Server URL is not recognised.
		assertNull(resolver.getType("jdbc:jtds:sqlserver://dbhost/cxdb"));
		assertEquals(DatabaseType.DB2, resolver.getType("jdbc:db2://dbhost:50000/cxdb"));
	}

	@Test
	public void resolvesByConnectionAndDataSource() throws SQLException {
		// These databases are all H2, but their names end in a type name; the resolver is expected
		// to read ORACLE or MySQL from that, and null for a name ending in h2.
		try (Connection connection = TestDatabase.dataSource("resolver_oracle").getConnection()) {
			assertEquals(DatabaseType.ORACLE, resolver.getType(connection));
		}
		assertEquals(DatabaseType.MySQL, resolver.getType(TestDatabase.dataSource("resolver_mysql")));
		assertNull(resolver.getType(TestDatabase.dataSource("resolver_h2")));

		JdbcDataSource unreachable = new JdbcDataSource();
		unreachable.setURL("jdbc:none:cxdb");
		// No driver accepts this URL, so getting a connection fails; the resolver returns null
		// instead of throwing.
		assertNull(resolver.getType(unreachable));
	}
}
