package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Minimal HTTP/1.0 client over a raw socket, direct or through an HTTP proxy. Request and response
 * headers share one table.
 */
class ProxyURLConnection extends HttpURLConnection {
    private BufferedSendStream output=null;
    private Socket socket=null;
	private Hashtable headers=null;

    private String proxyHost = null;
    private int proxyPort = 0;

    private boolean requestSent = false;
    private DataInputStream responseStream = null;
    private Exception responseError = null;

    private ConnectionInitializer initializer = null;

    /**
     * @exception IOException connect failed.
     */
   public synchronized void connect()throws IOException{
	    String theHost = null;
	    int thePort = 80;

        // Through a proxy the socket goes to the proxy; otherwise it goes to the URL's own host
        // and port.
        if(usingProxy()){
            theHost = proxyHost;
            thePort = proxyPort;
        }
	    else{
		theHost = url.getHost();
		thePort = url.getPort();
	    }

    	try{
	        Debug.println(4,  toString() + ".connect(): " + theHost + ":" + thePort);
            socket = createSocket(theHost, thePort);
            if (socket != null) {
                responseStream = new DataInputStream(socket.getInputStream());
                // Output is set by ctor
                connected = (socket != null);
            }else{
                connected = false;
            }
        }catch(Exception e){
	    	// I/O errors pass through as they are; anything else becomes an IOException.
	    	if(e instanceof IOException){
				throw (IOException)e;
	    	}else{
				Debug.printException(3, null, e);
				throw new IOException("Couldn't connect");
	    	}
    	}
    }

    public void sendRequest(byte bytes[],int count) {

		Debug.println(5, toString() + ".send()");

		// Only one request is ever sent per connection; later calls return at once.
		if(requestSent){
		    return;
		}

		try {
	    	String contentLength = null;

		    if(!headers.contains("Host")){
				setRequestProperty("Host", url.getHost());
	    	}

	    	// A body makes this a POST with Content-Length; for example 42 buffered bytes give
	    	// "Content-Length: 42". Otherwise it is a GET.
	    	if (getDoOutput() && count > 0) {
				setRequestMethod("POST");
				contentLength = "" + count;
				setRequestProperty("Content-Length", contentLength);
		    }else{
				setRequestMethod("GET");
	    	}

	    	if (headers.containsKey("Content-Type") == false) {
				setRequestProperty("Content-Type", // MIME type
				"application/x-www-form-urlencoded");
	    	}

	    	PrintStream request = new PrintStream(socket.getOutputStream());
	    	// A proxy needs the absolute URL in the request line; a direct server gets only the
	    	// path and query.
	    	request.print(getRequestMethod() + " " + (usingProxy() ? url.toExternalForm() :  url.getFile()) + " HTTP/1.0\r\n");
	    	if(headers.size() > 0){
				Enumeration elements = headers.keys();
				while(elements.hasMoreElements()){
				    String key = (String)elements.nextElement();
				    request.print(key + ": " + headers.get(key) + "\r\n");
				}
	    	}

	    	// End of the headers
	    	request.print("\r\n");

	    	// This is the Body
	    	if (getDoOutput() && count > 0 ) {
				request.write(bytes,0,count);
			}

            request.flush();

			// Set before the response is read, so a failed read does not lead to a second request.
			requestSent = true;

	    	// Read the response status line and headers
	    	String line = responseStream.readLine();
	    	if(line == null || line.length() == 0){
				throw new IOException("Empty HTTP Response");
	    	}
	    	if(line.length() > 0){
				// e.g. HTTP/1.0 200 OK
				StringTokenizer responseLine = new StringTokenizer(line);
				responseLine.nextElement(); // skip version

				// Second token of the status line, for example 200 from "HTTP/1.0 200 OK".
				responseCode = Integer.parseInt((String)
				  responseLine.nextElement());

		    	// A non-200 status thrown here is caught below, logged and recorded for
		    	// getInputStream.
		    	if(responseCode != HTTP_OK){
					throw new IOException("Invalid HTTP Response = " + responseCode);
		    	}

				responseMessage = (String)responseLine.nextElement();

				while((line = responseStream.readLine()) != null){
				    if(line.length() == 0){
						// This indicates the end of the headers
						break;
				    }else{
						int index = line.indexOf(":");
						if(index != -1){
					    	// Names are stored in lower case, and getHeaderField lowercases its
					    	// argument, so lookups ignore case.
					    	String name = line.substring(0, index).trim();
					    	String value = "";
					    	if(index < line.length()){
								value = line.substring(index+1).trim();
					    	}
                            // Stored lower case for case insensitive lookup
					    	headers.put(name.toLowerCase(), value);
						}
				    }
				}
		    }
		}catch(Exception e){
	    	// Every error ends here, including a missing status line; getInputStream then throws
	    	// instead of returning responseStream.
	    	Debug.printException(3, null, e);
	    	responseError = e;
		}
    }

    public String getHeaderFieldKey(int index){
		// Header lookup by index is not supported; this always returns null.
		return null;
    }

    public String getHeaderField(int index){
		return null;
    }

    public String getHeaderField(String name){
		// For now we are going to report on headers we need.
		return (String)headers.get(name.toLowerCase());
    }

    public void setRequestMethod(String method){
	    this.method = method;
    }

    public void disconnect(){
	 	Debug.println(4, toString() + ".disconnect()");
    	try{
	    	// There is nothing to close before connect has succeeded.
	    	if(!connected){
				return;
	    	}
	    	socket.close();
    	}catch(Exception e){
			Debug.printException(3, null, e);
    	}
    }

   	public synchronized OutputStream getOutputStream() throws IOException{
        if(!getDoOutput()){
            throw new IOException("output not requested");
        }else
        if (!connected) {
	    	connect();
        }
		// The returned buffer sends the request only when flushed.
		return connected ? output : null;
    }

    public boolean usingProxy(){
        return (proxyHost == null ? false : true);
    }

    /**
      @param proxyHost Proxy host name
      @param proxyPort Proxy port
      @param url Target URL
    */
    public ProxyURLConnection(URL url,  String proxyHost,
		        	int proxyPort,  ConnectionInitializer initializer){
	   	super(url);
	    this.proxyHost = proxyHost;
	    this.proxyPort = proxyPort;
	    this.output = new BufferedSendStream(this);
	    this.headers = new Hashtable();
        this.initializer = initializer;
    }

    public synchronized InputStream getInputStream() throws IOException {
		if(!getDoInput()){
	    	throw new IOException("input not requested");
		}
		if(!connected){
	    	connect();
		}
		if(getDoOutput()){
	    	output.flush();
		}
		// Send the request (if not yet sent) and read the response headers
        sendRequest(new byte[1],0);
		if(responseError != null){
	    	throw (responseError instanceof IOException) ? (IOException)responseError : new IOException("Invalid HTTP Response");
		}
		// A body written but not flushed was sent above; with no body, sendRequest sends a GET.
		return responseStream;
    }

   /**
     * Creates a socket. If the socket creation fails because of a 
     * security exception then it tries to enablePrivilage and then 
     * creates the socket again.
     *
     * @param host given host to connect to
     * @param port given port to connect to the host
     * @exception IOException thrown of an error occurs
     */
    protected Socket createSocket(String host, int port) throws IOException{

        Socket socket = null;

        try
        {
            // On SecurityException the privilege is requested once and creation retried; the
            // initializer may be null here.
            socket = new Socket(host, port);
            return socket;
        }
        catch (SecurityException e1)
        {
            Debug.println(4, "Failed to create a socket. Trying to get privilage");
            try
            {
                Class priviledgeManagerClass = Class.forName("netscape.security.PrivilegeManager");
                Class strClass = Class.forName("java.lang.String");
                Class[] enablePrivArgs = new Class[1];
                enablePrivArgs[0] = strClass;
                Method enablePriviledgeMeth = priviledgeManagerClass.getMethod("enablePrivilege", enablePrivArgs);
                Object[] args = new Object[1];
                args[0] = "UniversalConnect";
                if (initializer != null)
                    initializer.pause();
                enablePriviledgeMeth.invoke(priviledgeManagerClass, args);
                if (initializer != null)
                    initializer.resume();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            socket = new Socket(host, port);
            return socket;
        }
    }
    
    /**
	 * Sets the general request property. If a property with the key already 
	 * exists, overwrite its value with the new value.
	 */
	public void setRequestProperty(String key, String value) {
		// Response headers also land in this table, under lower-case names.
		headers.put(key,value);
	}
}
