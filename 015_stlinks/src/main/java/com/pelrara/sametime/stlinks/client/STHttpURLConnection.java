/*
 * Provides a minimal HttpURLConnection over a plain socket that sends one HTTP/1.0 request and
 * parses the response status and headers itself. Body bytes are buffered in an STHttpURLOutput;
 * flushing it, or calling getInputStream, runs send, which writes the whole request at most once.
 * The socket input stream, positioned after the response headers, is then returned as the body.
 * Request and response headers share one table, with response names stored in lower case. Errors
 * in send are kept and rethrown by getInputStream. The expected order is: set doOutput and
 * properties, write the body, then read.
 */
package com.pelrara.sametime.stlinks.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class STHttpURLConnection extends HttpURLConnection
{

    public STHttpURLConnection(URL url)
    {
        super(url);
        m_connection = null;
        m_outputBuffer = null;
        m_headers = null;
        m_outputFlushed = false;
        m_inputStream = null;
        m_outputBuffer = new STHttpURLOutput(this);
        m_headers = new Hashtable();
    }

    /**
     * A URL without a port uses 80. Non-IO exceptions are logged and rethrown as IOException.
     */
    public synchronized void connect()
        throws IOException
    {
        String host = super.url.getHost();
        int port = super.url.getPort();
        if(port == -1)
            port = 80;
        try
        {
            com.pelrara.sametime.core.util.Debug.println(4, (new StringBuffer()).append(toString()).append(".connect(): ").append(host).append(":").append(port).toString());
            m_connection = new Socket(host, port);
            if(m_connection != null)
            {
                m_inputStream = new DataInputStream(m_connection.getInputStream());
                super.connected = m_connection != null;
            } else
            {
                super.connected = false;
            }
        }
        catch(Exception exception)
        {
            if(exception instanceof IOException)
                throw (IOException)exception;
            com.pelrara.sametime.core.util.Debug.printException(3, null, exception);
            throw new IOException("Couldn't connect");
        }
    }

    public void disconnect()
    {
        com.pelrara.sametime.core.util.Debug.println(4, (new StringBuffer()).append(toString()).append(".disconnect()").toString());
        try
        {
            if(super.connected)
                m_connection.close();
        }
        catch(Exception exception)
        {
            com.pelrara.sametime.core.util.Debug.printException(3, null, exception);
        }
    }

    /**
     * Flushing sends the buffered body first. The follow-up send then returns at once because
     * m_outputFlushed is set; without output it sends a bodyless GET, and its length of 0 means
     * the dummy byte is never written.
     */
    public synchronized InputStream getInputStream()
        throws IOException
    {
        if(!getDoInput())
            throw new IOException("input not requested");
        if(!super.connected)
            connect();
        if(getDoOutput())
            m_outputBuffer.flush();
        send(new byte[1], 0);
        if(m_responseError != null)
            throw m_responseError instanceof IOException ? (IOException)m_responseError : new IOException("Invalid HTTP Response");
        return m_inputStream;
    }

    public synchronized OutputStream getOutputStream()
        throws IOException
    {
        if(!getDoOutput())
            throw new IOException("output not requested");
        if(!super.connected)
            connect();
        // Bytes written here stay in memory until flush or getInputStream.
        return super.connected ? m_outputBuffer : null;
    }

    /**
     * Runs at most once per object: m_outputFlushed is set after the request is written, so later
     * calls do nothing even if reading the response failed.
     */
    public void send(byte data[], int length)
    {
        com.pelrara.sametime.core.util.Debug.println(5, (new StringBuffer()).append(toString()).append(".send()").toString());
        if(m_outputFlushed)
            return;
        try
        {
            if(!m_headers.containsKey("Host"))
                setRequestProperty("Host", super.url.getHost());
            if(getDoOutput() && length > 0)
            {
                // POST with Content-Length is used only when output is enabled and there is at
                // least one body byte; otherwise the request is a GET.
                setRequestMethod("POST");
                setRequestProperty("Content-Length", (new StringBuffer()).append("").append(length).toString());
            } else
            {
                setRequestMethod("GET");
            }
            if(!m_headers.containsKey("Content-Type"))
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintStream printstream = new PrintStream(m_connection.getOutputStream());
            // usingProxy is false, so the request line carries only path and query; for example,
            // "GET /x?a=1 HTTP/1.0".
            printstream.print((new StringBuffer()).append(getRequestMethod()).append(" ").append(usingProxy() ? super.url.toExternalForm() : super.url.getFile()).append(" HTTP/1.0\r\n").toString());
            if(m_headers.size() > 0)
            {
                // Headers are written in Hashtable enumeration order, which is not the insertion
                // order.
                for(Enumeration enumeration = m_headers.keys(); enumeration.hasMoreElements();)
                {
                    String headerName = (String)enumeration.nextElement();
                    printstream.print((new StringBuffer()).append(headerName).append(": ").append(m_headers.get(headerName)).append("\r\n").toString());
                }

            }
            printstream.print("\r\n");
            if(getDoOutput() && length > 0)
                printstream.write(data, 0, length);
            printstream.flush();
            m_outputFlushed = true;
            String statusLine = m_inputStream.readLine();
            if(statusLine == null || statusLine.length() == 0)
                throw new IOException("Empty HTTP Response");
            if(statusLine.length() > 0)
            {
                // For "HTTP/1.0 200 OK", the second token gives code 200. Only the third token is
                // kept as the message, so a multi-word reason keeps its first word. Any code other
                // than 200, or a code that is not a number, ends up stored in m_responseError.
                StringTokenizer stringtokenizer = new StringTokenizer(statusLine);
                stringtokenizer.nextElement();
                super.responseCode = Integer.parseInt((String)stringtokenizer.nextElement());
                if(super.responseCode != 200)
                    throw new IOException((new StringBuffer()).append("Invalid HTTP Response = ").append(super.responseCode).toString());
                super.responseMessage = (String)stringtokenizer.nextElement();
                // Response headers are stored with lower-case names
                String line;
                while(null != (line = m_inputStream.readLine()) && line.length() != 0) 
                {
                    // Lines without a colon are skipped. Values are trimmed, and names are
                    // lower-cased, which can replace a request header that has the same lower-case
                    // name.
                    int colon = line.indexOf(":");
                    if(colon != -1)
                    {
                        String name = line.substring(0, colon).trim();
                        String value = "";
                        if(colon < line.length())
                            value = line.substring(colon + 1).trim();
                        m_headers.put(name.toLowerCase(), value);
                    }
                }
            }
        }
        catch(Exception exception)
        {
            com.pelrara.sametime.core.util.Debug.printException(3, null, exception);
            m_responseError = exception;
        }
    }

    public boolean usingProxy()
    {
        return false;
    }

    /**
     * Stores directly into the local table that send writes, not into the base class's property
     * store.
     */
    public void setRequestProperty(String key, String value)
    {
        m_headers.put(key, value);
    }

    public void setRequestMethod(String requestMethod)
    {
        // Assigns the inherited field directly, without the base class's method validation.
        method = requestMethod;
    }

    public String getHeaderField(String name)
    {
        // The lookup lower-cases the name to match how response headers are stored.
        return (String)m_headers.get(name.toLowerCase());
    }

    /**
     * Indexed header access is not provided; callers that enumerate by index see no headers.
     */
    public String getHeaderField(int i)
    {
        return null;
    }

    public String getHeaderFieldKey(int i)
    {
        return null;
    }

    private Socket m_connection;
    private STHttpURLOutput m_outputBuffer;
    private Hashtable m_headers;
    private boolean m_outputFlushed;
    private DataInputStream m_inputStream;
    private Exception m_responseError;
}
