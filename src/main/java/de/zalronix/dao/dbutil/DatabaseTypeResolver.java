package de.zalronix.dao.dbutil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Löst das verwendete Datenbank-System auf.
 * <p/>
 * Über {@link #getTypeForAppendix(String)} wird zuerst geschaut, ob einer der {@link DatabaseType}-Typen zu dem
 * {@code appendix} paßt, danach wird die optionale {@code appendixTypeMap} befragt.
 * <p/>
 * Alternativ kann auch die Verbindung zur Datenbank herangezogen werden, deren URL auf den DB-Typ geprüft wird (siehe
 * {@link #getType(java.sql.Connection)}).
 * 
 */
public class DatabaseTypeResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseTypeResolver.class);

    private Properties appendixTypeMap;

    /**
     * Liefert den Datenbank-Typ für den übergebenen Appendix.
     * 
     * @param dbappendix Appendix der Datenquelle
     * @return DatabaseType-Entry oder null
     */
    public DatabaseType getTypeForAppendix(String dbappendix) {
        // Enum declaration order decides ties, so ANSI is checked first.
        for (DatabaseType databaseType : DatabaseType.values()) {
            if (databaseType.isForAppendix(dbappendix)) {
                return databaseType;
            }
        }
        if (appendixTypeMap != null) {
            String property = appendixTypeMap.getProperty(dbappendix);
            if (property != null) {
                // valueOf throws IllegalArgumentException for a mapped value that is not an exact
                // constant name.
                return DatabaseType.valueOf(property);
            }
        }
        return null;
    }

    public DatabaseType getType(DataSource dataSource) {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return getType(connection);

        }
        catch (SQLException e) {
            // Returns null rather than propagating the exception, consistent with the other
            // lookups.
            LOGGER.error("Unable to determine DBMS type!", e);
            return null;
        }
        finally {
            // The connection is closed here because it was opened here; the Connection overload
            // leaves closing to its caller.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException e) {
                    LOGGER.error("Error while closing connection!", e);
                }
            }
        }
    }

    /**
     * Liefert aus den Metadaten der übergebenen Verbindung den zutreffenden DatabaseType.
     * 
     * @param connection Verbindung, deren URL getypt werden soll
     * @return bestmöglicher DatabaseType oder <code>null</code>, wenn die URL nicht getyped werden konnte.
     */
    public DatabaseType getType(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String url = metaData.getURL();
            return getType(url);

        }
        catch (SQLException e) {
            LOGGER.error("Unable to determine DBMS type!", e);
            return null;
        }
    }

    /**
     * Throws a NullPointerException for a null url.
     */
    public DatabaseType getType(String url) {
        for (DatabaseType databaseType : DatabaseType.values()) {
            if (databaseType.isForUrl(url)) {
                LOGGER.debug("Resolved database type to [{}]", databaseType);
                return databaseType;
            }
        }
        LOGGER.debug("Cannot determine database type!");
        return null;
    }

    public void setAppendixTypeMap(Properties appendixTypeMap) {
        this.appendixTypeMap = appendixTypeMap;
    }

    public static String getDatabaseTypeAsString(String appendix) {
        // Throws a NullPointerException when no type matches, since getTypeForAppendix returns
        // null. The appendix map is not consulted here.
        return new DatabaseTypeResolver().getTypeForAppendix(appendix).name().toLowerCase();
    }

}
