/*
 * Reads proxy-related settings for an applet owner and builds URLs that point through a reverse
 * proxy. Whether a reverse proxy is in use comes from ProxyManager, while parameters and the
 * codebase come from the wrapped applet. That applet stays null when the owner is not an Applet,
 * so those reads fall back to defaults or null.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.applet.Applet;
import java.net.URL;

public class STReverseProxyUtil {
    public final static String PARAM_PROXY_DETECT = new String("ProxyDetect");
    public final static String PARAM_PROXY_TRY_DIRECT = new String("ProxyTryDirect");
    private static STDiagnostics diagnostics = null;
    public final static String PARAM_HOST_BASE_URL = new String("HostBaseUrl");

    static
    {
        diagnostics = STDiagnostics.createDiagnostics("STReverseProxyUtil");
    }

    private Applet applet = null;

    public STReverseProxyUtil(Object appletObj)
    {
        if (appletObj instanceof Applet)
        {
            applet = (Applet) appletObj;
        }
        else
        {
            diagnostics.warningOutput("owner not instance of java.applet.Applet");
        }
    }

    public boolean getDetectProxy()
    {
        return ProxyManager.isUsingReverseProxy();
    }

    /**
     * Parses with Boolean semantics, so only "true" in any case gives true. When an applet is
     * present but lacks the parameter, getParameter returns null, which also gives false.
     */
    public boolean getTryDirect()
    {
        return (new Boolean(safeGetParameter(PARAM_PROXY_TRY_DIRECT,
            "false"))).booleanValue();
    }

    public String getHostBaseUrl()
    {
        return safeGetParameter(PARAM_HOST_BASE_URL, null);
    }

    public URL getCodeBase()
    {
        URL returnVal = null;
        try
        {
            if (applet != null)
            {
                returnVal = applet.getCodeBase();
            }
        }
        catch (Exception e)
        {
            diagnostics.exceptionOutput(e.getMessage(), e);
        }
        return returnVal;
    }

    public boolean proxySensed()
    {
        return ProxyManager.isUsingReverseProxy();
    }

    public URL createHostUrlFromCodebase(String destinationPage)
    {
        URL returnVal = null;

        if (ProxyManager.isUsingReverseProxy())
        {
            URL u = ProxyManager.getProxyManager().getReverseProxyUrl();
			try
            {
				// Builds a URL from the proxy URL with an explicit port, dropping its query and
				// reference parts, and resolves the destination page (if any) against it.
				returnVal = new URL(new URL(
                                u.getProtocol(), 
                                u.getHost(), getDefaultPort(u), u.getPath()), (destinationPage != null) ? destinationPage : "");

			}
			catch (Exception e)
            {
				e.printStackTrace();			
			}
        }

        return returnVal; 
    }

    /**
     * The default applies only when there is no applet or the lookup throws; otherwise the
     * applet's answer, possibly null, is returned.
     */
    private String safeGetParameter(String param, String defaultVal)
    {
        String returnVal = defaultVal;
        try
        {
            if (applet != null)
            {
                returnVal = applet.getParameter(param);
            }
        }
        catch (Exception e)
        {}
        return returnVal;
    }

    /**
     * An explicit port is kept. A missing one (-1) becomes 80 for http or 443 for https and stays
     * -1 for other protocols, and any exception, such as a null URL, yields 0.
     */
    public static int getDefaultPort(URL url) {
		int returnPort = 0;
		try {
			returnPort = url.getPort();
			if (returnPort == -1) {
				if (url.getProtocol().equalsIgnoreCase("http")) {
					returnPort = 80;
				} else if (url.getProtocol().equalsIgnoreCase("https")) {
					returnPort = 443;
				}
			}
		} catch (Exception e) {}
		return returnPort;
	}

    public String toString()
    {
        String retString = new String();
        try
        {
            // If the codebase is null the toExternalForm call throws, and the empty string is
            // returned instead of a partial summary.
            retString =
                PARAM_PROXY_DETECT + "=" + getDetectProxy() + "; " +
                PARAM_PROXY_TRY_DIRECT + "=" + getTryDirect() + "; " +
                PARAM_HOST_BASE_URL + "=" + getHostBaseUrl() + "; " +
                "codebase=" + getCodeBase().toExternalForm() + "; " + 
                "RP" + ((proxySensed()) ? "" : " NOT") + " sensed";
        }
        catch (Exception e)
        {}
        return retString;
    }
}
