package de.zalronix.dao.update;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import de.zalronix.dao.dbutil.DBPropertyUtil;
import de.zalronix.dao.dbutil.DatabaseType;
import de.zalronix.dao.dbutil.DatabaseTypeResolver;

import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.Properties;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for the database update process.
 * <p/>
 * <b>Note: For interpreting "starter" property values this class assumes, that the {@link DBPropertyUtil} class is
 * used to generate database connection properties. This allows a unified handling of database related parameters.
 * </b>
 * <p/>
 * Location property is build from search base ({@code /dbupdate}), module name and database type.<br>
 * <pre>
 * <b>dbupdate/      &lt;-- Search base
 * &nbsp;&nbsp;&nbsp;&nbsp;doc/    &lt;-- Module
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;mysql/    &lt;-- Subdirectory for target database
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;V0.0.1_20120101__initial.sql
 * </b>
 * </pre>
 *
 * @see DBPropertyUtil
 */
public class ContexDBUpdate {

	private static final Logger LOGGER = LoggerFactory.getLogger(ContexDBUpdate.class);

	/**
	 * Migration runs unless the system property "dbupdate.flyway.disabled" is "true". The value is
	 * read once when the class loads.
	 */
	public static boolean ENABLED = !Boolean.getBoolean("dbupdate.flyway.disabled");

	public static final String INIT_VERSION_PROPERTY = "db.init.version";

	public static String INIT_VERSION = System.getProperty(INIT_VERSION_PROPERTY, "2.3");

	/**
	 * Connection properties in contex style, used to build a {@code DataSource} if none is given.
	 */
	private Properties connectionProperties;

	/**
	 * Module name as specified in location URIs
	 */
	private String moduleName;

	/**
	 * Name of location base path. Deafault is {@code /dbupdate}.
	 * This path, the {@code moduleName} and the database type compose the location or search path
	 */
	private String basePath = "/dbupdate";

	/**
	 * Locations to search for update scripts.
	 */
	private String[] locations;

	/**
	 * Initial version of the database.
	 */
	private String initVersion;

	/**
	 * Target version of the database.
	 */
	private String targetVersion;

	/**
	 * {@code DataSource} of the database to update.
	 */
	private DataSource dataSource;

	/**
	 * Type of the database to create the location or search path
	 */
	private DatabaseType databaseType;

	private DatabaseTypeResolver typeResolver = new DatabaseTypeResolver();

	private String suffix;

	private DatabaseType defaultType = DatabaseType.ANSI;

	public void migrate() {
		migrate(moduleName, initVersion, targetVersion);
	}

	/**
	 * The arguments take priority over the matching fields, which lets one configured instance
	 * migrate several modules in turn.
	 */
	public void migrate(String moduleName, String initVersion, String targetVersion) {
		if (dataSource == null) {
			// The data source is built lazily and then cached, so later migrate calls reuse the
			// same pool. setConnectionProperties clears the cache so that new properties take
			// effect.
			dataSource = buildDataSource(connectionProperties);
		}
		Flyway flyway = new Flyway();
		// Explicit locations win over the module-derived path, and in that case the default Flyway
		// history table is kept instead of a per-module table.
		if (locations != null) {
			LOGGER.debug("Setting locations to [{}]", Arrays.toString(locations));
			flyway.setLocations(locations);
		} else if (moduleName != null) {
			// The database type is resolved in a fixed order: the type set on this instance, then
			// the type the resolver reads from the data source, then the "dbappendix" connection
			// property, and finally defaultType. A non-null type from an earlier step is never
			// overridden.
			DatabaseType type = databaseType != null ? databaseType : typeResolver.getType(dataSource);
            if (type == null && connectionProperties != null) {
                type = typeResolver.getTypeForAppendix(connectionProperties.getProperty("dbappendix"));
            }
			if (type == null) {
				type = defaultType;
			}
			String module = moduleName.toLowerCase();
			// For example, base "/dbupdate", module "Doc" and type MYSQL give
			// "/dbupdate/doc/mysql".
			String location = basePath + "/" + module + "/" + type.name().toLowerCase();
			LOGGER.debug("Setting location to [{}]", location);
			flyway.setLocations(location);
			// Only the first three characters of the lower-cased module name go into the history
			// table name, so module "doc" uses "cxver_doc_version", and two modules with the same
			// first three characters share one history table. A shorter name is taken whole.
			final String table = "cxver_" + module.substring(0, Math.min(3, module.length())) + "_version";
			LOGGER.debug("Setting table to [{}]", table);
			flyway.setTable(table);
		} else {
			LOGGER.debug("Setting location to [{}]", basePath);
			flyway.setLocations(basePath);
		}
		// A database that has no history table yet is initialized at initVersion (or Flyway's own
		// default when none is set) before migrating, rather than rejected as non-empty.
		flyway.setInitOnMigrate(true);
		if (initVersion != null) {
			LOGGER.debug("Setting init version to [{}]", initVersion);
			flyway.setInitVersion(initVersion);
		}
		if (targetVersion != null) {
			LOGGER.debug("Setting target version to [{}]", targetVersion);
			flyway.setTarget(targetVersion);
		}
		if (suffix != null) {
			LOGGER.debug("Setting migration file suffix to [{}]", suffix);
			flyway.setSqlMigrationSuffix(suffix);
		}
		// Validation is switched off and failed migrations newer than the known scripts are
		// ignored, so a database that already holds changes absent from these scripts can still be
		// migrated.
		flyway.setValidateOnMigrate(false);
		flyway.setIgnoreFailedFutureMigration(true);
		flyway.setDataSource(dataSource);
		flyway.migrate();
	}

	/**
	 * Builds implicit data source when legacy {@code contex.properties} are present.
	 *
	 * @param connectionProperties properties to create {@code DataSource} from
	 * @return {@code DataSource} instance created from {@code contex.properties} perspective
	 */
	private DataSource buildDataSource(Properties connectionProperties) {
		try {
			Properties hibernateProperties = DBPropertyUtil.createHibernateProperties(connectionProperties);
			// The password and driver class are read from the Hibernate-style keys that
			// DBPropertyUtil produces from the contex-style properties.
			final ComboPooledDataSource dataSource = new ComboPooledDataSource(false);
			dataSource.setDataSourceName("contex-db-updater");
			dataSource.setUser(hibernateProperties.getProperty("hibernate.connection.username"));
			dataSource.setPassword(hibernateProperties.getProperty("hibernate.connection.password"));
			dataSource.setDriverClass(hibernateProperties.getProperty("hibernate.connection.driver_class"));
			dataSource.setJdbcUrl(hibernateProperties.getProperty("hibernate.connection.url"));
			return dataSource;
		} catch (PropertyVetoException e) {
			// The checked veto from setDriverClass is rethrown unchecked, so callers of migrate
			// need no checked handling.
			throw new IllegalArgumentException("Cannot build DataSource!", e);
		}
	}

	/**
	 * Properties to use for creating connections if data source is not given.<br>
	 * Connection propertis in contex style are converted into Hibernate style property values.
	 */
	public void setConnectionProperties(Properties connectionProperties) {
		this.connectionProperties = connectionProperties;
		dataSource = null;
	}

	/**
	 * {@code DataSource} of the database to update.<br>
	 * If this parameter is set, connection property set by {@link #setConnectionProperties(java.util.Properties)}
	 * will be ignored!
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Locations to search for update scripts.
	 */
	public void setLocations(String... locations) {
		this.locations = locations;
	}

	public void setInitVersion(String initVersion) {
		this.initVersion = initVersion;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}

	public void setTypeResolver(DatabaseTypeResolver typeResolver) {
		this.typeResolver = typeResolver;
	}

	public void setDefaultType(DatabaseType defaultType) {
		this.defaultType = defaultType;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void setDatabaseType(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
