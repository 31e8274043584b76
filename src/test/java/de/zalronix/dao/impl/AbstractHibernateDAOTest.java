/*
 * Tests AbstractHibernateDAO through NoteDAO on an H2 database, and offers sessionFactory so other
 * tests can build the same kind of factory with their own interceptor. Before each test three
 * notes are saved and committed, and a second transaction is opened for the test to work in. After
 * each test that transaction is rolled back and the factory closed. With the thread session
 * context, every DAO call uses the session bound to the current thread, so the begin and commit
 * calls here frame the DAO's work.
 */
package de.zalronix.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.zalronix.dao.TestDatabase;
import de.zalronix.dao.example.Note;
import de.zalronix.dao.example.NoteDAO;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistryBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AbstractHibernateDAOTest {

	private SessionFactory sessionFactory;

	private final NoteDAO dao = new NoteDAO();

	/**
	 * A SessionFactory on a new H2 database with the thread session context.
	 */
	public static SessionFactory sessionFactory(String database, Interceptor interceptor) {
		// hbm2ddl create drops and recreates the note table whenever a factory is built, so a
		// database kept alive by DB_CLOSE_DELAY still starts empty.
		Configuration configuration = new Configuration().addAnnotatedClass(Note.class)
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", TestDatabase.url(database))
				.setProperty("hibernate.connection.username", "sa")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.setProperty("hibernate.current_session_context_class", "thread")
				.setInterceptor(interceptor);
		// The registry is built from the configuration's own properties, so the connection
		// settings above reach it.
		return configuration.buildSessionFactory(new ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry());
	}

	@Before
	public void saveNotes() {
		sessionFactory = sessionFactory("hibernatedao", EmptyInterceptor.INSTANCE);
		dao.setSessionFactory(sessionFactory);
		sessionFactory.getCurrentSession().beginTransaction();
		// Titles a, b, b and bodies x, x, y are chosen so that title b matches two notes and the
		// pair b and y matches only note 3.
		dao.save(new Note(1L, "a", "x"));
		dao.save(new Note(2L, "b", "x"));
		dao.save(new Note(3L, "b", "y"));
		sessionFactory.getCurrentSession().getTransaction().commit();
		// Left open for the test; close rolls it back.
		sessionFactory.getCurrentSession().beginTransaction();
	}

	@After
	public void close() {
		sessionFactory.getCurrentSession().getTransaction().rollback();
		sessionFactory.close();
	}

	@Test
	public void savesAndLoads() {
		assertEquals("x", dao.load(1L).getBody());
		// An id with no row gives null rather than an exception.
		assertNull(dao.load(4L));
		assertEquals(3, dao.loadAll().size());
	}

	@Test
	public void queriesUpdatesAndDeletesByAttributes() {
		assertEquals(2, dao.getByAttribute("title", "b").size());
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("title", "b");
		attributes.put("body", "y");
		assertEquals(Long.valueOf(3L), dao.getByAttributes(attributes).get(0).getId());
		assertEquals(1, dao.getByAttributes(attributes).size());

		Note detached = new Note(1L, "a", "z");
		// A detached note with the existing id 1 is merged; the returned managed copy carries the
		// new body z.
		Note merged = dao.update(detached);
		assertEquals("z", merged.getBody());

		dao.delete(merged);
		// After note 1 is deleted, body x matches only note 2, so note 3 is the one row left.
		dao.deleteByAttribute("body", "x");
		assertEquals(1, dao.loadAll().size());
		assertNull(dao.load(2L));
	}
}
