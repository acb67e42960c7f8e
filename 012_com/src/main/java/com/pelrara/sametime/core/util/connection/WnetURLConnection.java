package com.pelrara.sametime.core.util.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *  This is a URLConnection with Windows configuration awareness.
 */
public class WnetURLConnection extends HttpURLConnection
{

	/**
	 *  The Windows Network Library being loaded.
	 */
	static final String WNET_LIB_NAME = "sturlcon10";

	// Contains the data to be sent to the server (if applicable)
	private ByteArrayOutputStream m_outputBuffer = new ByteArrayOutputStream();
	// A Hashtable of keys and values to be sent in the request headers
	private Hashtable m_headers = new Hashtable();

	// Proxy host and HTTP authentication credentials
	private String m_proxyHost, m_httpUsername, m_httpPass;
	// The proxy port to send the request to
	private int m_proxyPort;
	// Read the proxy settings from the registry
	private boolean m_useIESettings;
	// Credentials for authenticating with proxies
	private String m_proxyUserName, m_proxyPass;

	/**
	 * This field is never read or written after initialization.
	 */
	private boolean m_outputFlushed = false;

	// The InputStream containing the result of this connection.
	private ByteArrayInputStream m_inputStream = null;

	// The HTTP response code, -1 if not known.
	private volatile int m_responseCode = -1;

	// The length of the input stream
	private int m_contentLength = -1;

	// Indicates whether the dll is loaded yet
	private static boolean c_libLoaded = false;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

	/**
	 *  Creates a new instance of WnetURLConnection. The new instance takes the proxy settings from the 
	 *  Internet Explorer settings in the registry.
	 */
	public WnetURLConnection(URL url)
	{
		super(url);
		m_useIESettings = true;
	}

	/**
	 *  Creates a new instance of WnetURLConnection with the given proxy settings.
	 *
	 *  @param url 	The URL to be used by the HttpURLConnection superclass.
	 *  @param httpUsername 	The username to use for authentication with the HTTP server. If no authentication is required
	 * 			then pass in <code>null</code> here and for the <code>proxyUserName</code>.
	 *  @param httpPass 	The password to use for authentication with the HTTP server. If no authentication is required
	 * 			then pass in <code>null</code> here and for <code>proxyPass</code>.
	 *  @param proxyHost 	The host or IP address of the HTTP proxy server. If no proxy is to be used, specify <code>null</code>
	 *			here.
	 *
	 *  @param proxyPort 	The port to use when using the proxy server.
	 *  @param useIESettings 	If <code>true</code>, use the proxy settings from the Internet Explorer proxy settings.
	 *
	 *  @param proxyUserName 	The username to use for authentication with the proxy server if 
	 * 			required.
	 *  @param proxyPass 	The password to use for authentication with the proxy server.
	 */
	public WnetURLConnection(URL url, String httpUsername, String httpPass, String proxyHost, int proxyPort, boolean useIESettings, String proxyUserName, String proxyPass)
	{
		super(url);
		m_httpUsername = httpUsername;
		m_httpPass = httpPass;
		m_proxyHost = proxyHost;
		m_proxyPort = proxyPort;
		m_useIESettings = useIESettings;
		// Null credentials become empty strings because the native call expects non-null strings.
		// connect() normalizes the other fields the same way.
		m_proxyUserName = (proxyUserName == null) ? "" : proxyUserName;
		m_proxyPass = (proxyPass == null) ? "" : proxyPass;
	}

	/**
	 *  Opens the connection to the specified URL.
	 *
	 *  @exception 	IOException 	if an I/O error occurs during this operation.
	 */
	public void connect() throws java.io.IOException
	{
		if(connected)
			return;
		// connected is set before the native call, so a failed connect cannot be retried on this
		// instance. After that, getOutputStream refuses any further writes.
		connected = true;

		// Load the Windows library.
		if(!c_libLoaded)
		{
			// If loading fails, c_libLoaded stays false and connected stays true, so this instance
			// is unusable.
			System.loadLibrary(WNET_LIB_NAME); // could throw UnsatisfiedLinkError
			c_libLoaded = true;
		}

		// If we're sending data, use the POST method
		if(this.getDoOutput())
		{
			// Any output request forces POST, even if a different method was set earlier.
			method = "POST";
		}
		else if(this.method == null)
		{
			// Make sure the method is set correctly
			method = "GET";
		}
		// Convert the output buffer array to the type needed by the native method
		byte[] requestBody = m_outputBuffer.toByteArray();

		boolean showAuthDialog = this.getAllowUserInteraction();

		boolean isSecure = url.getProtocol().equalsIgnoreCase("https");

		// Get the port in use
		int portInUse = (isSecure) ? 443 : 80;
		int intPort = url.getPort();
		if(intPort != -1)
			portInUse = intPort; // Override if there was an explicit port in the URL

		// Get the request headers in one string
		String reqHeaderStr = makeReqHeaderString();

		// Convert null values to what the native call needs
		if(m_httpUsername == null)
			m_httpUsername = "";
		if(m_httpPass == null)
			m_httpPass = "";
		if(m_proxyHost == null)
			m_proxyHost = "";
		if(m_proxyUserName == null)
			m_proxyUserName = "";
		if(m_proxyPass == null)
			m_proxyPass = "";
		if(reqHeaderStr == null)
			reqHeaderStr = "";

		// Passwords are logged only as a null check, and after the normalization above that check
		// always prints false.
		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.finest(
					"WnetURLConnection about to invoke JNI getHttpWithAuth with the following parameters:\r\n\r\n" +
					"server = " + this.url.getHost() +
					"\r\n" +
					"port = " + portInUse +
					"\r\n" +
					"filename = " + url.getFile() +
					"\r\n" +
					"method = " + method +
					"\r\n" +
					"m_httpUsername = " + m_httpUsername +
					"\r\n" +
					"Is m_httpPass null? = " + (m_httpPass == null) +
					"\r\n" +
					"m_proxyHost = " + m_proxyHost +
					"\r\n" +
					"m_proxyPort = " + m_proxyPort +
					"\r\n" +
					"m_useIESettings = " + m_useIESettings +
					"\r\n" +
					"m_proxyUserName = " + m_proxyUserName +
					"\r\n" +
					"Is m_proxyPass null? = " + (m_proxyPass == null) +
					"\r\n" +
					"showAuthDialog = " + showAuthDialog +
					"\r\n" +
					"dataToSend = " + requestBody +
					"\r\n" +
					"secure = " + isSecure +
					"\r\n" +
					"reqHeaders = " + reqHeaderStr
					);
		}
		//
		// Execute the native routine that makes the connection.
		// If it returns null, there's an error.
		//
		byte[] result = getHttpWithAuth(
				this.url.getHost(),
				portInUse,
				url.getFile(),
				method,
				m_httpUsername,
				m_httpPass,
				m_proxyHost,
				m_proxyPort,
				m_useIESettings,
				m_proxyUserName,
				m_proxyPass,
				showAuthDialog,
				requestBody,
				isSecure,
				reqHeaderStr);
		// If connection failed
		if(result == null)
		{
			// m_responseCode is never assigned in this class, so the message shows -1 unless the
			// native code sets it.
			throw new IOException("Can't get " + url + ", status = " + m_responseCode);
		}
		// Store the length of the response
		m_contentLength = result.length;
		// Create the input stream to return for this connection
		m_inputStream = new ByteArrayInputStream(result);
	}

	public void disconnect()
	{
	}

	/**
	 *  Returns a Content stream for reading.
	 *
	 *  @return The input stream for the response from this URL.
	 *
	 *  @exception 	IOException 	if <code>setDoInput()</code> has been set to <code>false</code>.
	 */
	public InputStream getInputStream() throws java.io.IOException
	{
		if(!this.getDoInput())
		{
			throw new IOException("input not requested");
		}
		if(!connected)
		{
			this.connect();
		}
		// This is null if connect() has not completed successfully.
		return m_inputStream;
	}

	/**
	 *  Returns an Output stream for writing.
	 *
	 *  @return The output stream to write to.
	 *
	 *  @exception 	IOException 	if <code>setDoOutput(false)</code> has been called.
	 */
	public OutputStream getOutputStream() throws java.io.IOException
	{
		if(!this.getDoOutput())
		{
			throw new IOException("output not requested");
		}
		// Writing is only possible before connect(), because the buffer is sent in a single native
		// call.
		if(connected)
		{
			throw new IOException("Can't write to server after connection");
		}
		return m_outputBuffer;
	}

	/**
	 *  Determines whether a proxy is being used for this connection.
	 *
	 *  @return <code>true</code> if we are using a proxy, <code>false</code> if not.
	 */
	public boolean usingProxy()
	{
		// With the constructor that takes only a URL, m_proxyHost is null until connect() changes
		// it to "", so the result changes after connect.
		if(m_proxyHost == null)
			return false;

		return !(m_proxyHost.equals(url.getHost())) || !(m_proxyPort == url.getPort());
	}

	/**
	 *  Sets a header field to the specified value.
	 *
	 *  @param key 	The header key (ie. "User-Agent").
	 *  @param value 	The header value (ie. "My iButton Browser/1.0").
	 */
	public void setRequestProperty(String key, String value)
	{
		// Keys are stored as given, with no case folding, and a repeated key replaces the earlier
		// value.
		m_headers.put(key, value);
	}

	/**
	 *  Looks up the given name, ignoring case, in the stored request header fields.
	 *
	 *  @param name 	The name of a request header field.
	 *
	 *  @return The value of the specified request header field, or <code>null</code>.
	 */
	public String getRequestProperty(String name)
	{
		// Stored keys keep their case, so they are compared with the name ignoring case.
		Enumeration e = m_headers.keys();
		while(e.hasMoreElements())
		{
			String key = (String )e.nextElement();
			if(key.equalsIgnoreCase(name))
				return (String )m_headers.get(key);
		}
		return null;
	}

	/**
	 *  Not supported.
	 *
	 *  @param name 	An integer representing the field to return.
	 *
	 *  @return Always <code>null</code>.
	 */
	public String getHeaderField(int name)
	{
		return null;
	}

	/**
	 *  Not supported.
	 *
	 *  @param parm 	The n<sup>th</sup> key value.
	 *
	 *  @return Always <code>null</code>.
	 */
	public String getHeaderFieldKey(int parm)
	{
		// not implemented for now
		return null;
	}

	/**
	 *  Returns the length of the received response, or -1 if no response has been received.
	 *
	 *  @return The length of the response.
	 */
	public int getContentLength()
	{
		return m_contentLength;
	}

	/**
	 *  Gets the status code from an HTTP response message. For example, in the 
	 *  following status line, the code is 200(ok): <pre>HTTP/1.0 200 ok</pre> 
	 *
	 *  @return The status code from an HTTP response message, or -1 if it is not known.
	 */
	public int getResponseCode() throws java.io.IOException
	{
		// getResponseCode triggers the request when it has not been sent yet.
		if(!connected)
			this.connect();
		return m_responseCode;
	}

	/**
	 *  A utility method that builds up a chunk of text to be added to the header of 
	 *  an HTTP request to represent all the extra request properties.
	 *
	 *  @return A string representation of all the extra request properties.
	 */
	private String makeReqHeaderString()
	{
		// Returning null here is turned into "" by connect() before the native call.
		if(m_headers == null || m_headers.size() == 0)
		{
			return null;
		}

		StringBuffer result = new StringBuffer();

		Enumeration e = this.m_headers.keys();

		String key, value;

		while(e.hasMoreElements())
		{
			// Get the current header and value
			key = (String )e.nextElement();
			value = (String )m_headers.get(key);
			// Append the new key: value line to the string buffer
			result.append(key);
			result.append(": ");
			result.append(value);
			result.append("\r\n");
		}

		return result.toString();
	}

	/**
	 *  Connects to the web server with the given parameters, using the method specified for authentication.
	 *
	 *  @param server 	The IP address or name of the server we're connecting to.
	 *  @param port 	The port on the server to connect to.
	 *  @param filename 	The URL to get (ie. "/index.html")
	 *  @param method 	The method to use for making the connection- "GET" or "POST".
	 *  @param httpUsername 	The username to supply for authentication if necessary
	 * 			(use "" to disable).
	 *  @param httpPass 	The password to supply for authentication if necessary.
	 *  @param proxyHost 	The proxy host or IP address.
	 *  @param proxyPort 	The port to use for the proxy server
	 *  @param useIESettings 	If set to <code>true</code> get the proxy settings from the registry.
	 *
	 *  @param proxyUserName 	The username to use for authentication with the proxy server (use
	 *			"" if no proxy authentication is required).
	 *  @param proxyPass 	The password to use for authentication with the proxy server.
	 *  @param displayAuthDialog 	Whether to use a dialog to handle authentication.
	 *  @param dataToSend 	The data to send.
	 *  @param secure 	Whether to use an SSL connection.
	 *  @param reqHeader 	Contains the &quot;key: value&quot; HTTP header properties separated by &quot;\r\n&quot;.
	 */
	private native byte[] getHttpWithAuth(
		String server,
		int port,
		String filename,
		String method,
		String httpUsername,
		String httpPass,
		String proxyHost,
		int proxyPort,
		boolean useIESettings,
		String proxyUserName,
		String proxyPass,
		boolean displayAuthDialog,
		byte[] dataToSend,
		boolean secure,
		String reqHeader);

}
