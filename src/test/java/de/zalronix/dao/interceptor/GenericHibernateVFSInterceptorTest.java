/*
 * Checks GenericHibernateVFSInterceptor on H2 databases with a disk VFS in a temporary folder. A
 * property named in its entity map is written to a file on save, kept out of its column, restored
 * on load, and its file is removed on delete. The file path takes the tenant's unit, or
 * Tenant.DEFAULT_UNIT without a tenant, and entities missing from the map are left alone. open
 * builds the factory, saves note 1 in its own transaction and leaves a second one open. Tests set
 * the tenant before calling open, because the file is written during that save.
 */
package de.zalronix.dao.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.execution.ctx.Tenant;
import de.zalronix.dao.example.Note;
import de.zalronix.dao.example.NoteDAO;
import de.zalronix.dao.impl.AbstractHibernateDAOTest;
import de.zalronix.dao.multitenancy.MultiTenancyIdentifierResolver;
import de.zalronix.vfs.DiskVirtualFileSystem;

import java.io.File;
import java.util.Collections;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericHibernateVFSInterceptorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SessionFactory sessionFactory;

	private final NoteDAO dao = new NoteDAO();

	@After
	public void close() {
		ExecutionContextHolder.get().setTenant(null);
		sessionFactory.close();
	}

	/**
	 * Each test passes its own database name; entityName decides whether Note is in the entity
	 * map.
	 */
	private void open(String database, String entityName) {
		GenericHibernateVFSInterceptor interceptor = new GenericHibernateVFSInterceptor();
		interceptor.setVfs(new DiskVirtualFileSystem(folder.getRoot()));
		interceptor.setEntityMap(Collections.singletonMap(entityName, Collections.singleton("body")));
		sessionFactory = AbstractHibernateDAOTest.sessionFactory(database, interceptor);
		dao.setSessionFactory(sessionFactory);
		sessionFactory.getCurrentSession().beginTransaction();
		dao.save(new Note(1L, "a", "swapped"));
		sessionFactory.getCurrentSession().getTransaction().commit();
		sessionFactory.getCurrentSession().beginTransaction();
	}

	/**
	 * Native SQL, so the column is read as stored, not as the interceptor would present it on
	 * load.
	 */
	private Object bodyColumn() {
		return sessionFactory.getCurrentSession().createSQLQuery("SELECT body FROM note WHERE id = 1").uniqueResult();
	}

	@Test
	public void swapsMappedPropertyToVfsOnSaveLoadAndDelete() {
		ExecutionContextHolder.get().setTenant(new Tenant("customer", "unitA"));
		open("vfsmapped", Note.class.getName());
		// Path layout: vfsswap, the tenant unit, the entity's simple name, then the property and
		// the id.
		File file = new File(folder.getRoot(), "vfsswap/unitA/Note/body_1");
		assertTrue(file.isFile());
		assertNull(bodyColumn());
		assertEquals("swapped", dao.load(1L).getBody());

		dao.delete(dao.load(1L));
		// The file is checked only after the commit that carries out the delete.
		sessionFactory.getCurrentSession().getTransaction().commit();
		assertFalse(file.exists());
	}

	@Test
	public void tenantUnitReachesResolverAndVfsPathWithDefaultUnitWithoutTenant() {
		ExecutionContextHolder.get().setTenant(new Tenant("customer", "unitB"));
		assertEquals("unitB", new MultiTenancyIdentifierResolver().resolveCurrentTenantIdentifier());

		ExecutionContextHolder.get().setTenant(null);
		// With no tenant, the resolver and the VFS path below both fall back to DEFAULT_UNIT.
		assertEquals(Tenant.DEFAULT_UNIT, new MultiTenancyIdentifierResolver().resolveCurrentTenantIdentifier());
		open("vfsdefault", Note.class.getName());
		assertTrue(new File(folder.getRoot(), "vfsswap/" + Tenant.DEFAULT_UNIT + "/Note/body_1").isFile());
		sessionFactory.getCurrentSession().getTransaction().commit();
	}

	@Test
	public void leavesUnmappedEntityAlone() {
		// The map names a class other than Note, so Note's body stays in its column and no file is
		// written.
		open("vfsunmapped", "de.zalronix.dao.example.Other");
		assertEquals("swapped", bodyColumn());
		assertEquals(0, folder.getRoot().list().length);
		sessionFactory.getCurrentSession().getTransaction().commit();
	}
}
