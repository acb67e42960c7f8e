/*
 * Sends queued messages over plain HTTP, one request per transmit, to the /communityCBR/ path of a
 * base URL or of host and port. Each request carries a start message in front of the payload, and
 * each reply supplies the start message for the next request, so m_arrStartMsg must be set through
 * the constructor or setMessage before the first transmit. buildCompoundMessage drains the base
 * class queue into one byte array.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class HttpChannel extends MessageSenderBase
{
    
    private String host = null;
    private int port = 0;
    private URL baseUrl = null;
    private DataOutputStream output = null;
    private DataInputStream input = null;
    private byte[] m_arrStartMsg = null;

    /**
     * Request body: marker byte 255, a two-byte length, the start message, then the message
     * itself. The reply's first byte is skipped, a two-byte length is read and that many bytes
     * replace the start message. Synchronized so two sends cannot interleave their start messages.
     */
    protected synchronized void transmit(byte message[])
            throws IOException
    {
        URL url;
        if(baseUrl == null)
            url = new URL("http", host, port, "/communityCBR/");
        else
            url = new URL(new StringBuffer().append(baseUrl.toString()).append("/communityCBR/").toString());
        URLConnection urlconnection = openConnection(url);
        output = new DataOutputStream(urlconnection.getOutputStream());
        output.writeByte(255);
        output.writeShort(m_arrStartMsg.length);
        output.write(m_arrStartMsg, 0, m_arrStartMsg.length);
        output.write(message);
        output.flush();
        // The request body is closed before the response stream is asked for.
        output.close();
        output = null;
        input = new DataInputStream(getResponseStream(urlconnection));
        input.readByte();
        // the reply carries the start message for the next request
        m_arrStartMsg = new byte[input.readShort()];
        input.readFully(m_arrStartMsg);
        input.close();
    }

    protected void setMessage(byte[] _mesage) {
	m_arrStartMsg = _mesage;
    }


    /**
     * On a SecurityException it logs and asks once more; an exception from the second call goes to
     * the caller.
     */
    protected InputStream getResponseStream(URLConnection urlconnection)
            throws IOException
    {
        try {
            return urlconnection.getInputStream();
        } catch (SecurityException securityexception) {
            Debug.println(4, "Requesting privilage fo HTTP connection.");
    	}
    	return urlconnection.getInputStream();
    }

    protected void closeConnection() {
    }

    /**
     * Writes each queued array in queue order until the queue is empty; an empty queue gives an
     * empty array.
     */
    public byte[] buildCompoundMessage() throws IOException {
	NdrOutputStream ndroutputstream = new NdrOutputStream();
	while(!super.queue.isEmpty()) {
	    byte [] arrbyte = (byte[]) super.queue.getNext();
	    ndroutputstream.write(arrbyte);
	}
	return ndroutputstream.toByteArray();
    }

    protected URLConnection openConnection(URL url)
            throws IOException
    {
        URLConnection urlconnection = url.openConnection();
        urlconnection.setAllowUserInteraction(true);
        urlconnection.setDoOutput(true);
        urlconnection.setDoInput(true);
        urlconnection.setUseCaches(false);
        urlconnection.setRequestProperty("Pragma", "No-Cache");
        urlconnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
        return urlconnection;
    }
    
    /**
     * Reports success without sending anything.
     */
    protected boolean sendKeepAlive() {
        return true;
    }

    protected HttpChannel(String s, int i, URL url, byte _arrStartMsg[])
    {
        super();
        host = null;
        port = 0;
        baseUrl = null;
        output = null;
        input = null;
	m_arrStartMsg = null;
        host = s;
        port = i;
        baseUrl = url;
        m_arrStartMsg = _arrStartMsg;
    }

    protected void onStart() {
    }
}
