package de.zalronix.dao.util;

import javax.persistence.EntityManager;

/**
 * A command executing an arbitrary code with an optional return value.
 */
public interface Command<T> {

	/**
	 * Code to execute within specially configured session.
	 * @param session to use in current implementation
	 * @return execution result
	 */
	T execute(EntityManager session);
}
