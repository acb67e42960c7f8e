/*
 * Sends each message on a new thread and reports the reply body, or a failure, to a listener.
 * sendMessage stores the message in m_message and starts a thread that runs run. run calls post
 * and then clears m_thread under the same lock that isAvailable uses, so the connection shows as
 * free before the listener is called. destroy sets a volatile flag that run checks after post, so
 * a reply that arrives after destroy is dropped. The headers stored in the Hashtable are copied
 * onto every new URL connection that post opens.
 */
package com.pelrara.sametime.stlinks.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One request at a time to the links server: sendMessage posts the message on a thread of its own
 * and hands the body of the reply, or the failure, to the listener. The request goes to
 * serverUrl/CommunityCBR/CC.(service type in hex).(login id)/ over an STHttpURLConnection or over
 * the JVM's own URL connection.
 */
public class HttpConnection implements Runnable
{
    private static final String POLLING_URL_FILE = "/CommunityCBR/CC.";

    private HttpConnectionListener m_listener;
    private String m_serverUrl;
    private int m_svcType;
    private String m_saLoginId;
    private boolean m_useSTURLConnection;
    /**
     * Extra request headers. They are applied after the fixed Content-Type, so a "Content-Type"
     * key here replaces it.
     */
    private Hashtable m_requestProperties = new Hashtable();
    private byte m_message[];
    private Thread m_thread = null;
    private volatile boolean m_destroyed = false;
    /**
     * Stays -1 when a request fails before a status is read, because post resets it first.
     */
    private int m_responseCode = -1;

    public HttpConnection(HttpConnectionListener listener, String serverUrl, int svcType, String saLoginId, boolean useSTURLConnection)
    {
        m_listener = listener;
        m_serverUrl = serverUrl;
        m_svcType = svcType;
        m_saLoginId = saLoginId;
        m_useSTURLConnection = useSTURLConnection;
    }

    /**
     * m_message is read by the new thread in run. A non-null m_thread marks the connection busy
     * until run clears it.
     */
    public synchronized void sendMessage(byte message[])
    {
        m_message = message;
        m_thread = new Thread(this, "HttpConnection");
        m_thread.start();
    }

    // Free once the last request has been answered or has failed
    public synchronized boolean isAvailable()
    {
        return m_thread == null && !m_destroyed;
    }

    public void run()
    {
        byte reply[] = null;
        try
        {
            reply = post(m_message);
        }
        catch(IOException e)
        {
            com.pelrara.sametime.core.util.Debug.println(3, toString() + ": " + e);
        }
        synchronized(this)
        {
            m_thread = null;
        }
        // This check comes after m_thread is cleared, so a destroyed connection still leaves its
        // busy state even though no callback is made.
        if(m_destroyed)
            return;
        if(reply != null)
            m_listener.responseReceived(reply, this);
        else
            m_listener.connectionFailed(this);
    }

    private byte[] post(byte message[]) throws IOException
    {
        m_responseCode = -1;
        URL url = new URL(m_serverUrl + POLLING_URL_FILE + Integer.toHexString(m_svcType) + '.'
                          + URLEncoder.encode(m_saLoginId, "UTF-8").replace("+", "%20") + '/');
        HttpURLConnection connection = m_useSTURLConnection ? new STHttpURLConnection(url) : (HttpURLConnection)url.openConnection();
        try
        {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            for(Enumeration e = m_requestProperties.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                connection.setRequestProperty(key, (String)m_requestProperties.get(key));
            }
            OutputStream out = connection.getOutputStream();
            out.write(message);
            out.flush();
            out.close();
            m_responseCode = connection.getResponseCode();
            // Any other status, such as 302 or 404, becomes an IOException, which run reports
            // through connectionFailed.
            if(m_responseCode != 200)
                throw new IOException("HTTP response " + m_responseCode);
            InputStream in = connection.getInputStream();
            String length = connection.getHeaderField("Content-Length");
            // When Content-Length is present, exactly that many bytes are read, and readFully
            // throws EOFException if the stream ends early. Otherwise the body is read in chunks
            // until read returns 0 or -1.
            if(length != null)
            {
                byte body[] = new byte[Integer.parseInt(length.trim())];
                new DataInputStream(in).readFully(body);
                return body;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte buffer[] = new byte[4096];
            for(int n; (n = in.read(buffer)) > 0;)
                body.write(buffer, 0, n);
            return body.toByteArray();
        }
        finally
        {
            // Runs on success and on every exception, so each request releases its connection.
            connection.disconnect();
        }
    }

    public void setRequestProperoty(String key, String value)
    {
        m_requestProperties.put(key, value);
    }

    public void removeRequestProperoty(String key)
    {
        m_requestProperties.remove(key);
    }

    public void setSALoginId(String saLoginId)
    {
        m_saLoginId = saLoginId;
    }

    public void setHttpConnectionListener(HttpConnectionListener listener)
    {
        m_listener = listener;
    }

    public boolean isUsingSTURLConnection()
    {
        return m_useSTURLConnection;
    }

    public int getResponseCode()
    {
        return m_responseCode;
    }

    // A destroyed connection tells its listener nothing more
    public void destroy()
    {
        // Takes no lock. The flag is volatile, so run sees it when it checks after post finishes.
        m_destroyed = true;
    }

    public String toString()
    {
        return "HttpConnection[" + m_serverUrl + (m_useSTURLConnection ? ", STHttpURLConnection]" : "]");
    }
}
