package com.pelrara.sametime.core.util;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*
 * This class uses a couple of tricks to find and load resources. It has extra
 * methods for enabling security capabilities in Netscape. To use this class
 * the application just needs to use this as the service to get various kinds
 * of resources.
 */

public class LoaderHelpers
{
    /**
     * Resolves resourceName under dir, then loads it from the classpath when baseUrl is null,
     * otherwise from baseUrl. For example, dir "images" and name "a.gif" give "images/a.gif", and
     * the classpath lookup uses "/images/a.gif". A missing classpath resource throws IOException;
     * null is never returned.
     */
    public static InputStream getResourceAsStream(String baseUrl,String dir, String resourceName) throws IOException,MalformedURLException 
    {
        InputStream istream = null;

        // dir is not checked for a trailing slash, so dir "images/" and name "a.gif" give
        // "images//a.gif".
        if(dir != null) 
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(dir);
            buffer.append("/");
            buffer.append(resourceName);
            resourceName = buffer.toString();
        }

        if (baseUrl == null) 
        {
            StringBuffer buffer = new StringBuffer();
            // The leading slash makes Class.getResourceAsStream resolve from the classpath root
            // instead of this class's package.
            buffer.append("/");
            buffer.append(resourceName);
            resourceName = buffer.toString();

            istream = LoaderHelpers.class.getResourceAsStream (resourceName);
            if (istream == null) 
            {
                buffer = new StringBuffer();
                buffer.append("Resource not found: ");
                buffer.append(resourceName);
                throw new IOException(buffer.toString());
            }
        } 
        else
        {
            // No slash is added on this path; baseUrl and the name are joined as they are.
            istream = openUrlStream(baseUrl, resourceName);
		}

        return istream;
    }

    /**
     * Opens an InputStream to a URL, first trying to enable the Netscape
     * privileges.
     */
    static InputStream openUrlStream(String baseUrl,String resourceName) throws IOException,MalformedURLException 
    {
        URL url = null;
        URLConnection con = null;
        InputStream istream = null;

        try 
        {
            // The class is looked up by reflection so this code runs on VMs without it.
            // ClassNotFoundException is ignored because there is nothing to enable there; other
            // failures are only logged, and the URL is opened anyway.
            Class m = Class.forName("netscape.security.PrivilegeManager");
            Object o = m.newInstance();

            Class paramTypes[] = new Class[1];
           
            paramTypes[0] = String.class;
                 
            Method method = m.getMethod("enablePrivilege",paramTypes);

            Object arglist[] = new Object[1];
            arglist[0] = new String("30Capabilities");
            // The class object is passed as the receiver, and reflection ignores the receiver for
            // a static method.
            method.invoke(m, arglist);
        } 
        catch (ClassNotFoundException x) { }
        catch (Exception x)
        {
            Debug.println(x.toString());
        }

        // An empty resourceName or baseUrl throws StringIndexOutOfBoundsException here.
        if ((resourceName.charAt(0) == '/') && (baseUrl.charAt(0) == '/'))
        {
            resourceName = resourceName.substring(1);
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(baseUrl);
        buffer.append(resourceName);

        url = new URL(buffer.toString());
        con = url.openConnection();
        // Lets the connection prompt the user, for example for authentication.
        con.setAllowUserInteraction(true);
        istream = con.getInputStream();
        // The stream is returned open, and closing it is left to the caller.
        return istream;
    }
}
