/*
 * Runs DBUpdateCLI.main with a contex.properties written by TestDatabase, which also points the
 * de.zalronix.dbinit system properties at the H2 database named cli; the @After hook clears them
 * again. The arguments give the properties file, the modules doc and core, and initial version 0.
 */
package de.zalronix.dao.update;

import static org.junit.Assert.assertEquals;

import de.zalronix.dao.TestDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBUpdateCLITest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearOverrides() {
		TestDatabase.clearOverrides();
	}

	@Test
	public void migratesEachModuleIntoItsOwnHistoryTable() throws Exception {
		File properties = TestDatabase.contexProperties(folder.getRoot(), "cli");

		DBUpdateCLI.main(new String[] { "-p", properties.getPath(), "-m", "doc", "core", "-i", "0" });

		// Each module gets its tables and its own history table: cxver_doc_version for doc and
		// cxver_cor_version for core.
		assertEquals(new TreeSet<String>(Arrays.asList("core_a", "cxver_cor_version", "cxver_doc_version", "doc_a", "doc_b")),
				TestDatabase.tables(TestDatabase.dataSource("cli")));
	}
}
