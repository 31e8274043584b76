package de.zalronix.dao.example;

import de.zalronix.dao.impl.AbstractHibernateDAO;

/**
 * The example's Hibernate DAO: all of its work is done by the base class.
 */
public class NoteDAO extends AbstractHibernateDAO<Note, Long> {
}
