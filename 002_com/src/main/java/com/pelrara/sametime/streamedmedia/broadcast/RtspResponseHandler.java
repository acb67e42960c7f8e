package com.pelrara.sametime.streamedmedia.broadcast;

/**
 * A <code>RtspResponseHandler</code> handles callbacks from {@link
 * com.pelrara.sametime.streamedmedia.broadcast.RtspClient
 * <code>RtspClient</code>}.
 */
public interface RtspResponseHandler {

    /**
     * Notifies of a lost connection.
     */
    public void onConnectionLost();

    /**
     * Notifies of an end of the streaming session.
     */
    public void onSessionEnded();

    /**
     * Notifies of a response to a <code>DESCRIBE</code> request.
     */
    public void onDescribeResponse(int statusCode, String tokenNonce,
                                   String passwordNonce, String publicKey,
                                   String sdp);

    /**
     * Notifies of a response to a <code>SETUP</code> request.
     */
    public void onSetupResponse(int statusCode);

    /**
     * Notifies of a response to a <code>PLAY</code> request.
     */
    public void onPlayResponse(int statusCode);
}
