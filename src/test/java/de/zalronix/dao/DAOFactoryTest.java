/*
 * Checks DAOFactory against an H2 in-memory database whose EntityManagerFactory is built once for
 * the class and closed after all tests. The tests cover three things: commit runs a CMD inside a
 * transaction and keeps nothing from one that throws, the closing variants close their
 * EntityManager even when the command fails, and getDAO builds DAOs through either of two
 * constructors. Each test opens its own EntityManagers from the shared factory. Results are read
 * back through a fresh EntityManager via FIND_ALL, so the checks see what reached the database
 * rather than the first manager's persistence context.
 */
package de.zalronix.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.zalronix.dao.example.Note;
import de.zalronix.dao.example.NoteJpaDAO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.ejb.Ejb3Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DAOFactoryTest {

	private static EntityManagerFactory entityManagerFactory;

	/**
	 * Reads every note through the JPA DAO, ordered by id, within whatever factory it is handed.
	 */
	private static final CMD<List<Note>> FIND_ALL = new CMD<List<Note>>() {
		public List<Note> execute(DAOFactory factory) {
			return factory.getDAO(NoteJpaDAO.class).findAll();
		}
	};

	/** Persists a note, then fails. */
	private static final CMD<Void> FAILING = new CMD<Void>() {
		public Void execute(DAOFactory factory) {
			// Id 99 is used by no other note in these tests, so if this persist were committed,
			// the count that the first test expects to be one would rise.
			factory.getDAO(NoteJpaDAO.class).persist(new Note(99L, "lost", null));
			throw new IllegalStateException("failed");
		}
	};

	/**
	 * Only a no-argument constructor, which passes null up; the test still expects the DAO that
	 * getDAO returns to hold the factory's EntityManager.
	 */
	public static class NoArgumentDAO extends NoteJpaDAO {
		public NoArgumentDAO() {
			super(null);
		}
	}

	/**
	 * Only a String constructor, so neither construction path fits; the test expects getDAO to
	 * return null for it rather than throw.
	 */
	public static class UnfitDAO extends NoteJpaDAO {
		public UnfitDAO(String name) {
			super(null);
		}
	}

	@BeforeClass
	public static void createEntityManagerFactory() {
		// hbm2ddl create builds the note table from the Note mapping, and the URL's
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so later
		// EntityManagers see the same rows.
		entityManagerFactory = new Ejb3Configuration().addAnnotatedClass(Note.class)
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", TestDatabase.url("daofactory"))
				.setProperty("hibernate.connection.username", "sa")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create").buildEntityManagerFactory();
	}

	@AfterClass
	public static void closeEntityManagerFactory() {
		entityManagerFactory.close();
	}

	/**
	 * Passes only when the Runnable throws IllegalStateException. A normal return reaches fail,
	 * whose AssertionError is not caught here, and any other exception also propagates and fails
	 * the test.
	 */
	private static void expectFailure(Runnable run) {
		try {
			run.run();
			fail("the command's exception must reach the caller");
		}
		catch (IllegalStateException expected) {
		}
	}

	@Test
	public void commitRunsCommandInTransactionAndRollsBackOnFailure() {
		// One factory serves both commits, so the failing commit runs on the same EntityManager
		// after the first transaction has ended.
		final DAOFactory factory = new DAOFactory(entityManagerFactory.createEntityManager());
		factory.commit(new CMD<Void>() {
			public Void execute(DAOFactory factory) {
				factory.getDAO(NoteJpaDAO.class).persist(new Note(1L, "kept", "body"));
				return null;
			}
		});
		expectFailure(new Runnable() {
			public void run() {
				factory.commit(FAILING);
			}
		});
		// After the failed commit, no transaction may be left open on the shared manager, or later
		// work on it would join a broken transaction.
		assertFalse(factory.getEntityManager().getTransaction().isActive());

		// Exactly one row means note 1 was committed and FAILING's note 99 was rolled back.
		List<Note> notes = new DAOFactory(entityManagerFactory.createEntityManager()).executeAndClose(FIND_ALL);
		assertEquals(1, notes.size());
		assertEquals("body", notes.get(0).getBody());
	}

	@Test
	public void closingRunsCloseEntityManagerEvenAfterFailure() {
		final EntityManager committing = entityManagerFactory.createEntityManager();
		expectFailure(new Runnable() {
			public void run() {
				// commitAndClose and executeAndClose are each given a manager of their own, so one
				// closed manager cannot mask the other.
				new DAOFactory(committing).commitAndClose(FAILING);
			}
		});
		// The manager must be closed although the command threw.
		assertFalse(committing.isOpen());

		final EntityManager executing = entityManagerFactory.createEntityManager();
		expectFailure(new Runnable() {
			public void run() {
				new DAOFactory(executing).executeAndClose(FAILING);
			}
		});
		assertFalse(executing.isOpen());
	}

	@Test
	public void getDAOThroughEitherConstructor() {
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		DAOFactory factory = new DAOFactory(entityManager);
		// NoteJpaDAO receives the manager through its EntityManager constructor; NoArgumentDAO
		// must end up with the same manager by another route.
		assertSame(entityManager, factory.getDAO(NoteJpaDAO.class).getEntityManager());
		assertSame(entityManager, factory.getDAO(NoArgumentDAO.class).getEntityManager());
		assertNull(factory.getDAO(UnfitDAO.class));
		// The test opened this manager itself and closes it, since getDAO only hands it on.
		entityManager.close();
	}
}
