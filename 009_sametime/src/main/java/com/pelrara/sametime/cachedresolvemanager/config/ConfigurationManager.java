/*
 * Gives typed access, with built-in defaults, to the cached-resolve settings held by the
 * properties reader. One of the readConfiguration methods must run first to bind _properties.
 * Every getter then looks its key up in that shared set, parses it, and falls back to the default
 * when the key is absent or unparsable. printConfigValues logs each effective value beside its
 * default at INFO, once per readConfiguration call.
 */
package com.pelrara.sametime.cachedresolvemanager.config;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationManager {

    private static String s_className = ConfigurationManager.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);


    private static final String RESOLVE_TIMER_RATE = "resolve.timer.rate";
    private static final long DEFAULT_RESOLVE_TIMER_RATE = 300000;

    private static final String RESOLVE_ESTIMATED_TIME = "resolve.estimated.time";
    private static final long DEFAULT_RESOLVE_ESTIMATED_TIME = 5000;

    private static final String RESOLVE_NOTIFY_START_TIME = "resolve.notifications.start.time";
    private static final long DEFAULT_RESOLVE_NOTIFY_START_TIME = 1200000;

    private static final String CACHE_MAX_ENTRIES = "cache.max.entries";
    private static final int DEFAULT_CACHE_MAX_ENTRIES = 15000;

    private static final String CACHE_SYNC_PERIOD = "cache.sync.period";
    private static final int DEFAULT_CACHE_SYNC_PERIOD = 24;

    private static final String CACHE_OBSOLETE_TIME = "cache.obsolete.time";
    private static final int DEFAULT_CACHE_OBSOLETE_TIME = 0;

    private static final String CACHE_FILE_NUMBER = "cache.persistent.file.number";
    private static final int DEFAULT_CACHE_FILE_NUMBER = 2;

    private static final String CACHE_FOLDER_PATH = "cache.persistent.file.path";
    /**
     * Read once when the class loads, so later changes to the user.dir system property are not
     * seen.
     */
    private static final String DEFAULT_CACHE_FOLDER_PATH = System.getProperty("user.dir");

    private static final String CACHE_SYNC_START_TIME_STRING = "cache.sync.start.time";
    private static final String DEFAULT_CACHE_SYNC_START_TIME_STRING = "";

    /**
     * Created eagerly when the class loads; all callers share this instance and its _properties.
     */
    private static ConfigurationManager s_instance = new ConfigurationManager();

    /**
     * The same object the properties reader holds, not a copy, so setValue writes reach it as
     * well.
     */
    private Properties _properties;

    //Singleton pattern
    private ConfigurationManager() {

    }

    public static ConfigurationManager getInstance() {
        return s_instance;
    }

    public void readConfiguration() {
        if (s_logger.isLoggable(Level.FINE))
            s_logger.logp(Level.FINE, s_className, "readConfiguration",
                         "Start to read configuration");

        // The first call loads the classpath file; later calls return the set already held, so
        // file edits after startup are not picked up.
        _properties = CachedResolvePropertiesReader.getInstance().getProperties();

        printConfigValues();
    }

    /**
     * Lets a caller supply the settings directly instead of reading the classpath file; the reader
     * keeps them, so later readConfiguration() calls return them too.
     */
    public void readConfiguration(Properties properties) {
        if (s_logger.isLoggable(Level.FINE))
            s_logger.logp(Level.FINE, s_className, "readConfiguration with properties",
                        "Start to set configuration");

        // A null argument keeps whatever set the reader already holds.
        _properties = CachedResolvePropertiesReader.getInstance().overideProperties(properties);

        printConfigValues();
    }

    public void setValue(String key, String value) {
        // The assert only runs with assertions enabled; otherwise a call before readConfiguration
        // fails with a NullPointerException.
        assert _properties != null;
        _properties.setProperty(key, value);
    }

    public String getValue(String key) {
        assert _properties != null;
        return _properties.getProperty(key);
    }

    public int getIntValue(String key, int defaultVal) {
        assert _properties != null;

        // A value that does not parse is logged and the default returned, e.g.
        // cache.max.entries=abc gives 15000; a value beyond the int range also fails to parse and
        // falls back.
        int propertyValue = defaultVal;

        String val = _properties.getProperty(key);
        if (null != val) {
            try {
                propertyValue = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                if (s_logger.isLoggable(Level.SEVERE))
                    s_logger.logp(Level.SEVERE, s_className, "getIntValue", e.getLocalizedMessage());
            }
        }
        return propertyValue;
    }

    public long getLongValue(String key, long defaultVal) {
        assert (_properties != null);

        long propertyValue = defaultVal;

        // Same parsing rules as getIntValue but over the long range.
        String val = _properties.getProperty(key);
        if (null != val) {
            try {
                propertyValue = Long.parseLong(val);
            } catch (NumberFormatException e) {
                if (s_logger.isLoggable(Level.SEVERE))
                    s_logger.logp(Level.SEVERE, s_className, "getLongValue", e.getLocalizedMessage());
            }
        }
        return propertyValue;
    }

    public boolean getBooleanValue (String key, boolean defaultVal) {
        assert (_properties != null);

        boolean propertyValue = defaultVal;

        String val = _properties.getProperty(key);
        if (null != val) {
            try {
                // Boolean.valueOf accepts only true, ignoring case; any other text, such as yes or
                // 1, yields false rather than the default.
                propertyValue = Boolean.valueOf(val).booleanValue();
            } catch (NumberFormatException e) {
                if (s_logger.isLoggable(Level.SEVERE))
                    s_logger.logp(Level.SEVERE, s_className, "getBooleanValue", e.getLocalizedMessage());
            }
        }
        return propertyValue;
    }

    public long getResolveTimerRate() {
        return getLongValue(RESOLVE_TIMER_RATE, DEFAULT_RESOLVE_TIMER_RATE);
    }

    public long getResolveEstimatedTime() {
        return getLongValue(RESOLVE_ESTIMATED_TIME, DEFAULT_RESOLVE_ESTIMATED_TIME);
    }

    public String getCacheSyncStartTimeString() {
        String timeString = getValue(CACHE_SYNC_START_TIME_STRING);

        // A missing or empty value both fall back to the default constant.
        if (timeString == null || timeString.equals(""))
            timeString = DEFAULT_CACHE_SYNC_START_TIME_STRING;;
        return timeString;
    }

    public long getNotificationsTimeAfterStartup(){
        return getLongValue(RESOLVE_NOTIFY_START_TIME, DEFAULT_RESOLVE_NOTIFY_START_TIME);
    }

    /**
     * Parsed as an int, so a value such as 24.5 is rejected and the default 24 is used.
     */
    public int getCacheSynchPeriod() {
        return getIntValue(CACHE_SYNC_PERIOD, DEFAULT_CACHE_SYNC_PERIOD);
    }

    public int getCacheEntriesSize() {
        return getIntValue(CACHE_MAX_ENTRIES, DEFAULT_CACHE_MAX_ENTRIES);
    }

    public int getCacheObsoleteTime() {
        return getIntValue(CACHE_OBSOLETE_TIME, DEFAULT_CACHE_OBSOLETE_TIME);
    }

    public int getCacheFileNumber(){
        return getIntValue(CACHE_FILE_NUMBER, DEFAULT_CACHE_FILE_NUMBER);
    }

    public String getCacheFolderPath() {
        String cacheFolderPath = getValue(CACHE_FOLDER_PATH);

        // A missing or empty path falls back to the working directory captured at class load.
        if (cacheFolderPath == null ||
            cacheFolderPath.equals(""))
            cacheFolderPath = DEFAULT_CACHE_FOLDER_PATH;
        return cacheFolderPath;
    }

    public void setCacheFolderPath(String path){
        setValue(CACHE_FOLDER_PATH, path);
    }

    public void printConfigValues() {
        // Every getter is called inside this check, so nothing is computed when INFO logging is
        // off.
        if (s_logger.isLoggable(Level.INFO)) {
            // The int and long values pick the long overload by widening; only the two string
            // settings go through the Object overload.
            printConfigValue(RESOLVE_ESTIMATED_TIME, getResolveEstimatedTime(), DEFAULT_RESOLVE_ESTIMATED_TIME);
            printConfigValue(RESOLVE_TIMER_RATE, getResolveTimerRate(), DEFAULT_RESOLVE_TIMER_RATE);
            printConfigValue(RESOLVE_NOTIFY_START_TIME, getNotificationsTimeAfterStartup(), DEFAULT_RESOLVE_NOTIFY_START_TIME);
            printConfigValue(CACHE_MAX_ENTRIES, getCacheEntriesSize(), DEFAULT_CACHE_MAX_ENTRIES);
            printConfigValue(CACHE_SYNC_PERIOD, getCacheSynchPeriod(), DEFAULT_CACHE_SYNC_PERIOD);
            printConfigValue(CACHE_OBSOLETE_TIME, getCacheObsoleteTime(), DEFAULT_CACHE_OBSOLETE_TIME);
            printConfigValue(CACHE_FILE_NUMBER, getCacheFileNumber(), DEFAULT_CACHE_FILE_NUMBER);
            printConfigValue(CACHE_FOLDER_PATH, getCacheFolderPath(), DEFAULT_CACHE_FOLDER_PATH);
            printConfigValue(CACHE_SYNC_START_TIME_STRING, getCacheSyncStartTimeString(), DEFAULT_CACHE_SYNC_START_TIME_STRING);
        }
    }

    private void printConfigValue(String key, Object value, Object defaultValue) {
        StringBuffer sb = new StringBuffer(key);
        sb.append("=");
        sb.append(value);
        sb.append(", default value=");
        sb.append(defaultValue);
        // Logs under the method name printData rather than this method's name, so log filters must
        // match printData.
        s_logger.logp(Level.INFO,  s_className, "printData",
                      sb.toString());
    }

    private void printConfigValue(String key, long value, long defaultValue) {
        StringBuffer sb = new StringBuffer(key);
        sb.append("=");
        sb.append(value);
        sb.append(", default value=");
        sb.append(defaultValue);
        s_logger.logp(Level.INFO,  s_className, "printData",
                      sb.toString());
    }

}
