/*
 * Registers the given properties as a property source named CXPropertiesSource, after adding
 * derived Hibernate connection keys into the caller's object.
 */
package de.zalronix.dao.dbutil;

import java.util.Properties;

import org.springframework.core.env.PropertiesPropertySource;

public class CXPropertiesSource extends PropertiesPropertySource {

	public CXPropertiesSource(Properties contexProperties) {
		super("CXPropertiesSource", DBPropertyUtil.addHibernateProperties(contexProperties));
	}

}
