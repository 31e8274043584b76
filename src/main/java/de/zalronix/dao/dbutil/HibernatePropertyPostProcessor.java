/*
 * Modifies a properties set in place, adding Hibernate connection keys derived from legacy
 * connection keys and overwriting any existing keys with the same names.
 */
package de.zalronix.dao.dbutil;

import de.zalronix.contex.properties.PropertyPostProcessor;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernatePropertyPostProcessor implements PropertyPostProcessor {

	private static final Logger logger = LoggerFactory.getLogger(HibernatePropertyPostProcessor.class);
	
	@Override
	public void processProperties(Properties properties) {
		logger.info("Processing properties...");
		properties.putAll(DBPropertyUtil.createHibernateProperties(properties));
		logger.info("...done processing properties");
	}

}
