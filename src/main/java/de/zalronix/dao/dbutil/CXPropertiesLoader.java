/*
 * Takes the properties merged by Spring, then adds Hibernate connection keys into that same object
 * when legacy connection keys are present.
 */
package de.zalronix.dao.dbutil;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertiesFactoryBean;

public class CXPropertiesLoader extends PropertiesFactoryBean {
	
	@Override
	protected Properties createProperties() throws IOException {
		return DBPropertyUtil.addHibernateProperties(mergeProperties());
	}

}
