/*
 * Runs DAOExample.main against an in-memory H2 database and checks three things: what it printed,
 * the file the VFS interceptor wrote, and the raw note rows. Setup writes contex.properties into a
 * temporary folder, points ityx.conf at it and redirects System.out to capture the output. The
 * @After hook restores the output stream, the system properties and the thread's tenant, since
 * main changes all of this JVM-wide or thread-bound state.
 */
package de.zalronix.dao.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.dao.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAOExampleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before the test replaces System.out.
	 */
	private final PrintStream out = System.out;

	@After
	public void restore() {
		System.setOut(out);
		System.clearProperty("ityx.conf");
		TestDatabase.clearOverrides();
		ExecutionContextHolder.get().setTenant(null);
	}

	@Test
	public void savesThroughMultiTenantSessionAndReadsBackThroughBothDAOs() throws Exception {
		// the name makes the URL resolve to MySQL, whose script folder holds the example's table
		TestDatabase.contexProperties(folder.getRoot(), "example_mysql");
		System.setProperty("ityx.conf", folder.getRoot().getPath());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in the buffer when it is read.
		System.setOut(new PrintStream(printed, true));
		File vfs = new File(folder.getRoot(), "vfs");

		DAOExample.main(new String[] { vfs.getPath() });

		String output = printed.toString();
		assertTrue(output, output.contains("Hibernate DAO read: 1 first: Swapped body one"));
		assertTrue(output, output.contains("JPA DAO read: 2 second: Swapped body two"));
		// The file path is made of the unit1 tenant unit, the entity name Note and body_1 for
		// property body of id 1.
		assertTrue(new File(vfs, "vfsswap/unit1/Note/body_1").isFile());
		try (Connection connection = TestDatabase.dataSource("example_mysql").getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*), MAX(body) FROM note")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
			// Both rows exist, but the body column holds no text: the bodies live only in the VFS.
			assertNull(rs.getString(2));
		}
	}
}
