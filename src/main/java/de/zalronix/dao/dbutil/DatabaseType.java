package de.zalronix.dao.dbutil;

/**
 * Liste der unterstützten Datenbanksysteme.
 * <p/>
 * Die Datenbank-Typen haben optional einen {@code urlPrefix}, der ihre JDBC-URL eindeutig identifiziert und damit andere
 * Datenbanken ausschließt.
 * 
 */
public enum DatabaseType {

    /**
     * Only MSSQL has a URL prefix. The others match when their lower-cased name occurs anywhere in
     * the URL or the appendix.
     */
    ANSI, MySQL, MSSQL("jdbc:sqlserver"), ORACLE, DB2;

    private String urlPrefix = null;

    private String[] appendices = new String[0];

    private DatabaseType() {

    }

    private DatabaseType(String urlPrefix, String... appendices) {
        this.urlPrefix = urlPrefix;
        this.appendices = appendices;
    }

    public boolean isForAppendix(String appendix) {
        // This is a case-sensitive substring check against the lower-case name. For example,
        // "oracle11" matches ORACLE, while "Oracle" does not.
        boolean contains = appendix.contains(this.name().toLowerCase());
        if (!contains) {
            for (String s : appendices) {
                if (s.equalsIgnoreCase(appendix)) {
                    return true;
                }
            }
        }
        return contains;
    }

    public boolean isForUrl(String url) {
        if (urlPrefix != null) {
            // The prefix match excludes URLs that merely contain the name elsewhere.
            return url.startsWith(this.urlPrefix);
        }
        else {
            return url.contains(this.name().toLowerCase());
        }
    }
}
