package com.pelrara.sametime.stlinks.client;

/**
 * Callbacks for an HttpConnection: the response bytes, or its failure.
 */
public interface HttpConnectionListener
{
    public void responseReceived(byte data[], HttpConnection connection);

    public void connectionFailed(HttpConnection connection);
}
