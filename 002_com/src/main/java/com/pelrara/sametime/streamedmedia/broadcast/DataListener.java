package com.pelrara.sametime.streamedmedia.broadcast;

/**
 * The <code>DataListener</code> interface is implemented to register
 * callbacks for {@link
 * com.pelrara.sametime.streamedmedia.broadcast.RtspConnection
 * <code>RtspConnection</code>} data delivery.
 */
public interface DataListener {

    /**
     * Delivers data to a registered listener.
     */
    public void deliver(int requestType, byte[] data);
}
