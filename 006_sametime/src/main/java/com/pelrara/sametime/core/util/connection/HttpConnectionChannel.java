/*
 * Opens the receiving side of an HTTP tunnel: onStart requests the /communityCBR/ path of the base
 * URL or of host and port, reads a short header from the reply and keeps its data block, leaving
 * the stream positioned for later reads through readBytes. releaseResources closes that stream.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class HttpConnectionChannel extends PacketReceiver
{
    protected String host = null;
    protected int port = 0;
    protected URL baseUrl = null;
    protected InputStream input = null;
    protected byte[] data = null;
    protected TunnelFactory listener = null;
    
     /**
      * Fills buf completely, looping over partial reads; a read returning zero or end of stream
      * throws EOFException, and a null stream, before onStart or after closeInput, becomes
      * IOException("stream closed").
      */
     protected void readBytes(byte buf[]) throws IOException {
        try {
            int i = buf.length;
            int j = 0;
    
            while(j < i) {
                int k = input.read(buf, 0+j, i-j);
                if(k > 0)
                        j += k;
                else
                    throw new EOFException();
            }
        } catch (NullPointerException nullpointerexception) {
            throw new IOException("stream closed");
        }
    }

    /**
     * Null until onStart has read the reply header.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * A SecurityException is logged and the stream is requested a second time; a failure then goes
     * to the caller.
     */
    protected InputStream getResponseStream(URLConnection urlconnection)
            throws IOException
    {
        try {
            return urlconnection.getInputStream();
        }
        catch(SecurityException se){
            Debug.println(4, "Requesting privilage to create an HTTP connection.");
        }
        return urlconnection.getInputStream();
    }

    protected void releaseResources() {
	closeInput();
    }

    public void setListener(TunnelFactory _listener) {
	listener = _listener;
    }
    
    protected HttpConnectionChannel(String s, int i, URL url, Connection connection)
        throws IOException
    {
            super(connection);
            host = null;
            port = 0;
            baseUrl = null;
            input = null;
            data = null;
            listener = null;
            host = s;
            port = i;
            baseUrl = url;
    }

    /**
     * Close errors are ignored; input becomes null so a later readBytes reports the stream as
     * closed.
     */
    protected void closeInput(){
	if(input !=null){
	    try {
		input.close();
	    } catch (IOException e) {
	    }
	    input = null;
	}
    }
    
    protected void onStart()
        throws IOException
    {
    
        URLConnection urlconnection = null;
        URL url =  null;
    
        if(baseUrl == null)
            url = new URL("http", host, port, "/communityCBR/");
        else
            url = new URL(new StringBuffer().append(baseUrl.toString()).append("/communityCBR/").toString());
    
        urlconnection = url.openConnection();
        urlconnection.setAllowUserInteraction(true);
        urlconnection.setDoOutput(true);
        urlconnection.setDoInput(true);
        urlconnection.setUseCaches(false);
        urlconnection.setRequestProperty("Pragma", "No-Cache");
        urlconnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
		
	    input = getResponseStream(urlconnection);
    
        // Reply header: one skipped byte, a two-byte length, that many data bytes, then an int and
        // a short that are read and dropped.
        DataInputStream datainputstream = new DataInputStream(input);
        datainputstream.readByte();
        data = new byte[datainputstream.readShort()];
        datainputstream.readFully(data);
        //skip an unused int and short:
        datainputstream.readInt();
        datainputstream.readShort();
    
    }
}
