package com.pelrara.sametime.core.util.connection;

import java.io.ByteArrayOutputStream;

/**
 * Buffers the request body and sends it through the owner on flush.
 */
public class BufferedSendStream extends ByteArrayOutputStream {

    ProxyURLConnection owner=null;

    public void flush(){
    	// Sends everything written so far. The owner sends only its first request, so later
    	// flushes do nothing.
    	owner.sendRequest(this.buf,this.count);
    }

    public BufferedSendStream(ProxyURLConnection owner){
	    this.owner=owner;
    }
}
