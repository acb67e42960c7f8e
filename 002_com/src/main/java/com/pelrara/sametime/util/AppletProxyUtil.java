package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.applet.Applet;
import java.net.URL;

/**
 * <p>AppletProxyUtil manages an applet's configuration r.e. reverse proxy
 *    detection and use.</p>
 * <p>The following applet parameters may be set:</p>
 * <p>1. <i>ProxyDetect</i> which indicates whether the applet should include
 *    reverse proxy detection logic.  Default is <i>false</i>.</p>
 * <p>2. <i>ProxyTryDirect</i> which indicates whether a reverse proxy (if detected)
 * should be tried as a fallback or used exclusively.  Default is <i>false</i>.</p>
 * <p>3. <i>HostBaseUrl</i> identifies the host base URL.</p>
 * <p>After invoking isReverseProxy() the caller can construct URLs for services using
 *    the buildUrl() method.  <i>Note:</i> this utility class does not evaluate
 *    isTryDirect(); this must be done by the caller.</p>
 */
public class AppletProxyUtil
{
    // Applet parameters.
    //
    public static final String                  PROXY_DETECT_PARAM              =   new String("ProxyDetect");
    public static final String                  PROXY_TRY_DIRECT_PARAM          =   new String("ProxyTryDirect");
    public static final String                  HOST_BASE_URL_PARAM             =   new String("HostBaseUrl");

    // The applet.
    //
    private Applet                              applet                          =   null;

    // Log
    //
    private static Diagnostic                   log                             =   null;


    /**
     * Any exception while assembling the text, such as a null code base, makes this return an
     * empty string rather than a partial one.
     */
    public String toString()
    {
        String result = new String();

        try
        {
            result =            (PROXY_DETECT_PARAM +        "=" +  String.valueOf(isDetectEnabled())                           +  "; " +
                                 PROXY_TRY_DIRECT_PARAM +    "=" +  String.valueOf(isTryDirect())                               +     "; " +
                                 HOST_BASE_URL_PARAM +       "=" +  getHostBaseUrl()                                            +     "; " +
                                 "codebase" +                "=" +  getCodeBase().toExternalForm()                              +     "; " +
                                 "RP"       +                      ( (isReverseProxy()) ? "" : " NOT") +  " sensed"   );
        }
        catch ( Exception ignored )
        {

        }

        return result;
    }

    /**
     * Returns the explicit port if the URL has one. Otherwise it returns 80 for http and 443 for
     * https, -1 for other protocols, and 0 when the URL is null.
     */
    public static int getEffectivePort( URL url )
    {
        int                     port                                    =   0;

        try
        {
            // default port.
            //
            port = url.getPort();
            if ( port == -1  )
            {
                if ( true == url.getProtocol().equalsIgnoreCase("http"))
                {
                    port = 80;
                }
                else if ( true == url.getProtocol().equalsIgnoreCase("https"))
                {
                    port = 443;
                }
            }
        }
        catch ( Exception ignored )
        {

        }

        return port;
    }

    /**
     * <p>getParameter is an enhanced version of the Applet.getParameter method.
     *    The enhancement is that the instance of the applet can be set to null
     *    and property returned based on the specified default.</p>
     * Retrieves the applet parameter associated with the name.  The applet does
     * not need to be set.  If applet is not set, then default parameter is returned.
     */
    private String getParameter( String name, String defaultParameter )
    {
        // The default applies only when no applet is set. With an applet, its value replaces the
        // default even when that value is null.
        String      result  =   defaultParameter;

        try
        {
            if ( applet != null )
            {
                result = applet.getParameter( name );
            }
        }
        catch ( Exception ignored )
        {

        }

        return result;
    }

    /**
     * <p>Build URL returns a URL for a specified path regardless of whether
     *    the applet is hosted behind a reverse proxy.</p>
     *
     * @param       path                    path portion of the resource
     * @return      a host URL
     */
    public URL buildUrl( String path )
    {
        // Stays null when there is no code base, when its protocol is not http or https, or when
        // construction fails.
        URL                     url                         =   null;

        try
        {
            URL codebaseURL = getCodeBase();

            if ( null == codebaseURL )
            {
                log.debug("invalid code base URL");
            }
            else if ( true == codebaseURL.getProtocol().startsWith("http"))
            {
                // Clean up a passed path parameter ...
                //
                if ( null == path
                        ||
                    0 == path.trim().length() )
                {
                    // A null or blank path becomes "/" after the slash step below.
                    path = "";
                }

                // Make sure path begins with a slash
                //
                if ( false == path.startsWith("/"))
                {
                    // For example "chat" becomes "/chat". A path that already starts with "/" is
                    // left unchanged.
                    path = "/" + path;
                }

                // Build host URL from code base URL.
                //
                // (We're not considering reverse proxy at this point.)
                //
                url = new URL( codebaseURL.getProtocol(),
                                codebaseURL.getHost(),
                                    getEffectivePort(codebaseURL),
                                        path );
            }
            else
            {
                log.debug("unsupported protocol: " + codebaseURL.toExternalForm());
            }
        }
        catch ( Exception xEx )
        {
            log.error(xEx.getMessage(), xEx);
        }

        return url;
    }

    /**
     * <p>isReverseProxy returns true if code base and base host URLs represent
     *    reverse proxy scenario.  That is, target host and applet code base
     *    host are different.</p><p>The caller must influence the order in which servers
     *    are contacted.  Direct or through a reverse proxy.</p><p> The caller should
     *    consider the ProxyTryDirect parameter.</p>  
     *
     * @return  true if reverse proxy detected, false otherwise.
     */
    public boolean isReverseProxy()
    {
        // Becomes true only when the code base is http(s), HostBaseUrl parses as a URL, and the
        // two host names differ ignoring case. Protocol and port are not compared.
        boolean             reverseProxy                        =   false;
        try
        {
            // Code base host name
            //
            URL                 codebaseURL                     =   getCodeBase();
            if ( null == codebaseURL )
            {
                log.debug("invalid code base URL");
            }
            else if ( true == codebaseURL.getProtocol().startsWith("http"))
            {
                String          urlStr                          =   getHostBaseUrl();
                if (    ( null == urlStr )
                        ||
                        ( 0 == urlStr.trim().length() )  )
                {
                    log.debug(HOST_BASE_URL_PARAM + " applet parameter missing or empty");
                }
                else
                {
                    URL        baseURL = null;

                    try
                    {
                        // A malformed HostBaseUrl is swallowed here, leaves baseURL null, and is
                        // only logged below.
                        baseURL = new URL( urlStr );
                    }
                    catch ( Exception ignored )
                    {
                    }

                    // Compare host names
                    //
                    if ( null == baseURL )
                    {
                        log.debug("base URL invalid: " + urlStr);
                    }
                    else if ( false == codebaseURL.getHost().equalsIgnoreCase(baseURL.getHost()))
                    {
                        reverseProxy = true;
                    }
                }
            }
        }
        catch ( Exception xEx )
        {
            log.error(xEx.getMessage(), xEx);
        }

        return reverseProxy;
    }

    /**
     * Return's the applet code base url.
     *
     * @return      url of codebase, or null if not set
     */
    public URL getCodeBase()
    {
        // Null whenever the utility was built without an applet.
        URL                 base                                    =   null;
        try
        {
            if ( applet != null )
            {
                base = applet.getCodeBase();
            }
        }
        catch ( Exception xEx )
        {
            log.error(xEx.getMessage(), xEx);
        }
        return base;
    }

    /**
     * @return      value of HostBaseUrl parameter or null if not set
     */
    public String getHostBaseUrl()
    {
        return getParameter( HOST_BASE_URL_PARAM, null );
    }

    /**
     * @return      value of TryDirect parameter
     */
    public boolean isTryDirect()
    {
        // Only "true", ignoring case, yields true. A missing parameter or any other text yields
        // false.
        return Boolean.valueOf(
                        getParameter(PROXY_TRY_DIRECT_PARAM,"false")).booleanValue();
    }

    /**
     * @return      value of Detect parameter
     */
    public boolean isDetectEnabled()
    {
        return Boolean.valueOf(
                        getParameter(PROXY_DETECT_PARAM,"false")).booleanValue();
    }

    /**
     * <p>Constructs the utility, considering the owning applet for runtime configuration.</p>
     * @param       owner           owning applet
     */
    public AppletProxyUtil( Object owner )
    {
        // With a non-applet owner, every parameter falls back to its default and getCodeBase()
        // returns null.
        if ( owner instanceof java.applet.Applet )
        {
            applet = (Applet)owner;
        }
        else
        {
            log.debug("owner not instance of java.applet.Applet");
        }
    }

    // Static initialization
    //
    static
    {
        // This block must stay below the log field declaration. Otherwise that field's null
        // initializer would run afterwards and overwrite the logger.
        log = Diagnostic.getDiagnostic("STReverseProxyUtil");
    }
}
