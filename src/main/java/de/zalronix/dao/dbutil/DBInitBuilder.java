/*
 * Resolves the connection settings for a database kind selected by an appendix and builds a JDBC
 * URL from a template. The constructor loads dbinit.properties from the classpath once into a
 * static cache. It then reads the driver, baseurl, port, urlcomposite and dialect keys suffixed
 * with the appendix, and lets system properties override each of them. getDatabaseURL splits the
 * urlcomposite template on '|' and replaces placeholder tokens with configured or caller-supplied
 * values, copying quoted tokens as literal text.
 */
package de.zalronix.dao.dbutil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class DBInitBuilder {
    private String driver;
    private String baseurl;
    private String port;
    private String urlcomposite;
    private String dialect;

    /**
     * Shared by all instances. It stays null until the first successful load, and is reset to null
     * when loading fails, so a later constructor tries again.
     */
    private static Properties dbinitProperties = null;

    public DBInitBuilder(String dbappendix) throws IOException {

        loadDbInitProperties();

        // Keys are the base name plus '_' plus the appendix; for example, appendix "abc" reads
        // "driver_abc". A missing key leaves the field null unless a system property supplies it.
        this.driver = dbinitProperties.getProperty("driver_" + dbappendix);
        this.baseurl = dbinitProperties.getProperty("baseurl_" + dbappendix);
        this.port = dbinitProperties.getProperty("port_" + dbappendix);
        this.urlcomposite = dbinitProperties.getProperty("urlcomposite_" + dbappendix);
        this.dialect = dbinitProperties.getProperty("dialect_" + dbappendix);

        // system properties override the values from dbinit.properties
        this.driver = System.getProperty("de.zalronix.dbinit.driver", driver);
        this.baseurl = System.getProperty("de.zalronix.dbinit.baseurl", baseurl);
        this.port = System.getProperty("de.zalronix.dbinit.port", port);
        this.urlcomposite = System.getProperty("de.zalronix.dbinit.urlcomposite", urlcomposite);
        this.dialect = System.getProperty("de.zalronix.dbinit.dialect", dialect);
    }

    private void loadDbInitProperties() throws IOException {
        try {
            if (dbinitProperties == null) {
                InputStream is = getClass().getClassLoader().getResourceAsStream("de/zalronix/dao/dbutil/dbinit.properties");
                if (is == null)
                    throw new FileNotFoundException("de/zalronix/dao/dbutil/dbinit.properties");
                dbinitProperties = new Properties();
                try {
                    dbinitProperties.load(is);
                }
                finally {
                    is.close();
                }
            }
        }
        catch (IOException ioe) {
            // The Properties object is assigned before load runs, so without this reset a partly
            // read file would stay cached for every later instance.
            dbinitProperties = null;
            throw ioe;
        }
    }

    /**
     * Each getter may return null when neither the file key nor the matching system property
     * exists.
     */
    public String getDialect() {
        return this.dialect;
    }

    public String getDriver() {
        return driver;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public String getUrlComposite() {
        return urlcomposite;
    }

    public String getPort() {
        return port;
    }

    /**
     * Same as the four-argument form with no ADDITIONAL value, so an ADDITIONAL token adds nothing
     * to the URL.
     */
    public String getDatabaseURL(String server, String dbport, String database) {
    	return getDatabaseURL(server, dbport, database, null);
    }
    
    public String getDatabaseURL(String server, String dbport, String database, String additional) {
        String urlcomposite = this.urlcomposite;
        if (dbport == null) {
            // Only this call's copy loses the PORT segment; the field stays as configured.
            urlcomposite = urlcomposite.replace(":\"|PORT|\"", "");
        }

        StringBuffer newURL = new StringBuffer();

        StringTokenizer st = new StringTokenizer(urlcomposite, "|");
        // A template that yields a single token and does not start with a quote is returned
        // unchanged, without substitution. An empty template yields no tokens and therefore an
        // empty URL.
        if (st.countTokens() == 1 && !urlcomposite.startsWith("\""))
            return urlcomposite;

        // Placeholder names are matched case-insensitively. An unquoted token that matches no
        // placeholder is dropped.
        while (st.hasMoreTokens()) {
            String str = st.nextToken();

            if (str.equalsIgnoreCase("BASEURL")) {
                newURL.append(baseurl);
            }
            else if (str.equalsIgnoreCase("SERVER")) {
                newURL.append(server);
            }
            else if (str.equalsIgnoreCase("PORT")) {
            	// A blank caller port falls back to the configured port; for example, dbport " "
            	// emits the port_<appendix> value.
            	if (dbport != null && dbport.trim().length() > 0)
            		newURL.append(dbport);
            	else
            		newURL.append(port);
            }
            else if (str.equalsIgnoreCase("DATABASE")) {
                newURL.append(database);
            }
            else if (str.equalsIgnoreCase("ADDITIONAL") && additional != null) {
            	// When additional is null, the ADDITIONAL token fails every later check and is
            	// dropped.
            	newURL.append(additional);
            }
            else if (str.startsWith("\"")) {
                // quoted literal: copied up to the closing quote, backslash escapes the next char
                int mode = 0;
                StringBuffer newString = new StringBuffer();

                // Starts at 1 to skip the opening quote. Mode 0 copies characters, mode 1 copies
                // one escaped character, and mode 10 ignores everything after the closing quote.
                for (int i = 1; i < str.length(); i++) {
                    char c = str.charAt(i);

                    switch (mode) {
                        case 0:
                            if (c == '"') {
                                mode = 10;
                                break;
                            }
                            if (c == '\\') {
                                // The backslash itself stays in the output. For example, the token
                                // "a\"b" yields a\"b, and the escaped quote does not end the
                                // literal.
                                newString.append('\\');
                                mode = 1;
                                break;
                            }
                            newString.append(c);
                            break;
                        case 1:
                            newString.append(c);
                            mode = 0;
                            break;
                    }
                }

                // An unterminated literal still contributes everything after its opening quote.
                newURL.append(newString.toString());
            }
        }

        return newURL.toString();
    }

}
