/*
 * Connects a Connection on a helper thread within a time limit. connect starts run on that thread
 * and waits for it while holding the VMLock lock, saving the SOCKS proxy system properties before
 * and writing them back after; run connects, waits until the connection is ready, sends the
 * initial payload and waits until it is connected. finish, also reached through
 * onConnectionClosed, sets the finished flag and wakes run's waits; if the connection is still not
 * connected afterwards, connect closes it and throws.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

class TunnelFactory implements ReceiveListener, Runnable 
{
    String proxyHost;
    String proxyPort;
    private boolean failed = false;
    private Exception failure;
    private String address;
    private byte payload[];
    private volatile boolean finished;
    private volatile boolean paused;
    private Connection connection;

    private static int threadCount = 0;

    /**
     * Keeps the current socksProxyHost and socksProxyPort so restoreProxySettings can write them
     * back; a failure reading properties is only logged.
     */
    protected void readProxySettings()
    {
        try
        {
        	Hashtable hashtable = System.getProperties();
        	proxyHost = (String) hashtable.get("socksProxyHost");
            proxyPort = (String) hashtable.get("socksProxyPort");
        }
        catch(Exception exception)
        {
            Debug.println(3, "Failed to get system propeties");
        }
    }

    /**
     * An exception from connect is stored for the caller and ends the thread. Both waits wake
     * every 250 ms and stop early once finish is called.
     */
    public void run()
    {
        try
        {
        	connection.connect(address, this);
        }
        catch(Exception _failure)
        {
        	failure = _failure;
        	failed = true;
        	return;
        }
        synchronized(this)
        {
            while(!connection.isReady() && !finished)
                try
                {
                    wait(250L);
                }
                catch(InterruptedException interruptedexception) { }
            // The payload is sent once, with type 0, and only if the attempt has not been
            // finished.
            if(!finished && payload != null)
                connection.sendMessage(payload, (byte)0);
            while(!connection.isConnected() && !finished)
                try
                {
                    wait(250L);
                }
                catch(InterruptedException interruptedexception) { }
            finished = true;
        }
    }

    void resume() {
	paused = false;
    }
        
    synchronized void finish()
    {
	finished = true;
	notifyAll();
    }

    public synchronized void onConnectionClosed(int i, Connection c)
    {
        failed = true;
        finish();
    }

    /**
     * Nothing is written back when no proxy host was saved; proxyHost is cleared so the restore
     * happens once per read.
     */
    protected void restoreProxySettings()
    {
        if(proxyHost != null)
        {
        	Properties properties = System.getProperties();
        	properties.put("socksProxyHost", proxyHost);
            if(proxyPort != null)
                properties.put("socksProxyPort", proxyPort);
            System.setProperties(properties);
            proxyHost = null;
        }
    }

    TunnelFactory(Connection _connection, String s, byte data[])
    {
        payload = null;
        finished = false;
        paused = false;
        proxyHost = null;
        proxyPort = null;
        address = s;
        connection = _connection;
        payload = data;
    }

    /**
     * A timeout of zero waits until the thread dies; a positive timeout is used up in 250 ms
     * joins, so 1000 allows at most four joins, and a negative timeout returns at once. While
     * paused, waiting goes on in 250 ms sleeps that do not count against the timeout.
     */
    protected void waitForThread(Thread _thread, long timeout)
    {
        boolean forever = timeout != 0L;
        while (!forever || timeout > 0L)
        {
            if (!_thread.isAlive()) {
                break;
            }
            try {
                _thread.join(250L);
            } catch (InterruptedException interruptedexception) {
            }
            timeout -= 250L;
	    while (paused) {
		if (_thread.isAlive()) {
		    try {
			Thread.sleep(250L);
		    } catch (InterruptedException e) {
		    }
        	} else break;
	    }
        }
    }
 
    void pause() {
	paused = true;
    }

    protected void connect() throws IOException
    {
        failure = null;
	connection.setReceiveListener(this);
	Thread thread = new Thread(this, "Jo Doe's connection initializer. " + ++threadCount);
	
	synchronized (VMLock.getLocker()) {
	    readProxySettings();
	    thread.start();
	    waitForThread(thread, connection.getTimeout());
	    // A thread still running after the wait is stopped through the finished flag and an
	    // interrupt.
	    if (thread.isAlive()) {
		finished = true;
		thread.interrupt();
	    }
	    restoreProxySettings();
	}

        if(!connection.isConnected())
        {
            connection.setReceiveListener((ReceiveListener) null);
            connection.close();
            if(failed){
                Debug.println(5, "Connection failed");
            } else {
                Debug.println(5, "Connection timed out");
            }
            // A stored IOException is rethrown as is, any other failure is logged and wrapped, and
            // no failure at all means the wait timed out.
            IOException newe = null;
            if(failure != null){
                if(failure instanceof IOException){
                    newe = (IOException)failure;
                } else {
                    Debug.printException(3, new StringBuffer().append(this).append("Exception during initialization ").toString(), failure);
                    newe = new IOException("Exception during initialization.");
                }
            } else {
                newe = new IOException("Timed out");
            } 
            throw newe;
        }
    }

    
}
