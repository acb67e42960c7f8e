/*
 * Opens an HTTP response stream on its own thread: run asks HybridPollingSender.getResponseStream
 * for the stream of the given URLConnection, keeps either the wrapped stream or the IOException,
 * then wakes a thread waiting on this object so it can read stream or error.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLConnection;

class ConnectionStreamReader extends Thread
{

    final HybridPollingSender sender;
    URLConnection connection;
    DataInputStream stream;
    IOException error;


    public void run()
    {
        try
        {
            stream = new DataInputStream(HybridPollingSender.getResponseStream(connection));
        }
        catch(IOException ex)
        {
        	error = ex;
        }
        // notify needs this object's monitor; the waiting thread wakes only after stream or error
        // has been set.
        synchronized(this)
        {
            notify();
        }
    }

    ConnectionStreamReader(HybridPollingSender _pollingSender, URLConnection urlconnection)
    {
        super();
    	sender = _pollingSender;
        stream = null;
    	error = null;
        connection = urlconnection;
    }
}
