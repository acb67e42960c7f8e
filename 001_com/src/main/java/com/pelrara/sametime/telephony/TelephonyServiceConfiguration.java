package com.pelrara.sametime.telephony;

import com.pelrara.sametime.configuration.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelephonyServiceConfiguration {

  private static Logger diagnostics = Logger.getLogger(TelephonyServiceConfiguration.class.getName());

  private static final String CNAME = "TelephonyServiceConfiguration";

  private String host = null;
  private java.lang.String port = null;

  private Properties properties = null;

  /**
   * return the server address which TelephonyService connects to
   * @return the ip address part of server address
   */
  public String getHost() {
    // Read once from SystemConfig, then cached.
    if(host == null) {
        host = com.pelrara.sametime.configuration.SystemConfig.getInstance().getHost();
    }
    return host;
  }

  /**
   * return the port part of server address which
   * TCSPI connects to
   * @return the port part of server address
   */
  public String getPort() {
    if(port == null) {
        port = com.pelrara.sametime.configuration.SystemConfig.getInstance().getPort();
    }
    return port;
  }

    /**
     * Gets Telephony enable flag
     *
     * @return boolean
     */
    public boolean isTelephonyEnabled() {
        // Telephony stays enabled unless the flag is exactly "0" after trimming; a missing flag,
        // another value, or a lookup failure all leave it on.
        boolean isTelephonyEnabled = true;
        try {
            String enabledValue = com.pelrara.sametime.configuration.SystemConfig.getInstance().getIsTelephonyEnabled();
            if (enabledValue != null) {
                if (enabledValue.trim().equals("1")) {
                    isTelephonyEnabled = true;
                }
                else if (enabledValue.trim().equals("0")) {
                    isTelephonyEnabled = false;
                }
            }
        }
        catch (Exception ex) {
            diagnostics.log(Level.SEVERE, "isTelephonyEnabled", ex);
        }

        return isTelephonyEnabled;
    }

    /**
     * This method can be used to obtain additional properties
     * from the configuration.
     *
     * @param key String
     * @return String
     */
    public String getProperty(String key) {
        // The file is loaded on first use; if loading fails, an empty Properties is cached and not
        // reloaded.
        loadProperties();
        return properties.getProperty(key);
    }

    /**
     * This method can be used to obtain additional properties
     * from the configuration.  If the property is not found,
     * the caller will return a default property for the
     * given key
     *
     * @param key String
     * @param defaultValue String
     * @return String
     */
    public String getProperty(String key, String defaultValue) {
        loadProperties();
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Finds and loads the configuration file for the service
     */
    protected void loadProperties() {

      // properties is set before loading, so a failed load is never retried and the lookups return
      // null or the default.
      if (properties == null) {

         properties = new Properties();

         FileInputStream fis = null;

    	 try {
            // Lookup order is the AudioBridge system property or Telephony.properties; a relative
            // path goes under server.root/sametime_tcspi; if the file is still missing,
            // Telephony.properties in the servlet directory is used.
            String propertyName = System.getProperty(PROPERTY_FILE_SYSTEM_PROPERTY);
            if (propertyName == null)
                propertyName = DEFAULT_PROPERTY_FILE;

            File f = new File(propertyName);
            if (!f.isAbsolute()) {
                String serverRootDirectory = System.getProperty(PROPERTY_SERVER_CONTEXT_ROOT);
                // add server root to the path
                if (serverRootDirectory != null)
                    propertyName = serverRootDirectory + File.separator + "sametime_tcspi" + File.separator + propertyName;
            }

            f = new File(propertyName);
            if (!f.exists()) {
                String servletPath = SystemConfig.getInstance().getServletDirectory();
                if (diagnostics.isLoggable(Level.FINE))
                    diagnostics.logp(Level.FINE, CNAME, "loadProperties", "servletPath is " + servletPath);
                if (servletPath != null) {
                    // join file path to the servlet path
                    propertyName = servletPath + File.separator + DEFAULT_PROPERTY_FILE;
                    f = new File(propertyName);
                }
            }

            // If no file can be found or read, the set stays empty without any error.
            if (f.exists() && f.canRead()) {
                if (diagnostics.isLoggable(Level.FINE))
                    diagnostics.logp(Level.FINE, CNAME, "loadProperties", "Filename reading TelephonyService properties from is " +
                                     propertyName);
                fis = new FileInputStream(propertyName);
                properties.load(fis);
                if (diagnostics.isLoggable(Level.FINE))
                    diagnostics.logp(Level.FINE, CNAME, "loadProperties", "TelephonyService properties read are " + properties);
    	    }

        } catch (Exception x) {
            diagnostics.log(Level.SEVERE, x.getMessage(), x);
        } finally {
    	    // The stream is closed even when load throws; any failure while closing is ignored.
    	    if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignore) {
                }
            }
        }
      }
    } // end loadProperties()

    /**
     * The property file is specified either by: - default:
     * "Telephony.properties", which is looked for in the server context root
     * directory - the system property "AudioBridge"
     */
    private static final String PROPERTY_FILE_SYSTEM_PROPERTY = "AudioBridge";
    private static final String DEFAULT_PROPERTY_FILE =
    		"Telephony.properties";
    // the name of the property for the community host name
    private final static String COMMUNITY_HOST_NAME_PROPERTY="CommunityHostName";
    // the name of the property for the community port
    private final static String COMMUNITY_PORT_PROPERTY="CommunityPort";

    // default address for the community connection
    private static final String DEFAULT_COMMUNITY_CONNECITON_ADDRESS="localhost";
    // default listener for the community connection
    private static final String DEFAULT_COMMUNITY_CONNECTION_PORT="1516";
    // the property for the server context root directory
    private static final String PROPERTY_SERVER_CONTEXT_ROOT = "server.root";

}
