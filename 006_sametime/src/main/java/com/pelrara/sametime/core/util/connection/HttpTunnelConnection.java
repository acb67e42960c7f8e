/*
 * Implements a minimal HTTP/1.0 client over a raw socket, behind the HttpURLConnection API.
 * Callers set headers, write a body into the buffered output stream and then call getInputStream.
 * That call connects if needed, sends the request through sendRequest and returns the socket's
 * stream positioned at the body. Request and response headers share one table. Because requestSent
 * is never cleared, each instance carries one request and one response.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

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

// Referenced classes of package com.pelrara.sametime.core.util.connection:
//            TunnelFactory, ConnectionOutputStream

class HttpTunnelConnection extends HttpURLConnection
{

    /**
     * Wraps the socket input; sendRequest reads the status line and headers from it, and
     * getInputStream hands it out for the body.
     */
    private DataInputStream responseStream;
    private boolean requestSent;
    private ConnectionOutputStream outputBuffer;
    /**
     * Request headers under their exact names, later also response headers under lower-cased
     * names.
     */
    private Hashtable requestHeaders;
    private String proxyHost;
    private int proxyPort;
    /**
     * Stays -1 until a status line is parsed; getInputStream accepts only 200.
     */
    private int responseCode;
    private TunnelFactory tunnelFactory;
    private Socket socket;

    public synchronized void connect()
        throws IOException
    {
        // With a proxy the socket goes to the proxy; otherwise it goes to the URL's host and port,
        // where -1 (no port in the URL) is replaced by the scheme default, 80 for http.
        String s = usingProxy() ? proxyHost : url.getHost();
        int i = usingProxy() ? proxyPort : (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        try
        {
            Debug.println(4, toString() + ".connect(): " + s + ":" + i);
            socket = createSocket(s, i);
            // A null socket from an overriding createSocket leaves the connection unconnected
            // without throwing.
            if(socket != null)
            {
                responseStream = new DataInputStream(socket.getInputStream());
                connected = socket != null;
            } else
            {
                connected = false;
            }
        }
        catch(Exception exception)
        {
            // IOExceptions pass through unchanged; any other failure is logged and reported as a
            // generic IOException.
            if(exception instanceof IOException)
            {
                throw (IOException)exception;
            } else
            {
                Debug.printException(3, null, exception);
                throw new IOException("Couldn't connect");
            }
        }
    }

    public void sendRequest(byte abyte0[], int i)
    {
        Debug.println(5, toString() + ".send()");
        // Only the first call sends anything; later ones, such as the call in getInputStream after
        // a flush, return at once.
        if(requestSent)
            return;
        responseCode = -1;
        try
        {
            Object obj = null;
            Object obj1 = null;
            if(!requestHeaders.containsKey("Host"))
                setRequestProperty("Host", url.getHost());
            // A body is sent only when output is enabled and non-empty, e.g. 12 buffered bytes
            // give POST with Content-Length: 12; otherwise GET is sent and the bytes are ignored.
            if(getDoOutput() && i > 0)
            {
                setRequestMethod("POST");
                setRequestProperty("Content-Length", "" + i);
            } else
            {
                setRequestMethod("GET");
            }
            if(!requestHeaders.containsKey("Content-Type"))
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintStream printstream = new PrintStream(socket.getOutputStream());
            // Through a proxy the request line carries the full URL; a direct request carries only
            // the path and query.
            printstream.print(getRequestMethod() + " " + (usingProxy() ? url.toExternalForm() : url.getFile()) + " HTTP/1.0\r\n");
            if(requestHeaders.size() > 0)
            {
                // Headers go out in Hashtable enumeration order, not in the order they were set.
                for(Enumeration enumeration = requestHeaders.keys(); enumeration.hasMoreElements();)
                {
                    String s = (String)enumeration.nextElement();
                    printstream.print(s + ": " + requestHeaders.get(s) + "\r\n");
                }

            }
            printstream.print("\r\n");
            if(getDoOutput() && i > 0)
                printstream.write(abyte0, 0, i);
            printstream.flush();
            // The request is marked sent before the reply is read, so a failed read never leads to
            // a resend.
            requestSent = true;
            String s1 = responseStream.readLine();
            if(s1.length() > 0)
            {
                // For HTTP/1.0 200 OK the version is skipped, 200 becomes responseCode, and only
                // the first word of the reason, OK, is kept.
                StringTokenizer stringtokenizer = new StringTokenizer(s1);
                stringtokenizer.nextElement();
                responseCode = Integer.parseInt((String)stringtokenizer.nextElement());
                // This is caught below, but responseCode keeps the value, so getInputStream can
                // still reject it.
                if(responseCode != 200)
                    throw new IOException("Invalid HTTP Response = " + responseCode);
                responseMessage = (String)stringtokenizer.nextElement();

                // Response headers are kept under lower-case names
                String s3;
                // Reading stops at the blank line, leaving the stream at the first body byte.
                while((s3 = responseStream.readLine()) != null) 
                {
                    if(s3.length() == 0)
                        break;
                    int k;
                    if((k = s3.indexOf(":")) != -1)
                    {
                        // Lines without a colon are skipped; for Content-Length: 5 the key
                        // content-length maps to 5.
                        String s2 = s3.substring(0, k).trim();
                        String s4 = "";
                        if(k < s3.length())
                            s4 = s3.substring(k + 1).trim();
                        requestHeaders.put(s2.toLowerCase(), s4);
                    }
                }
            }
        }
        catch(Exception exception)
        {
            // Failures are only logged; callers learn of them through responseCode.
            Debug.printException(3, null, exception);
        }
    }

    /**
     * Indexed header access is not supported; lookups by name go through getHeaderField(String).
     */
    public String getHeaderFieldKey(int i)
    {
        return null;
    }

    public String getHeaderField(int i)
    {
        return null;
    }

    public String getHeaderField(String s)
    {
        // The name is lower-cased to match how response headers are stored, so the lookup ignores
        // case.
        return (String)requestHeaders.get(s.toLowerCase());
    }

    /**
     * Assigns the method directly instead of using HttpURLConnection's version, which rejects
     * changes once connected; sendRequest calls this after connect.
     */
    public void setRequestMethod(String s)
    {
        method = s;
    }

    public void disconnect()
    {
        Debug.println(4, toString() + ".disconnect()");
        try
        {
            if(!connected)
            {
                return;
            } else
            {
                socket.close();
                return;
            }
        }
        catch(Exception exception)
        {
            Debug.printException(3, null, exception);
        }
    }

    public synchronized OutputStream getOutputStream()
        throws IOException
    {
        // Nothing is sent here: bytes written to the returned buffer go out only when it is
        // flushed, by the caller or by getInputStream.
        if(!getDoOutput())
            throw new IOException("output not requested");
        if(!connected)
            connect();
        return connected ? outputBuffer : null;
    }

    public int getResponseCode()
        throws IOException
    {
        return responseCode;
    }

    /**
     * A proxy counts as in use unless it names the URL's own host and port; a URL without a port
     * reports -1, so a proxy on that host at port 80 is still used.
     */
    public boolean usingProxy()
    {
        return proxyHost != null && (!proxyHost.equals(url.getHost()) || proxyPort != url.getPort());
    }

    public HttpTunnelConnection(URL url1, String s, int i, TunnelFactory tunnelfactory)
    {
        super(url1);
        socket = null;
        outputBuffer = null;
        requestHeaders = null;
        proxyHost = null;
        proxyPort = 0;
        requestSent = false;
        responseStream = null;
        tunnelFactory = null;
        responseCode = -1;
        proxyHost = s;
        proxyPort = i;
        // The buffer is bound to this connection so its flush calls sendRequest here.
        outputBuffer = new ConnectionOutputStream(this);
        requestHeaders = new Hashtable();
        tunnelFactory = tunnelfactory;
    }

    public synchronized InputStream getInputStream()
        throws IOException
    {
        if(!getDoInput())
            throw new IOException("input not requested");
        if(!connected)
            connect();
        // Flushing sends the buffered body as the request, even an empty one, which makes the
        // following sendRequest a no-op; without output enabled, that call sends a GET.
        if(getDoOutput())
            outputBuffer.flush();
        byte abyte0[] = new byte[1];
        sendRequest(abyte0, 0);
        // A reply that failed to parse leaves responseCode at -1, which is rejected here as well.
        if(responseCode != 200)
            throw new IOException("Invalid HTTP Response = " + responseCode);
        return responseStream;
    }

    /**
     * On a SecurityException it logs and calls the same constructor once more, letting a second
     * failure propagate; connect treats a null result as not connected.
     */
    protected Socket createSocket(String s, int i)
        throws IOException
    {
        try
        {
            return new Socket(s, i);
        }
        catch(SecurityException securityexception)
        {
            Debug.println(4, "Failed to create a socket. Trying to get privilage");
        }
        return new Socket(s, i);
    }

    public void setRequestProperty(String s, String s1)
    {
        // Names are stored as given and compared case-sensitively, so Content-Type and
        // content-type are separate entries.
        requestHeaders.put(s, s1);
    }
}
