/*
 * Supplies Hibernate with JDBC connections for multi-tenant sessions. Both the any-tenant lookup
 * and the per-tenant lookup go through getProvider. On its first call it builds one c3p0-pooled
 * provider from CXProperties, and it returns that same instance afterwards for every tenant
 * identifier. All tenants therefore share one pool and one database URL; the tenant name only sets
 * the data source name at creation.
 */
package de.zalronix.dao.multitenancy;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import de.zalronix.contex.CXProperties;
import de.zalronix.contex.execution.ctx.Tenant;
import de.zalronix.dao.dbutil.DBPropertyUtil;

import java.beans.PropertyVetoException;
import java.util.Properties;

import org.hibernate.service.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.hibernate.service.jdbc.connections.spi.AbstractMultiTenantConnectionProvider;
import org.hibernate.service.jdbc.connections.spi.ConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiTenancyConnectionProvider extends AbstractMultiTenantConnectionProvider {

	private static final Logger logger = LoggerFactory.getLogger(MultiTenancyConnectionProvider.class);

	private static final long serialVersionUID = 1L;

	private ConnectionProvider provider = null;

	@Override
	protected ConnectionProvider getAnyConnectionProvider() {
		try {
			return getProvider(Tenant.DEFAULT_UNIT);
		} 
		catch (PropertyVetoException e) {
			// c3p0's setDriverClass can throw the checked PropertyVetoException, which the
			// overridden method cannot declare, so it is wrapped.
			throw new RuntimeException( "Cannot create ConnectionProvider!", e );
		}
	}

	@Override
	protected ConnectionProvider selectConnectionProvider(String tenantIdentifier) {
		try {
			logger.debug("Select connection provider: '{}'", tenantIdentifier);
			return getProvider(tenantIdentifier);
		} 
		catch (PropertyVetoException e) {
			throw new RuntimeException("Cannot create ConnectionProvider!", e);
		}
	}

	/**
	 * Returns the single shared ConnectionProvider, creating it on first use with the given name.
	 * @param name
	 * @return the ConnectionProvider
	 * @throws PropertyVetoException
	 */
	private ConnectionProvider getProvider(String name) throws PropertyVetoException
	{
		// The name comes from whichever call runs first. For example, if
		// selectConnectionProvider("unitB") is first, the pool is named "MultiTenancy_unitB", and
		// later calls for any tenant get that same provider.
		if (provider == null) {
			provider = createProvider(name, CXProperties.getProperties());
		}
		return provider;
	}
	
	private ConnectionProvider createProvider(String name, Properties properties) throws PropertyVetoException {
		// add hibernate properties
		Properties hibernateProperties = DBPropertyUtil.addHibernateProperties(properties);
		// creates c3p0 pool
		ComboPooledDataSource dataSource = new ComboPooledDataSource("multitenancy");
		dataSource.setDataSourceName("MultiTenancy_"+ name);
		// Credentials, driver and URL are read from the hibernate.connection.* keys of the
		// combined properties.
		dataSource.setUser(hibernateProperties.getProperty("hibernate.connection.username"));
		dataSource.setPassword(hibernateProperties.getProperty("hibernate.connection.password"));
		dataSource.setDriverClass(hibernateProperties.getProperty("hibernate.connection.driver_class"));
		dataSource.setJdbcUrl(hibernateProperties.getProperty("hibernate.connection.url"));
		// use Hibernate ConnectionProvider to handle pool forwarding
		DatasourceConnectionProviderImpl provider = new DatasourceConnectionProviderImpl();
		// The pool is set before configure, so the provider hands out connections from this c3p0
		// data source.
		provider.setDataSource(dataSource);
		provider.configure(hibernateProperties);
		return provider;
	}

}
