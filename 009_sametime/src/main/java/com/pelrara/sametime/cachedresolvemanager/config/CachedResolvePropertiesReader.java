/*
 * Holds the single Properties set for the cached-resolve configuration, loading it lazily from a
 * classpath resource on the first getProperties call. overideProperties can replace that set
 * wholesale. Loading happens only while the field is null, so a replacement made first means the
 * resource is never read, and later calls never reload it.
 */
package com.pelrara.sametime.cachedresolvemanager.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class CachedResolvePropertiesReader {

    //CACHEDRESOLVE_PROPERTIES_FILE has to be in the classpath of the jre
    protected static final String CACHEDRESOLVE_PROPERTIES_FILE = "st.cached.resolve.properties";

    private static String s_className = CachedResolvePropertiesReader.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    /**
     * Null until first requested or overridden; callers receive this same object, so their edits
     * change it here too.
     */
    protected Properties _properties = null;

    //Singleton pattern
    private static final CachedResolvePropertiesReader s_instance =
        new CachedResolvePropertiesReader();

    public static CachedResolvePropertiesReader getInstance() {
        return s_instance;
    }

    private CachedResolvePropertiesReader(){
    }

    public Properties getProperties() {
        if (null == _properties) {
            _properties = new Properties();
            loadPropertiesFromFile(CACHEDRESOLVE_PROPERTIES_FILE);
        }
        return _properties;
    }

    /**
     * Swaps in the given set rather than merging it; a null argument keeps the current set, or
     * creates an empty one if none exists yet.
     */
    public Properties overideProperties(Properties overideProperties) {
        if(overideProperties != null) {

            if (s_logger.isLoggable(Level.FINEST))
                s_logger.logp(Level.FINEST, s_className, "overideProperties", "start");

            _properties = overideProperties;
        } else {
            if (null == _properties) {
               _properties = new Properties();
            }
            if (s_logger.isLoggable(Level.INFO))
                s_logger.logp(Level.INFO, s_className, "overideProperties",
                    "received override properties are NULL. current properties: " + _properties);

        }
        return _properties;
    }

    /**
     * Expects _properties to be already created. A resource missing from the system class loader's
     * path is silently ignored, leaving the set empty, and read errors are logged, not thrown.
     */
    protected void loadPropertiesFromFile(String path) {
        try {
            InputStream propFileAsStream =
                ClassLoader.getSystemResourceAsStream(path);
            if (null != propFileAsStream) {
                _properties.load(propFileAsStream);
            }
        }
        catch (IOException e) {
            if (s_logger.isLoggable(Level.SEVERE))
                s_logger.logp(Level.SEVERE, s_className, "loadPropertiesFromFile",
                    "Error loading properties from file:" + path + ", reason: " +
                    e.getLocalizedMessage());
        } catch(Exception e) {
            if (s_logger.isLoggable(Level.SEVERE))
                s_logger.logp(Level.SEVERE, s_className, "loadPropertiesFromFile",
                    "Error loading properties from file:" + path + ", reason: " +
                    e.getLocalizedMessage());
        }
    }
}
