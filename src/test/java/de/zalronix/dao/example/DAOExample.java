/*
 * Runs the library end to end against the database named in contex.properties. It creates the note
 * table through a migration, saves and reads notes through a Hibernate DAO on a multi-tenant
 * SessionFactory, then reads them again through a JPA DAO built by DAOFactory. Both factories
 * share one VFS interceptor that moves Note's body out to a disk VFS, so the tenant must be set on
 * ExecutionContextHolder before any save. The steps must run in this order, since the table has to
 * exist before either factory touches it.
 */
package de.zalronix.dao.example;

import de.zalronix.contex.CXProperties;
import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.execution.ctx.Tenant;
import de.zalronix.dao.CMD;
import de.zalronix.dao.DAOFactory;
import de.zalronix.dao.dbutil.DBPropertyUtil;
import de.zalronix.dao.interceptor.GenericHibernateVFSInterceptor;
import de.zalronix.dao.multitenancy.MultiTenancyConnectionProvider;
import de.zalronix.dao.multitenancy.MultiTenancyIdentifierResolver;
import de.zalronix.dao.update.ContexDBUpdate;
import de.zalronix.vfs.DiskVirtualFileSystem;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.service.ServiceRegistryBuilder;

/**
 * Example of the library's use on the database named in contex.properties (folder of the system
 * property ityx.conf, else the user's home). Argument: the folder of the disk VFS, default "vfs".
 */
public class DAOExample {

	public static void main(String[] args) {
		Properties contex = CXProperties.getProperties();
		// Derived once: its dialect configures the SessionFactory, and the whole set configures
		// the JPA factory.
		Properties hibernateProperties = DBPropertyUtil.createHibernateProperties(contex);

		// 1. the table, from dbupdate/note/<database type>/ on the class path
		ContexDBUpdate update = new ContexDBUpdate();
		update.setConnectionProperties(contex);
		// Migrates module note with initial version "0" and no target version.
		update.migrate("note", "0", null);

		// 2. tenant, VFS interceptor and a multi-tenant SessionFactory
		ExecutionContextHolder.get().setTenant(new Tenant("example", "unit1"));
		GenericHibernateVFSInterceptor interceptor = new GenericHibernateVFSInterceptor();
		// Without an argument the VFS folder is "vfs", relative to the working directory.
		interceptor.setVfs(new DiskVirtualFileSystem(new File(args.length > 0 ? args[0] : "vfs")));
		// Keys are entity class names and values are the property names to swap, here only Note's
		// body.
		interceptor.setEntityMap(Collections.singletonMap(Note.class.getName(), Collections.singleton("body")));
		// No connection settings are given: under DATABASE multi-tenancy Hibernate gets
		// connections from MultiTenancyConnectionProvider, keyed by the identifier
		// MultiTenancyIdentifierResolver returns for the current tenant.
		Configuration configuration = new Configuration().addAnnotatedClass(Note.class)
				.setProperty("hibernate.dialect", hibernateProperties.getProperty("hibernate.dialect"))
				.setProperty("hibernate.multiTenancy", "DATABASE")
				.setProperty("hibernate.multi_tenant_connection_provider", MultiTenancyConnectionProvider.class.getName())
				.setProperty("hibernate.tenant_identifier_resolver", MultiTenancyIdentifierResolver.class.getName())
				.setProperty("hibernate.current_session_context_class", "thread")
				.setInterceptor(interceptor);
		// The service registry is built from the configuration's own properties, so it carries the
		// multi-tenancy settings.
		SessionFactory sessionFactory = configuration.buildSessionFactory(
				new ServiceRegistryBuilder().applySettings(configuration.getProperties()).buildServiceRegistry());

		// 3. the Hibernate DAO: clear the notes of an earlier run, save two, read them back
		NoteDAO noteDAO = new NoteDAO();
		noteDAO.setSessionFactory(sessionFactory);
		// With the thread session context, getCurrentSession returns the thread's session until
		// its transaction commits; after that a new transaction must be begun before the next
		// call.
		sessionFactory.getCurrentSession().beginTransaction();
		// Clears notes left by an earlier run, so saving ids 1 and 2 again cannot clash.
		for (Note note : noteDAO.loadAll()) {
			noteDAO.delete(note);
		}
		noteDAO.save(new Note(1L, "first", "Swapped body one"));
		noteDAO.save(new Note(2L, "second", "Swapped body two"));
		sessionFactory.getCurrentSession().getTransaction().commit();
		// A second transaction in a new session, so the notes are loaded from the database and
		// their bodies come back through the interceptor.
		sessionFactory.getCurrentSession().beginTransaction();
		for (Note note : noteDAO.loadAll()) {
			System.out.println("Hibernate DAO read: " + note);
		}
		sessionFactory.getCurrentSession().getTransaction().commit();
		sessionFactory.close();

		// 4. a CMD on a JPA EntityManager over the same database
		EntityManagerFactory entityManagerFactory = new Ejb3Configuration().addAnnotatedClass(Note.class)
				.addProperties(hibernateProperties).setInterceptor(interceptor).buildEntityManagerFactory();
		// commitAndClose closes the EntityManager before returning, so the printed notes are
		// detached objects.
		List<Note> notes = new DAOFactory(entityManagerFactory.createEntityManager()).commitAndClose(new CMD<List<Note>>() {
			public List<Note> execute(DAOFactory factory) {
				return factory.getDAO(NoteJpaDAO.class).findAll();
			}
		});
		for (Note note : notes) {
			System.out.println("JPA DAO read: " + note);
		}
		entityManagerFactory.close();
	}
}
