package com.pelrara.sametime.util;

import com.pelrara.sametime.core.util.Base64Encoder;

import java.net.URL;
import java.util.Properties;

/**
    This class handles certain operations for proxies such as update the property
    file when connections must be made through a proxy, handling authentication
    information, and getting a URL through which reverse proxy connections can be
    made.
**/
public class ProxyManager
{
    /**
        Connection type for SOCKS 4 proxy connection
    **/
    public static String CONN_TYPE_PROXY_SOCKS4 = "socks4-proxy";

    /**
        Connection type for SOCKS 5 proxy connection
    **/
    public static String CONN_TYPE_PROXY_SOCKS5 = "socks5-proxy";

    /**
        Connection type for HTTP proxy connection
    **/
    public static String CONN_TYPE_PROXY_HTTP = "http-proxy";

    /**
        Connection type for HTTPS proxy connection
    **/
    public static String CONN_TYPE_PROXY_HTTPS = "https-proxy";

    /**
        Connection type for reverse proxy connection
    **/
    public static String CONN_TYPE_PROXY_REVERSE = "reverse-proxy";


    private static ProxyManager Singleton;

    private String newProxyHost = null;
    private String newProxyPort = null;
    private String originalProxyHost = null;
    private String originalProxyPort = null;
    private String proxyHostKey = null;
    private String proxyPortKey = null;
    private String proxyUserName = null;
    private String proxyPassword = null;
    private URL reverseProxyURL = null;
    /**
     * These flags are static while the other state lives on the singleton; reset() clears only the
     * flags.
     */
    private static boolean isUsingProxy = false;
    private static boolean isUsingReverseProxy = false;
    private static boolean isUsingAuthentication = false;

    private ProxyManager()
    {
    }

    /**
        Return an instance of ProxyManager
    **/
    public static ProxyManager getProxyManager()
    {
        if(Singleton == null)
            Singleton = new ProxyManager();

        return Singleton;
    }

    /**
        Returns a boolean value indicating if the user is using a proxy.
        A true value is returned only if this is from a proxy connection
        (a reverse proxy connection is excluded).
    **/
    public static boolean isUsingProxy()
    {
        return isUsingProxy;
    }

    /**
        Returns a boolean value indicating if the user is using a reverse
        proxy
    **/
    public static boolean isUsingReverseProxy()
    {
        return isUsingReverseProxy;
    }

    /**
        Returns a boolean value indicating if the user is using authentication.
    **/
    public static boolean isUsingAuthentication()
    {
        return isUsingAuthentication;
    }

    /**
        Returns a URL which is used to make a reverse proxy connection. This
        exists only for reverse proxy connections and returns null otherwise.
    **/
    public URL getReverseProxyUrl()
    {
        return reverseProxyURL;
    }

    /**
        Sets the reverse proxy URL values
    **/
    public void setReverseProxyURL(URL reverseProxyURL)
    {
        /* assuming that previous states were cleared out when logging out
           of previous session */
        reset();
        this.isUsingReverseProxy = true;
        this.reverseProxyURL = reverseProxyURL;
    }

    /**
        This method clears out previous values and should be called before
        setting proxy information for a new client connection to the server
    **/
    public static void reset()
    {
        isUsingReverseProxy = false;
        isUsingProxy = false;

        isUsingAuthentication = false;
    }

    /**
        Sets the proxy information for the user's session
    **/
    public void setProxyInformation(String host, int port, String connectionType)
    {
        /* assuming that previous states were cleared out when logging out
           of previous session */
        reset();
        this.newProxyHost = host;
        this.newProxyPort = String.valueOf(port);
        this.isUsingProxy = true;

        //We set the key in case it changes
        if(connectionType.equals(CONN_TYPE_PROXY_HTTP) ||
           connectionType.equals(CONN_TYPE_PROXY_HTTPS))
        {
            proxyHostKey = "http.proxyHost";
            proxyPortKey = "http.proxyPort";
        }
        else if(connectionType.equals(CONN_TYPE_PROXY_SOCKS4) ||
                connectionType.equals(CONN_TYPE_PROXY_SOCKS5))
        {
            proxyHostKey = "socksProxyHost";
            proxyPortKey = "socksProxyPort";
        }

    }

    /**
        Returns the Base64 encoded authentication information
        @return a string containing the encoded proxy user name and password,
            or null if they are not set
    **/
    public String getAuthenticationInformation()
    {
        String authenticationInfo = null;

        if((proxyUserName != null ) && (proxyPassword != null))
        {
            authenticationInfo =
                Base64Encoder.encode((proxyUserName + ":" + proxyPassword).getBytes());
        }

        return authenticationInfo;
    }

    /**
        Sets the authentication information. We assume that the proxy
        information and reverse proxy URL values have been set and we are
        just setting authentication information.
        @param proxyUserName
        @param proxyPassword
    **/
    public void setAuthenticationInformation(String proxyUserName,
                                             String proxyPassword)
    {
        // Empty or null credentials are ignored and do not clear earlier ones.
        if((proxyUserName != null && !proxyUserName.equals(""))
           &&
           (proxyPassword != null && !proxyPassword.equals("")))
        {
            this.isUsingAuthentication = true;
            this.proxyUserName = proxyUserName;
            this.proxyPassword = proxyPassword;
        }
    }

    /**
        Enables the new proxy settings in the System Properties. We first
        save the original proxy settings so we can revert back to them later.
    **/
    public void enableProxySettings()
    {
        saveProxyInformation();

        setProxyInformation(newProxyHost, newProxyPort, true);
    }

    /**
        Disables the new proxy settings in the System Properties and
        restores the original proxy settings back into place.
    **/
    public void disableProxySettings()
    {
        setProxyInformation(originalProxyHost, originalProxyPort, false);
    }

    /**
        Does the real work of putting the proxy information into the
        System Property file
    **/
    private void setProxyInformation(String proxyHost, String proxyPort,
                                     boolean setProxySet)
    {
        //Get the properties to set them
        Properties oldProperties = System.getProperties();

        if (proxyHost == null)
        {
            //Remove old proxy host and port
            oldProperties.remove(proxyHostKey);
            oldProperties.remove(proxyPortKey);
        }
        else
        {
            //Set the new proxy host and port
            oldProperties.setProperty(proxyHostKey, proxyHost);
            if (proxyPort != null)
            {
                oldProperties.setProperty(proxyPortKey, proxyPort);
            }
        }

        // "proxySet" is set only when enabling and removed when restoring, even if it existed
        // before.
        if(setProxySet)
        {
            oldProperties.setProperty("proxySet", "true");
        }
        else
        {
            oldProperties.remove("proxySet");
        }
    }

    /**
        Saves the original proxy information
    **/
    private void saveProxyInformation()
    {
        originalProxyHost = System.getProperty(proxyHostKey);
        originalProxyPort = System.getProperty(proxyPortKey);
    }
}
