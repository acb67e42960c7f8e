package com.pelrara.sametime.core.util.connection;

import java.io.IOException;

/**
 * HTTP transport made of a receiver and a sender, optionally through an HTTP proxy.
 */
public class HttpConnection extends Connection {
    private int port;
    private boolean useProxy = false;
    private String proxyHost = null;
    private int proxyPort;

    protected boolean isReady() {
        if (sender != null && receiver != null)
            return true;
        else
            return false;

    }

    protected void openConnection(
        String hostName,
        ConnectionInitializer connInitializer)
        throws IOException {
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
        newReceiver.start();

        // The initializer is no longer needed
        newReceiver.setInitializer(null);

        // Hand the data obtained by the receiver to the sender
        byte data[] = newReceiver.getData();

        // The receiver is started first because the sender needs the data it obtained. If the
        // sender fails, the receiver is ended and the error rethrown.
        try {
            newSender.setData(data);
            newSender.start();
        } catch (IOException e1) {
            // signal end to the reciever (we started it, we stop it)
            newReceiver.signalEnd();
            throw e1;
        }

        // The fields are set only after both halves have started, so isReady stays false after a
        // failed open.
        receiver = newReceiver;
        sender = newSender;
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

}
