package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.URL;

/**
 * HTTP transport made of a receiver and a sender, optionally through an HTTP proxy.
 */
public class HttpConnection extends Connection {
    int port;
    private boolean useProxy = false;
    private String proxyHost = null;
    private int proxyPort;
    URL m_baseUrl = null;

    protected boolean isReadyForInitialSend() {
        if (m_sender != null && m_receiver != null)
            return true;
        else
            return false;

    }

    protected void initializeConnection(
        String hostName,
        ConnectionInitializer connInitializer)
        throws IOException {
        if (getHost() == null)
            setHost(hostName);
        hostName = getHost();
        //
        // If using http proxy or not
        //
          HttpReceiver newReceiver=null;
          HttpSender newSender=null;

        if(useProxy){
            newReceiver = new ProxiedHttpReceiver(hostName, port, this, proxyHost, proxyPort);
            newSender = new ProxiedHttpConnection(hostName, port, null, proxyHost, proxyPort);
        }
        else{
            newReceiver = new HttpReceiver(hostName, port, this);
            newSender = new HttpSender(hostName, port, null );
        }

        // Remember the Initializer in the receiver while it starts
        newReceiver.setInitializer(connInitializer);

        // Start the receiver
        newReceiver.startReceiver();

        // The initializer is no longer needed
        newReceiver.setInitializer(null);

        // Hand the data obtained by the receiver to the sender
        byte data[] = newReceiver.getData();

        // The receiver is started first because the sender needs the data it obtained. If the
        // sender fails, the receiver is ended and the error rethrown.
        try {
            newSender.setData(data);
            newSender.startSender();
        } catch (IOException e1) {
            // signal end to the reciever (we started it, we stop it)
            newReceiver.stopReceiver();
            throw e1;
        }

        // The fields are set only after both halves have started, so isReadyForInitialSend stays false after a
        // failed open.
        m_receiver = newReceiver;
        m_sender = newSender;
    }

    public HttpConnection(int port, long timeout, String proxyHost, int proxyPort) {
        super(timeout);
        this.port = port;
        useProxy = true;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public HttpConnection(int port, long timeout) {
        super(timeout);
        this.port = port;
        useProxy = false;
    }

    public HttpConnection(URL baseUrl, long timeout) {
        super(timeout);
        m_baseUrl = baseUrl;
    }

    public HttpConnection(String host, int port, long timeout) {
        this(port, timeout);
        setHost(host);
    }

    public ConnectionInfo getConnectionInfo() {
        return new ConnectionInfo(ConnectionInfo.CONNECTION_TYPE_HTTP, port, proxyHost, proxyPort,
                                  null, null, useProxy, getHost(), m_baseUrl,
                                  ConnectionInfo.HTTP_CONNECTION);
    }

}
