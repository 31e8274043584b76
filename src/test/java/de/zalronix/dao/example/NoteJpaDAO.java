/*
 * A JPA implementation of GenericDAO for Note, in which every operation delegates to the single
 * EntityManager it holds. That manager comes from the constructor or from setEntityManager. The
 * transaction methods act on the manager's own EntityTransaction, so beginTransaction must come
 * before commit or rollback.
 */
package de.zalronix.dao.example;

import de.zalronix.dao.GenericDAO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

/**
 * The example's JPA DAO, as {@link de.zalronix.dao.DAOFactory#getDAO(Class)} builds it.
 */
public class NoteJpaDAO implements GenericDAO<Note, Long> {

	private EntityManager entityManager;

	public NoteJpaDAO(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public Note findById(Long id, boolean lock) {
		// With lock true the row is read under a PESSIMISTIC_WRITE lock, which needs an active
		// transaction.
		return lock ? entityManager.find(Note.class, id, LockModeType.PESSIMISTIC_WRITE) : entityManager.find(Note.class, id);
	}

	public List<Note> findAll() {
		// Ordering by id keeps the list order stable, which the tests rely on when they read
		// entries by position.
		return entityManager.createQuery("select n from Note n order by n.id", Note.class).getResultList();
	}

	public void persist(Note entity) {
		entityManager.persist(entity);
	}

	public Note update(Note entity) {
		// merge returns the managed instance; the argument itself stays detached.
		return entityManager.merge(entity);
	}

	public void detach(Note entity) {
		entityManager.detach(entity);
	}

	public void delete(Note entity) {
		entityManager.remove(entity);
	}

	public void close() {
		// This closes the manager itself, which may also be the one a DAOFactory handed out.
		entityManager.close();
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	public void rollback() {
		entityManager.getTransaction().rollback();
	}

	public void commit() {
		entityManager.getTransaction().commit();
	}

	public void beginTransaction() {
		entityManager.getTransaction().begin();
	}
}
