/*
 * Generic Hibernate data access for one entity type: a subclass fixes the entity and id types as
 * type arguments, the constructor reads the entity class by reflection, and every data method
 * works on the current session of the injected SessionFactory. setSessionFactory must be called
 * before any data method, because each one starts from sessionFactory.getCurrentSession().
 */
package de.zalronix.dao.impl;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

public class AbstractHibernateDAO<T, ID extends Serializable> {
	protected final Class<T> persistentClass;
	protected SessionFactory sessionFactory;
	
	@SuppressWarnings("unchecked")
	public AbstractHibernateDAO() {
		super();
		// Reads the first type argument of the direct superclass, so a subclass must extend this
		// class with concrete arguments. For example, "extends AbstractHibernateDAO<User, Long>"
		// yields User.class. A direct instance of this class has no parameterized superclass, so
		// the cast fails.
		this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	public void save(T object) {
		sessionFactory.getCurrentSession().persist(object);
	}
	
	public T update(T object) {
		return persistentClass.cast(sessionFactory.getCurrentSession().merge(object));
	}
	
	public void delete(T object) {
		sessionFactory.getCurrentSession().delete(object);
	}
	
	public T load(ID id) {
		// Session.get returns null when no row has this id, and the cast lets null pass, so
		// callers get null rather than an exception.
		return persistentClass.cast(sessionFactory.getCurrentSession().get(persistentClass, id));
	}
	
	@SuppressWarnings("unchecked")
	public List<T> loadAll() {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(persistentClass);
		return criteria.list();
	}
	
	@SuppressWarnings("unchecked")
	public List<T> getByAttributes(Map<String, Object> attributes) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(persistentClass);
		// allEq adds one equality per map entry, combined with AND.
		criteria.add(Restrictions.allEq(attributes));
		return criteria.list();
	}
	
	@SuppressWarnings("unchecked")
	public List<T> getByAttribute(String name, Object value) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(persistentClass);
		criteria.add(Restrictions.eq(name, value));
		return criteria.list();
	}
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@SuppressWarnings("unchecked")
	public void deleteByAttribute(String name, Object value) {
		Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(persistentClass);
		criteria.add(Restrictions.eq(name, value));
		// Deletes each match one by one in the current session. The flush then pushes these
		// deletes to the database at once; with no matches only the flush runs.
		List<Object> list =  criteria.list();
		for( Object object : list ) {
			getSessionFactory().getCurrentSession().delete(object);
		}
		getSessionFactory().getCurrentSession().flush();
	}

}
